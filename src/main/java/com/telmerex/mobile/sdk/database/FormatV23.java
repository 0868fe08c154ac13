/*
 * Maps table and key identifiers of the V2.3 storage format to fixed string tags and numeric
 * indexes, and builds credentials whose entries are named by those tags. The config table and the
 * files table each have their own set of tags. Unknown identifiers either raise DatabaseException
 * or get the index 10000. attach keeps nothing and storeBlock and flushBlock leave the data
 * untouched, so no channel or dao is needed. Entries are addressed by companion key, and
 * getIndexFor is rejected.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.database2.StorageDao;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin2.PlainCredential;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;
import com.telmerex.mobile.sdk.provider.SecureChannel;

class FormatV23 extends PluginStorageBase
{

    /**
     * Tags for the plugin config table and its entries; getTableToken, getKeyName and
     * getCompanionKey return these by identifier.
     */
    private static String pluginConfigTag = "ROURI";
    private static String pluginConfigTagMagic = "SIPFU";
    private static String pluginConfigTagVersion = "XPOVP";
    private static String pluginConfigTagIv = "PGDEI";
    private static String pluginConfigTagKey = "DBVTH";
    private static String pluginConfigTagKeyVersion = "LHBLY";
    private static String pluginConfigTagMagicVal = "YTVCU";
    /**
     * The matching set of tags for the plugin files table.
     */
    private static String pluginFilesTag = "XUVNB";
    private static String pluginFilesTagMagic = "LTOZB";
    private static String pluginFilesTagVersion = "LACQJ";
    private static String pluginFilesTagIv = "UADKL";
    private static String pluginFilesTagKey = "ONANV";
    private static String pluginFilesTagKeyVersion = "FIJPS";
    private static String pluginFilesTagMagicVal = "YFYVS";
    /**
     * getFileIndex and getConfigIndex repeat 10 and 11 as literals, so config maps to 10 and files
     * to 11 in all three index lookups.
     */
    private static int configTableIndex = 10;
    private static int filesTableIndex = 11;

    @Override
    void attach(SecureChannel channel, StorageDao dao) {

    }

    @Override
    String getTableToken(TableName tableName) throws DatabaseException {

        switch (tableName){
            case TABLE_PLUGIN_CONFIG: return pluginConfigTag;
            case TABLE_PLUGIN_FILES: return pluginFilesTag;
            // Only the two plugin tables have tokens; any other table is an error here, whereas
            // getTableIndex answers 10000 for it.
            default: throw new DatabaseException("ID not found");
        }
    }

    @Override
    int getTableIndex(TableName tableId) {

        switch (tableId){
            case TABLE_PLUGIN_CONFIG: return configTableIndex;
            case TABLE_PLUGIN_FILES: return filesTableIndex;
            default: return 10000;
        }
    }

    @Override
    int getFileIndex(DbKey dbKey) {

        // Only the data-version keys have a file index; for example, kDbConfigDataVersion gives
        // 10, matching the config table index.
        switch (dbKey){
            case kDbConfigDataVersion: return 10;
            case kPluginFilesDataVersion: return 11;
            default: return 10000;
        }
    }

    @Override
    int getConfigIndex(DbKey dbKey) {

        // Only the magic-word keys have a config index; every other key falls through to 10000.
        switch (dbKey) {
            case kDbConfigMagicWord:
                return 10;
            case kPluginFilesMagicWord:
                return 11;
            default:
                return 10000;
        }
    }

    @Override
    void storeBlock(SecureData data) {

    }

    @Override
    void flushBlock(SecureData data) {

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

        // Covers the version, magic value, iv, key and key-version of both tables;
        // kDbConfigMagicWord maps to the magic value tag here, while getKeyName maps it to the
        // magic tag.
        switch (dbKey){
            case kDbConfigDataVersion: return pluginConfigTagVersion;
            case kPluginFilesDataVersion: return pluginFilesTagVersion;
            case kDbConfigMagicWord: return pluginConfigTagMagicVal;
            case kPluginFilesMagicWord: return pluginFilesTagMagicVal;
            case kDbConfigIv: return pluginConfigTagIv;
            case kDbConfigKey: return pluginConfigTagKey;
            case kDbConfigKeyVersion: return pluginConfigTagKeyVersion;
            case kPluginFilesIv: return pluginFilesTagIv;
            case kPluginFilesKey: return pluginFilesTagKey;
            case kPluginFilesKeyVersion: return pluginFilesTagKeyVersion;
            default: throw new DatabaseException("ID not found");
        }
    }

    @Override
    int getIndexFor(DbKey dbKey) throws DatabaseException {
        // Entries in this format are addressed by companion key rather than by numeric index, so
        // every call here fails.
        throw new DatabaseException(" Not implemented in V2.3");
    }

    @Override
    PlainCredential createEntry(DbKey dbKey, byte[] data) throws DatabaseException {

        // The entry is named by its companion key, so an identifier without one throws before any
        // credential is built.
        String key = getCompanionKey(dbKey);
        return new PlainCredential(key, data);
    }

    @Override
    SecureCredential createFile(long fileId, ShtFilename shortFName, ShtFilename shortTName, byte[] data) {
        return new SecureCredential(fileId, shortFName, shortTName, data);
    }

    @Override
    SecureCredential createFileEntry(ShtFilename shortFName, ShtFilename shortTName, byte[] data) {
        // No row is inserted, so the file id is 0.
        return new SecureCredential(0, shortFName, shortTName, data);
    }

}
