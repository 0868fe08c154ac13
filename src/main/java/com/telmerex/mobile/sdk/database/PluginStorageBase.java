/*
 * Abstract base for the storage formats that PluginStorage delegates to. Its subclasses resolve
 * table tokens and map DbKey values to row names, ids and cipher indexes. They also build
 * credential objects and supply block steps applied around encryption. getDbToken is the only
 * concrete method here.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin2.PlainCredential;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;
import com.telmerex.mobile.sdk.database2.StorageDao;
import com.telmerex.mobile.sdk.provider.SecureChannel;

import lombok.SneakyThrows;

public abstract class PluginStorageBase {

    /**
     * Passed to getTableToken and getTableIndex. PluginStorage sends TABLE_PLUGIN_CONFIG
     * operations to configStore and other table operations mostly to its file-side stores.
     */
    public enum TableName {
        TABLE_PLUGIN_CONFIG(0x00000000),
        TABLE_PLUGIN_FILES(0x00000001);

        private int value;

        private TableName(int value) {
            this.value = value;
        }
    }

    /**
     * PluginStorage resolves DB_PLUGIN_FILES three times to open three helpers over the same
     * token.
     */
    public enum DbName {
        DB_PLUGIN_CONFIG(0x00000000),
        DB_PLUGIN_FILES(0x00000001);

        private int value;

        private DbName(int value) {
            this.value = value;
        }
    }

    abstract void attach(SecureChannel listener, StorageDao store);

    @SneakyThrows
    String getDbToken(DbName name) {
        switch (name) {
            case DB_PLUGIN_CONFIG: return "FHEH";
            case DB_PLUGIN_FILES: return "FIZF";
            default: throw new DatabaseException("ID not found");
        }
    }

    abstract String getTableToken(TableName name) throws DatabaseException;
    abstract int getTableIndex(TableName name);

    abstract int getFileIndex(DbKey key);
    abstract int getConfigIndex(DbKey key);

    /**
     * PluginStorage calls storeBlock before encrypting and flushBlock after decrypting, so a read
     * runs the write's steps in reverse order.
     */
    abstract void storeBlock(SecureData data) throws DatabaseException;
    abstract void flushBlock(SecureData data) throws DatabaseException;

    abstract String getKeyName(DbKey key) throws DatabaseException;
    abstract String getCompanionKey(DbKey key) throws DatabaseException;
    abstract int getIndexFor(DbKey key) throws DatabaseException;

    /**
     * createEntry builds config rows. createFile takes an explicit uid and is used for upserts,
     * while createFileEntry takes none and feeds addFile's saveEntity.
     */
    abstract PlainCredential createEntry(DbKey key, byte[] blob) throws DatabaseException;
    abstract SecureCredential createFile(long uid, ShtFilename sht1, ShtFilename sht2, byte[] blob) throws DatabaseException;
    abstract SecureCredential createFileEntry(ShtFilename sht1, ShtFilename sht2, byte[] blob) throws DatabaseException;
}
