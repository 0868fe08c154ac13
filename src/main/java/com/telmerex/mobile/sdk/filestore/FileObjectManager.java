/*
 * Stores StoredFile objects as serialized records in a PluginManager store and loads them back,
 * keeping two single-entry caches of the last file read. loadFileCached fills primaryCache and
 * loadFile fills secondaryCache. After save, writeBlock or writeAt stores a record, any cache
 * holding the same file id is reloaded from the store, so it mirrors the bytes just written. init
 * opens the store with a security category before the other calls are made, and openStore,
 * closeStore and rollbackStore begin, commit and abandon a store transaction around writes. Store
 * errors are rethrown as FileFormatException or FileAccessException.
 */
package com.telmerex.mobile.sdk.filestore;

import android.content.Context;

import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin2.FileStoreException;
import com.telmerex.mobile.sdk.plugin2.PluginManager;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class FileObjectManager {


    private Context context;
    private PluginManager fileStore;

    /**
     * Last file read through loadFileCached; it is matched by file id only, so it holds one file
     * at a time.
     */
    private StoredFile primaryCache;
    /**
     * Last file read through loadFile; every store read made by that method replaces it.
     */
    private StoredFile secondaryCache;

    /**
     * Checked by loadFileCached: when true, the primaryCache lookup is skipped.
     */
    private static boolean bypassSecondaryCache = false;
    /**
     * Checked by loadFile; as declared true, every loadFile call skips the secondaryCache lookup
     * and reads the store.
     */
    private static boolean bypassPrimaryCache   = true;

    public FileObjectManager(Context context) {
        this.context = context;
        this.fileStore = new PluginManager(context);
    }

    /**
     * Reloads primaryCache from the store with forceReload true, but only when it currently holds
     * this file id; a cache that is empty or holds another file is left untouched.
     */
    private void refreshPrimaryCache(ShtFilename fileId) throws FileFormatException {
        if (primaryCache != null) {
            if (primaryCache.getFileId().equals(fileId)) {
                this.loadFileCached(fileId, true);
            }
        }
    }

    private void refreshSecondaryCache(ShtFilename fileId) throws FileFormatException {
        if (secondaryCache != null) {
            if (secondaryCache.getFileId().equals(fileId)) {
                this.loadFile(fileId, true);
            }
        }
    }

    /**
     * Called after each write path so neither cache keeps a copy older than the record just
     * stored.
     */
    private void refreshCaches(ShtFilename filename) throws FileFormatException {
        this.refreshPrimaryCache(filename);
        this.refreshSecondaryCache(filename);
    }

    /**
     * Opens the store before any record call; primaryCache is reset, while secondaryCache keeps
     * whatever it held.
     */
    public void init(PluginSecurityCategory security) throws FileInitException {
        try {
            this.fileStore.open(security);
            this.primaryCache = null;
        } catch (FileStoreException e) {
            throw new FileInitException("Error during File Object Manager init", e);
        }
    }

    /**
     * A null a yields false even when b is also null, where Arrays.equals alone would return true;
     * otherwise length and contents are compared.
     */
    public boolean arraysEqual(byte[] a, byte[] b) {
        if (a == null) {
            return false;
        }
        return Arrays.equals(a, b);
    }

    public StoredFile createFromJson(JSONObject json, ShtFilename linkedFileName) throws FileFormatException {
        StoredFile retValue;
        try {
            // fromJson is annotated to throw checked exceptions without declaring them, which is
            // why the catch takes Exception rather than a narrower type.
            retValue = StoredFile.fromJson(json, linkedFileName);
        } catch (Exception e) {
            // only name and codec errors are wrapped, everything else passes through
            if (e instanceof FileNameException || e instanceof EncodingException) {
                throw new FileFormatException(e);
            }
            throw e;
        }
        return retValue;
    }

    public void clearCaches() {
        this.clearSecondaryCache();
        this.clearPrimaryCache();
    }

    public void clearSecondaryCache() {
        this.secondaryCache = null;
    }

    public void clearPrimaryCache() {
        this.primaryCache = null;
    }

    /**
     * The precondition digest is recomputed before serializing, so the stored record carries a
     * digest of the current data with a matching length field; the record is added under the file
     * id and linked id, then caches holding that id are reloaded.
     */
    public void save(StoredFile file) throws FileFormatException {
        try {
            file.updatePrecondition();
            byte[] data = StoredFile.toBytes(file);

            this.fileStore.addRecord(file.getFileId(), file.getLinkedFileId(), data);
            this.refreshCaches(file.getFileId());
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }
    }

    public StoredFile loadFile(ShtFilename filename, boolean forceReload) throws FileFormatException {
        try {
            // The empty branch skips the cache check entirely; with the flag true as declared,
            // every call reaches the store read below.
            if (bypassPrimaryCache) {
            } else if (forceReload == false) {
                if (this.secondaryCache != null) {
                    if (this.secondaryCache.getFileId().equals(filename)) {
                        return this.secondaryCache;
                    }
                }
            }
            // read the record from the store
            SecureCredential record = this.fileStore.getRecord(filename);
            // A missing record is turned into FileStoreException so it leaves as
            // FileAccessException like any other store error.
            if (record == null) {
                throw new FileStoreException("File not found");
            }
            // The record's secondary value becomes the linked file id, so idMatches on the result
            // compares it with the id parsed from the bytes.
            this.secondaryCache = StoredFile.fromBytes(record.getTimestamp(), record.getSecret(), record.getSecondary());
        } catch (FileStoreException e) {
            throw new FileAccessException(e);
        }
        return this.secondaryCache;
    }

    public StoredFile loadFileCached(ShtFilename filename, boolean forceReload) throws FileFormatException {
        try {
            if (bypassSecondaryCache) {
            } else if (forceReload == false) {
                // A hit needs a non-null cache whose file id equals filename; forceReload true
                // always goes to the store and replaces primaryCache.
                if (this.primaryCache != null) {
                    if (this.primaryCache.getFileId().equals(filename)) {
                        return this.primaryCache;
                    }
                }
            }
            // read the record from the store
            SecureCredential file = this.fileStore.getRecord(filename);
            if (file == null) {
                throw new FileStoreException("File not found");
            }
            this.primaryCache = StoredFile.fromBytes(file.getTimestamp(), file.getSecret(), file.getSecondary());
        } catch (FileStoreException e) {
            throw new FileAccessException(e);
        }
        return this.primaryCache;
    }

    /**
     * Only the store's records are cleared; both caches keep their objects until cleared or
     * reloaded.
     */
    public void clearStore() {
        this.fileStore.clearFiles();
    }

    public void purgeDeletedFiles() throws FileFormatException {
        try {
            this.fileStore.purgeDeletedRecords();
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }

    }

    /**
     * Any exception from the listing, checked or not, is wrapped as FileFormatException.
     */
    public ArrayList<ShtFilename> listFiles() throws FileFormatException {
        try {
            return this.fileStore.listFiles();

        } catch (Exception e) {
            throw new FileFormatException(e);
        }
    }

    /**
     * The block goes into the in-memory object first, and that step can throw before the store is
     * touched. The whole serialized record then replaces the stored one, keyed by the object's
     * timestamp and ids. The record is rewritten even when writeData skipped an unchanged block.
     * writeAt differs only in storing through addRecordWithId.
     */
    public void writeBlock(StoredFile sf, int offset, byte[] data) throws FileFormatException {
        sf.writeData(offset, data);
        try {
            this.fileStore.updateRecord(sf.getTimestamp(), sf.getFileId(), sf.getLinkedFileId(), StoredFile.toBytes(sf));
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }
        this.refreshCaches(sf.getFileId());
    }

    public void writeAt(StoredFile sf, long offset, byte[] data) throws FileFormatException {
        sf.writeData(offset, data);
        try {
            this.fileStore.addRecordWithId(sf.getTimestamp(), sf.getFileId(), sf.getLinkedFileId(), StoredFile.toBytes(sf));
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }
        this.refreshCaches(sf.getFileId());
    }

    /**
     * Reads only the in-memory object, so the result reflects sf as last loaded or written, not
     * the store.
     */
    public byte[] readBlock(StoredFile sf, int offset, int length) throws FileFormatException {
        return sf.readData(offset, length);
    }

    /**
     * Begins a store transaction; closeStore commits it and rollbackStore abandons it.
     */
    public void openStore() throws FileFormatException {
        try {
            this.fileStore.beginTransaction();
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }
    }

    public void closeStore() throws FileFormatException {
        try {
            this.fileStore.commitTransaction();
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }
    }

    public void dropAllTables() throws FileAccessException {
        try {
            if (false) {
                throw new FileStoreException("ddd");
            }
            this.fileStore.dropAllTables();
        } catch (FileStoreException e) {
            throw new FileAccessException(e);
        }
    }

    /**
     * Both caches are cleared here.
     */
    public void deleteFile(ShtFilename filename) throws FileAccessException {
        try {
            this.fileStore.removeRecord(filename);
            // Both caches are cleared whichever id they hold, and only after removeRecord
            // succeeds.
            this.clearCaches();
        } catch (FileStoreException e) {
            throw new FileAccessException(e);
        }
    }

    /**
     * Caches are not cleared here, so an object cached during the abandoned transaction stays
     * until it is reloaded or cleared.
     */
    public void rollbackStore() throws FileFormatException {
        try {
            this.fileStore.rollbackTransaction();
        } catch (FileStoreException e) {
            throw new FileFormatException(e);
        }
    }


}
