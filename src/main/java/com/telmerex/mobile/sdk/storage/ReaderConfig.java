package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.crypto.CipherException;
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
    private final RfStateManager rfStateManager;

    public ReaderConfig(Context context) throws CipherException {
        this.fileManager = new FileObjectManager(context);
        this.rfStateManager = new RfStateManager();
    }

    /**
     * Opens the store at a fixed level: the old plugin is given no security category (its
     * initialize() takes none; settings reach it only after the store is open), and NONE cannot
     * open the store (its key store wraps no table keys), so NO_PROTECTION is used.
     */
    public void init() throws FileInitException {
        fileManager.init(PluginSecurityCategory.NO_PROTECTION);
    }

    public FileObjectManager getFileManager() {
        return fileManager;
    }

    /**
     * The store's one busy and ready state, shared by every LC request on it.
     */
    public RfStateManager getRfStateManager() {
        return rfStateManager;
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
