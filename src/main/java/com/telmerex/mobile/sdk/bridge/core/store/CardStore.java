/*
 * Maps between the bridge's FileId and the file store's ShtFilename, and wraps every store failure
 * in StorageException so callers handle one checked type. Each getter goes through load, which
 * lists the stored names and raises FileNotFoundException for an absent file before loading it.
 * saveFile and deleteFile call rollbackStore when any step of their change fails. writeData and
 * readData act on the loaded file directly, without opening or closing the store. sync and refresh
 * both clear the store's caches.
 */
package com.telmerex.mobile.sdk.bridge.core.store;

import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The key files of the card (data, keys and precondition), kept in the plugin's file store
 * (filestore/FileObjectManager, opened by its owner). Store writes go through openStore/closeStore
 * as the LC file commands do; the precondition is the store's digest of the data.
 */
public class CardStore {

    private final FileObjectManager store;

    public CardStore(FileObjectManager store) {
        this.store = store;
    }

    /**
     * Reads a file from its JSON form (fileName, fileSize, fileType, rfInterfaces, the key hashes,
     * keyDeriveInfo, the keys and data in hex). The file is its own main file.
     */
    public FileEntry parseFileEntry(JSONObject json) throws StorageException {
        // Any failure is wrapped in StorageException with the original as its cause, including a
        // missing fileName object. The entry's id is taken from the parsed file's own id.
        try {
            StoredFile file = store.createFromJson(json, ShtFilename.fromJson(json.getJSONObject("fileName")));
            return new FileEntry(toFileId(file.getFileId()), file);
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    public boolean fileExists(FileId fileId) throws StorageException {
        // Each call lists every stored name and compares through ShtFilename.equals, so the cost
        // grows with the number of stored files.
        return listNames().contains(toName(fileId));
    }

    public boolean checkPrecondition(FileId fileId, byte[] precondition) throws StorageException {
        // An absent file throws FileNotFoundException instead of returning false. Arrays.equals
        // treats two null arrays as equal.
        return Arrays.equals(load(fileId).getPrecondition(), precondition);
    }

    /**
     * Saves the file, replacing a stored one of the same name.
     */
    public void saveFile(FileEntry entry) throws StorageException {
        try {
            store.openStore();
            store.save(entry.getFile());
            store.closeStore();
        } catch (Exception e) {
            // The rollback runs before rethrowing, and its own failure is swallowed, so the
            // StorageException always carries the save's original cause.
            rollback();
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    public byte[] getPrecondition(FileId fileId) throws StorageException {
        return load(fileId).getPrecondition();
    }

    public long getFileLength(FileId fileId) throws StorageException {
        // Returns the stored fileSize field, not the physical data size that
        // FileEntry.getDataLength reads.
        return load(fileId).getFileSize();
    }

    public void writeData(FileId fileId, int offset, byte[] data) throws StorageException {
        // load runs first, so a missing file throws FileNotFoundException. The write itself has no
        // openStore/closeStore around it and no rollback on failure.
        StoredFile file = load(fileId);
        try {
            store.writeAt(file, offset, data);
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    public byte[] readData(FileId fileId, int offset, int length) throws StorageException {
        StoredFile file = load(fileId);
        try {
            // Any range check on offset and length belongs to the store, and its failure arrives
            // wrapped in StorageException.
            return store.readBlock(file, offset, length);
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    public byte getFileType(FileId fileId) throws StorageException {
        return load(fileId).getFileType();
    }

    public RfInterfaces getRfInterfaces(FileId fileId) throws StorageException {
        // Copies the two hardware flags from the store's model RfInterfaces into the bridge's
        // model3 type.
        com.telmerex.mobile.sdk.model.RfInterfaces rf = load(fileId).getRfInterfaces();
        return new RfInterfaces(rf.isBleHardware(), rf.isHceHardware());
    }

    public byte[] getKeyDeriveInfo(FileId fileId) throws StorageException {
        return load(fileId).getKeyDeriveInfo();
    }

    public byte[] getKeyK2ROHash(FileId fileId) throws StorageException {
        return load(fileId).getKeyK2ROHash();
    }

    public byte[] getKeyK2RWHash(FileId fileId) throws StorageException {
        return load(fileId).getKeyK2RWHash();
    }

    public byte[] getKeyK2WOHash(FileId fileId) throws StorageException {
        return load(fileId).getKeyK2WOHash();
    }

    public byte[] getKeyK2EHash(FileId fileId) throws StorageException {
        return load(fileId).getKeyK2EHash();
    }

    /**
     * Removes the file; a name the store does not hold is no error.
     */
    public void deleteFile(FileId fileId) throws StorageException {
        try {
            store.openStore();
            store.deleteFile(toName(fileId));
            // The delete and the purge share one open/close, and a failure in either leads to
            // rollbackStore.
            store.purgeDeletedFiles();
            store.closeStore();
        } catch (Exception e) {
            rollback();
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Drops the cached copies, so the next reads see the store.
     */
    public void sync() {
        // Has the same effect as refresh.
        store.clearCaches();
    }

    public ArrayList<FileId> listFileIds() throws StorageException {
        ArrayList<FileId> ids = new ArrayList<>();
        for (ShtFilename name : listNames()) {
            // One name that cannot be converted aborts the whole listing with StorageException.
            ids.add(toFileId(name));
        }
        return ids;
    }

    public void refresh() {
        store.clearCaches();
    }

    /**
     * Removes the file's data and keys from the store.
     */
    public void clearFileData(FileId fileId) throws StorageException {
        // Deletes the whole file, so once this returns fileExists is false and later reads throw
        // FileNotFoundException.
        deleteFile(fileId);
    }

    private StoredFile load(FileId fileId) throws StorageException {
        ShtFilename name = toName(fileId);
        // Listing first turns an absent name into FileNotFoundException, a subclass callers can
        // tell apart from other store failures. Each load therefore queries the store twice.
        if (!listNames().contains(name)) {
            throw new FileNotFoundException(fileId.toString());
        }
        try {
            return store.loadFile(name, true);
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    private ArrayList<ShtFilename> listNames() throws StorageException {
        try {
            return store.listFiles();
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Best effort only: errors from rollbackStore are discarded.
     */
    private void rollback() {
        try {
            store.rollbackStore();
        } catch (Exception ignored) {
        }
    }

    private static ShtFilename toName(FileId fileId) throws StorageException {
        try {
            // Any construction failure becomes StorageException, so name conversion needs no
            // separate handling on paths that already throw it.
            return new ShtFilename(fileId.getProjectId(), fileId.getFileId());
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }

    private static FileId toFileId(ShtFilename name) throws StorageException {
        try {
            return new FileId(name.getProjectId(), name.getFileId());
        } catch (Exception e) {
            throw new StorageException(e.getLocalizedMessage(), e);
        }
    }
}
