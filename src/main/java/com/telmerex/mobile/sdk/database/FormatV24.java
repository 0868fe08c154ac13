/*
 * Implements the V2.4 storage format, which addresses entries by numeric index and protects each
 * stored block with a checksum computed by the attached SecureChannel. attach must run first,
 * because storeBlock, flushBlock and every credential factory use the channel. createFileEntry
 * also uses the dao to insert a files-table row whose id becomes the file id. storeBlock appends
 * the checksum to a secret and flushBlock verifies and strips it, so a block written by one must
 * be read through the other. Failures in the channel or dao are wrapped in DatabaseException.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.database2.StorageDao;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin2.PlainCredential;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;
import com.telmerex.mobile.sdk.provider.SecureChannel;
import java.util.Arrays;

/**
 * Storage format that protects db elements with an appended 32-byte checksum
 */
class FormatV24 extends PluginStorageBase {

    ////////////////////////
    ////        KEYS
    ////////////////////////
    private static final String pluginConfigTag = "ZKZNF";
    /**
     * Only table and magic-word tags exist here; all other entries are addressed by the indexes
     * from getIndexFor.
     */
    private static final String pluginConfigTagMagic = "IYCAM";
    private static final String pluginFilesTag= "OAJCO";
    private static final String pluginFilesTagMagic = "DNBKP";

    /**
     * Channel used to compute checksums and to load the session key
     */
    private SecureChannel cipher = null;

    /**
     * Pointer to the interface for the dao
     */
    private StorageDao handler = null;




    /**
     * Loads the session key
     */
    private byte[] loadKey()  throws DatabaseException {

        try {
            // The channel's identifier serves as the key; a null cipher, when attach has not run,
            // or any channel failure becomes a DatabaseException.
            return cipher.getIdentifier();
        }
        catch(Exception e){
            throw new DatabaseException(e);
        }
    }


    @Override
    void attach(SecureChannel intf, StorageDao Hd) {
        // Neither argument is checked, so a null here fails only later, when a block or credential
        // method runs.
        cipher = intf;
        handler = Hd;
    }

    @Override
    String getTableToken(TableName tableName) throws DatabaseException {

        switch (tableName){
            case TABLE_PLUGIN_CONFIG: return pluginConfigTag;
            case TABLE_PLUGIN_FILES: return pluginFilesTag;
            default: throw new DatabaseException("ID not found");
        }
    }

    @Override
    int getTableIndex(TableName tableId) {

        switch (tableId){
            // Same 10 and 11 mapping as getConfigIndex and getFileIndex; unknown tables get 10000
            // instead of an error.
            case TABLE_PLUGIN_CONFIG: return 10;
            case TABLE_PLUGIN_FILES: return 11;
            default: return 10000;
        }
    }

    @Override
    int getFileIndex(DbKey dbKey) {

        switch (dbKey){
            case kDbConfigDataVersion: return 10;
            case kPluginFilesDataVersion: return 11;
            default: return 10000;
        }
    }

    @Override
    int getConfigIndex(DbKey dbKey) {

        switch (dbKey) {
            case kDbConfigMagicWord:
                return 10;
            case kPluginFilesMagicWord:
                return 11;
            default:
                return 10000;
        }
    }

    /**
     * Appends the checksum of the secret to it
     */
    @Override
    void storeBlock(SecureData data)  throws DatabaseException {

        try {
            byte[] raw = data.getSecret();
            // The checksum is computed over the raw secret only and is then written after it.
            byte[] enc = cipher.process(raw);

            // Example: a 10-byte secret with a 32-byte checksum gives a 42-byte block, secret
            // first and checksum last.
            byte[] tot = new byte[raw.length+enc.length];

            System.arraycopy(raw,0,tot, 0, raw.length);
            System.arraycopy(enc,0,tot,raw.length, enc.length);

            data.setData(tot);
        }
        catch(Exception e){
            throw new DatabaseException(e);
        }
    }

