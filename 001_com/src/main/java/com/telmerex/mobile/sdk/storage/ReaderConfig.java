package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.filestore.FileFormatException;
import com.telmerex.mobile.sdk.filestore.FileInitException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;

import java.util.ArrayList;

/**
 * The reader plugin's card-file store: the files a reader can select, read and write, kept in
 * the file object store.
 */
public class ReaderConfig {

    private final FileObjectManager fileManager;

    public ReaderConfig(Context context) {
        this.fileManager = new FileObjectManager(context);
    }

    /**
     * Opens the store. The plugin is given no security category, so the store is opened with the
     * software key store and no protection.
     */
    public void init() throws FileInitException {
        fileManager.init(PluginSecurityCategory.NO_PROTECTION);
    }

    public FileObjectManager getFileManager() {
        return fileManager;
    }

    public ArrayList<FileId> getFiles() throws FileFormatException {
        ArrayList<FileId> files = new ArrayList<FileId>();
        try {
            for (ShtFilename name : fileManager.listFiles()) {
                files.add(new FileId(name.getProjectId(), name.getFileId()));
            }
        } catch (ConfigParseException e) {
            throw new FileFormatException(e);
        }
        return files;
    }

    /**
     * Loads the file with the id; a file that is not stored gives FileAccessException.
     */
    public CardFile findFile(FileId fid, boolean forceReload) throws FileFormatException {
        try {
            return new CardFile(fileManager.loadFileCached(new ShtFilename(fid.toBytes()), forceReload));
        } catch (ConfigParseException e) {
            throw new FileFormatException(e);
        }
    }

    public byte[] readData(CardFile file, int offset, int length) throws FileFormatException {
        return fileManager.readBlock(file.getStoredFile(), offset, length);
    }

    public void writeData(CardFile file, int offset, byte[] data) throws FileFormatException {
        fileManager.writeBlock(file.getStoredFile(), offset, data);
    }
}