    /**
     * Verifies and strips the trailing 32-byte checksum
     */
    @Override
    void flushBlock(SecureData data)  throws DatabaseException {

        try {
            byte [] blob = data.getSecret();
            // The split is fixed at 32 bytes, so storeBlock round-trips only when the channel
            // returns exactly 32 bytes; a blob shorter than 32 bytes gives a negative array size,
            // which ends in a DatabaseException.
            byte [] mac = new byte[32];
            byte [] raw = new byte[blob.length-32];

            // For the 42-byte example, raw takes bytes 0 to 9 and mac takes bytes 10 to 41.
            System.arraycopy(blob,0,raw,0,blob.length-32);
            System.arraycopy(blob,raw.length,mac,0,32);

            byte[] check = cipher.process(raw);

            // The block is stripped only when the recomputed checksum matches; on a mismatch the
            // data keeps the full blob, and the thrown exception is wrapped again by the catch
            // below.
            if (!Arrays.equals(check,mac)) {
                throw new DatabaseException("Invalid checksum");
            }

            data.setData(raw);
        }
        catch(Exception e){
            throw new DatabaseException(e);
        }
    }

    @Override
    String getKeyName(DbKey dbKey) throws DatabaseException {

        switch (dbKey){
            case kDbConfigMagicWord: return pluginConfigTagMagic;
            case kPluginFilesMagicWord: return pluginFilesTagMagic;
            default: throw new DatabaseException("ID not found");
        }
    }

    @Override
    String getCompanionKey(DbKey dbKey) throws DatabaseException {
        // Entries in this format are addressed by index, so every companion-key lookup fails.
        throw new DatabaseException(" Not implemented in V2.4");
    }

    @Override
    int getIndexFor(DbKey dbKey) throws DatabaseException {

        // Data versions use 100 and 101, table secrets 102 and 103, config iv, key and key-version
        // 104 to 106, the files equivalents 107 to 109, and magic words 110 and 111; no two keys
        // share an index.
        switch (dbKey){
            case kDbConfigDataVersion:  return 100;
            case kPluginFilesDataVersion:  return 101;
            case kDbConfigMagicWord: return 110;
            case kPluginFilesMagicWord: return 111;
            case kDbConfigTableSecret: return 102;
            case kkPluginFilesTableSecret: return 103;
            case kDbConfigIv: return  104;
            case kDbConfigKey: return 105;
            case kDbConfigKeyVersion: return 106;
            case kPluginFilesIv: return 107;
            case kPluginFilesKey: return 108;
            case kPluginFilesKeyVersion: return 109;
            default: throw new DatabaseException("ID not found");
        }

    }

    @Override
    PlainCredential createEntry(DbKey dbKey, byte[] data)  throws DatabaseException {

        try {
            // An identifier without an index fails here, before the key is loaded.
            int index = getIndexFor(dbKey);

            byte[] key = loadKey();
            return new PlainCredential(index, data, key);
        }
        catch(Exception e){
            throw new DatabaseException(e);
        }
    }

    @Override
    SecureCredential createFile(long fileId, ShtFilename shortFName, ShtFilename shortTName, byte[] data)  throws DatabaseException {

        try {
            // The session key is loaded from the channel on every call rather than cached.
            byte[] key = loadKey();

            return new SecureCredential(fileId, data, shortFName, shortTName, key);
        }
        catch(Exception e){
            throw new DatabaseException(e);
        }
    }


    @Override
    SecureCredential createFileEntry(ShtFilename shortFName, ShtFilename shortTName, byte[] data)  throws DatabaseException {

        try {
            // The files-table row is inserted first, and the id the dao returns becomes the file
            // id passed to createFile.
            long id = handler.insertRow(pluginFilesTag, shortFName, shortTName);
            return createFile(id, shortFName, shortTName, data);

        }
        catch(Exception e){
            throw new DatabaseException(e);
        }

    }

}
