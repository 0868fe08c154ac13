/*
 * Wraps the plugin's SQLite-backed storage behind typed read and write calls. setFileMode must run
 * first: it picks a format backend (FormatV23 or FormatV24) and a matching store class, creates
 * four StorageDao instances and opens their databases. setListener must follow before any cached
 * access, because storeCached and loadCached call the listener. Config values go through
 * configStore, keyed by DbKey and optionally transformed by backend block steps and listener
 * encryption. File rows are written through recordStore or fileStore and read through pluginStore.
 */
package com.telmerex.mobile.sdk.database;

import android.content.Context;

import com.telmerex.mobile.sdk.database2.DatabaseHelper;
import com.telmerex.mobile.sdk.database2.SqliteDatabaseStore;
import com.telmerex.mobile.sdk.database2.SqliteStore;
import com.telmerex.mobile.sdk.database2.StorageDao;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin2.FileStoreException;
import com.telmerex.mobile.sdk.plugin2.PlainCredential;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;
import com.telmerex.mobile.sdk.provider.SecureChannel;

import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

public class PluginStorage {

    /**
     * Set by setFileMode; readEntry looks rows up by the backend's companion name when this is
     * true and by the backend's numeric id when it is false.
     */
    private boolean fileMode;
    /**
     * Null until setFileMode runs, so every method that resolves a token, index or entry depends
     * on that call happening first.
     */
    private PluginStorageBase backend;
    /**
     * dbLock is shared by fileStore, recordStore and pluginStore, while fileLock is given to
     * configStore alone.
     */
    private Object dbLock;
    private Object fileLock;
    private Context context;
    /**
     * Supplies encrypt and decrypt; it is set by setListener and called only inside storeCached
     * and loadCached when cacheEnabled is true.
     */
    private SecureChannel listener;
    /**
     * configStore holds config rows. recordStore takes inserts, deletes and the files transaction.
     * fileStore serves updateFile. pluginStore serves listFiles and findFile.
     */
    private StorageDao configStore = null;
    private StorageDao pluginStore = null;
    private StorageDao fileStore = null;
    private StorageDao recordStore = null;

    /**
     * filesSchema, filesIndex and filesLinks are all opened with the DB_PLUGIN_FILES token, but
     * through three different helper instances.
     */
    private DatabaseHelper configSchema;
    private DatabaseHelper filesIndex;
    private DatabaseHelper filesSchema;
    private DatabaseHelper filesLinks;

    /**
     * Gates the block and encryption steps. It starts true and no method of this class changes it,
     * so any write or read that passes flag=true is always transformed.
     */
    private boolean cacheEnabled = true;
    /**
     * Points at recordStore after setFileMode. Table-level work on the files table (drop, clear,
     * existence check, create, index) goes through it.
     */
    private StorageDao activeStore;

    /**
     * Only creates the two lock objects; backend and all stores stay null until setFileMode.
     */
    public PluginStorage(Context context) {
        this.context = context;
        dbLock = new Object();
        fileLock = new Object();
    }

    /**
     * Resolves each database token through backend and binds each store to a database handle.
     * configStore gets the config database, and the three file-side stores get the three helpers
     * opened over the files token. pluginStore alone gets a readable handle, matching its
     * read-only use in this class. Any failure is wrapped as DatabaseException.
     */
    private void openTables() throws DatabaseException {
        try {
            String s1 = backend.getDbToken(PluginStorageBase.DbName.DB_PLUGIN_CONFIG);
            configSchema = DatabaseHelper.getQuaternaryInstance(context, s1, 1);
            String s2 = backend.getDbToken(PluginStorageBase.DbName.DB_PLUGIN_FILES);
            filesSchema = DatabaseHelper.getTertiaryInstance(context, s2, 1);
            String s3 = backend.getDbToken(PluginStorageBase.DbName.DB_PLUGIN_FILES);
            filesIndex = DatabaseHelper.getPrimaryInstance(context, s3, 1);
            String s4 = backend.getDbToken(PluginStorageBase.DbName.DB_PLUGIN_FILES);
            filesLinks = DatabaseHelper.getSecondaryInstance(context, s4, 1);

            // The stores are initialized only after all four helpers were created, so a failure
            // while creating a helper leaves every store uninitialized.
            configStore.initialize(configSchema.getQuaternaryWritableDb());
            fileStore.initialize(filesSchema.getTertiaryWritableDb());
            recordStore.initialize(filesIndex.getPrimaryWritableDb());
            pluginStore.initialize(filesLinks.getSecondaryReadableDb());
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * The row always goes to configStore; tableEnum only picks the table name. With flag set,
     * storeCached runs first, so configStore receives the entry after it has been transformed. The
     * value i is passed through to listener.encrypt.
     */
    private void storeEntry(PluginStorageBase.TableName tableEnum, PlainCredential data, boolean flag, int i) throws DatabaseException {
        try {
            String s = backend.getTableToken(tableEnum);
            if (flag)
                storeCached(data,i);
            configStore.updateOrInsert(s, data);
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Takes the cipher index from the table instead of the key. writeBytes, writeBytes2,
     * writeIntValue and writeBytesValue call this form with flag false, so storeCached is skipped
     * and the entry is stored as created.
     */
    private void storeEntry(PluginStorageBase.TableName tableEnum, PlainCredential data, boolean flag) throws DatabaseException {
        int i = backend.getTableIndex(tableEnum);
        storeEntry(tableEnum,data,flag,i);
    }

    /**
     * With flag true the row is decoded through loadCached with index i; with flag false its
     * secret bytes are returned as stored. If the store returns null, the flag-false path fails on
     * getSecret and is rethrown as DatabaseException.
     */
    private byte[] readEntry(PluginStorageBase.TableName tablename, DbKey key, boolean flag, int i) throws DatabaseException {
        PlainCredential temp2;
        byte bytes[];
        try {
            String tableName = backend.getTableToken(tablename);
            PlainCredential tmp1 = null;
            if(fileMode){
                String filename = backend.getCompanionKey(key);
                tmp1 = configStore.loadByKey(tableName, filename);
            } else{
                int index = backend.getIndexFor(key);
                tmp1 = configStore.loadById(tableName, index);
            }
            temp2 = tmp1;
            if (flag) {
                bytes = loadCached(temp2,i);
            } else{
                bytes = temp2.getSecret();
            }
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
        return bytes;
    }

    /**
     * Derives the index from the table, like the three-argument storeEntry. readBytes, readBytes2,
     * readIntValue and readBytesValue call it with flag false.
     */
    private byte[] readEntry(PluginStorageBase.TableName b, DbKey b2, boolean b3) throws DatabaseException {
        int i = backend.getTableIndex(b);
        return readEntry(b, b2, b3, i);
    }

    /**
     * The steps run in the reverse order of storeCached: decrypt, then flushBlock. getSecret
     * is read after both. With cacheEnabled false, the secret is returned untouched.
     */
    private byte[] loadCached(SecureData l3ObjectData, int i) throws DatabaseException {
        try {
            if (cacheEnabled) {
                listener.decrypt(i, l3ObjectData);
                backend.flushBlock(l3ObjectData);
            }
            return l3ObjectData.getSecret();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * backend.storeBlock runs before listener.encrypt, which is the opposite order of
     * loadCached.
     */
    private void storeCached(SecureData l3ObjectData, int i) throws DatabaseException {
        try {
            if (cacheEnabled) {
                backend.storeBlock(l3ObjectData);
                listener.encrypt(i, l3ObjectData);
            }
        } catch(Exception e) {
            throw new DatabaseException(e);
        }
    }


    /**
     * Turns an int into bytes through ByteUtils. Any failure becomes FileStoreException, which the
     * public callers wrap again as DatabaseException.
     */
    private byte[] generateBytes(int i) throws FileStoreException {
        try {
            return ByteUtils.intToBytes(i);
        } catch(Exception e) {
            throw new FileStoreException(e);
        }
    }

    /**
     * Inverse of generateBytes; readInt and readIntValue depend on the stored bytes having the
     * layout that ByteUtils.intToBytes produced.
     */
    private int decodeInt(byte[] arr) throws FileStoreException {
        try {
            return ByteUtils.bytesToInt(arr);
        } catch(Exception e) {
            throw new FileStoreException(e);
        }
    }

    /**
     * UTF-8 here and in bytesToString means writeString and readString encode and decode with the
     * same charset.
     */
    private byte[] stringToBytes(String s) throws FileStoreException {
        try {
            return s.getBytes("UTF-8");
        } catch(Exception e) {
            throw new FileStoreException(e);
        }
    }

    private String bytesToString(byte[] arr) throws FileStoreException {
        try {
            return new String(arr, "UTF-8");
        } catch(Exception e) {
            throw new FileStoreException(e);
        }
    }

    /* Decodes a hex string and returns its bytes as Base64; null if that fails. */
    private String hexToString(String s){
        String s1 = null;
        try {
            // Each pair of hex digits fills one byte; for example, "0aff" gives bytes 0x0A and
            // 0xFF. An odd length throws on the last pair, and so does a null string, and in both
            // cases the method returns null.
            byte[] array = new byte[s.length()/2];
            for (int i = 0; i < s.length(); i+= 2) {
                array[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
            }
            s1 = ByteUtils.toBase64(array);
        } catch(Exception e) {
            s1 = null;
        }
        return s1;
    }

    /**
     * Passing true selects SqliteDatabaseStore with FormatV23; passing false selects SqliteStore
     * with FormatV24. Each call creates fresh stores. After the tables are opened,
     * disableBusyTimeout runs on the three file-side stores but not on configStore.
     */
    public void setFileMode(boolean b) throws DatabaseException {
        try {
            fileMode = b;
            if(b){
                configStore = new SqliteDatabaseStore(fileLock);
                fileStore = new SqliteDatabaseStore(dbLock);
                recordStore = new SqliteDatabaseStore(dbLock);
                pluginStore = new SqliteDatabaseStore(dbLock);
                backend = new FormatV23();
            } else{
                configStore = new SqliteStore(fileLock);
                fileStore = new SqliteStore(dbLock);
                recordStore = new SqliteStore(dbLock);
                pluginStore = new SqliteStore(dbLock);
                backend = new FormatV24();
            }
            // activeStore must be set before setListener, which passes it to backend.attach.
            // Calling setFileMode again creates a new backend, so setListener has to be called
            // again to attach it.
            activeStore = recordStore;
            openTables();

            recordStore.disableBusyTimeout();
            fileStore.disableBusyTimeout();
            pluginStore.disableBusyTimeout();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Needs setFileMode first, because backend is null before it and attach would throw
     * NullPointerException.
     */
    public void setListener(SecureChannel l3Object){
        listener = l3Object;
        backend.attach(l3Object, activeStore);
    }

    /**
     * The files transaction lives on recordStore, apart from the config transaction on
     * configStore. commitFiles or rollbackFiles ends it.
     */
    public void beginFilesTransaction() throws DatabaseException {
        try {
            recordStore.beginTransaction();
        } catch (Exception e2) {
            throw new DatabaseException(e2);
        }
    }

    /**
     * Starts a config transaction on configStore, ended by commitTransaction or
     * rollbackTransaction. migrateLegacyFiles begins and ends its own transaction on the same
     * store.
     */
    public void beginTransaction() throws DatabaseException {
        try {
            configStore.beginTransaction();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public void rollbackTransaction() throws DatabaseException {
        try {
            configStore.rollbackTransaction();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public void commitTransaction() throws DatabaseException {
        try {
            configStore.commitTransaction();
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Upgrades data version 1 to 2 in one configStore transaction. It renames every row of the old
     * files table from hex to Base64, copies the rows into the files database attached as filesDb,
     * drops the old table and writes version 2. It returns false if the version cannot be read or
     * any step fails (after rolling back), and true otherwise, including when the version is not
     * 1.
     */
    public boolean migrateLegacyFiles(){
        // Tokens come from a fresh FormatV23 instead of backend, so the legacy table and database
        // names are the same whichever mode setFileMode chose.
        FormatV23 helper = new FormatV23();
        List arrayList;
        String s1, s2;
        int i;
        try {
            i = readInt(DbKey.kDbConfigDataVersion);
        } catch (Exception e) {
            return false;
        }
        /* data version 1: move the files table into the files database */
        if (i == 1) {
            try {
                try {
                    s1 = helper.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
                    s2 = helper.getDbToken(PluginStorageBase.DbName.DB_PLUGIN_CONFIG);
                    String s3 = recordStore.getPath();
                    // Attaching the files database under the alias filesDb lets the INSERT below
                    // copy across databases in one statement. The finally block detaches it on
                    // both success and failure.
                    configStore.attachDatabase(s3, "filesDb");
                    configStore.beginTransaction();
                    arrayList = configStore.queryNames(s1);
                    Iterator iterator = arrayList.iterator();
                    while (iterator.hasNext()) {
                        String s4 = (String) iterator.next();
                        // A name that is not valid hex aborts the whole migration. The throw lands
                        // in the catch, which rolls back every rename already done.
                        String s5 = hexToString(s4);
                        if (s5 == null) {
                            throw new FileStoreException("Error during base64 conversion from old file names");
                        }
                        configStore.changeId(s2, s1, s4, s5);
                    }
                    // Copies the renamed rows column by column; val4 is filled with 0 and mainfile
                    // takes each row's own id.
                    String sql = String.format("INSERT INTO filesDb.%s SELECT id, val0, val1, val2, val3, 0 AS val4, record, id AS mainfile FROM %s", s1, s1);
                    configStore.executeSql(sql);
                    configStore.dropTable(s1);
                    // The version write runs inside the same transaction. A rollback therefore
                    // leaves the version at 1, and the migration runs again on the next call.
                    writeInt(DbKey.kDbConfigDataVersion, 2);
                    configStore.commitTransaction();
                } catch (Exception exception) {
                    configStore.rollbackTransaction();
                    throw new FileStoreException("Error during conversion", exception);
                } finally {
                    configStore.detachDatabase("filesDb");
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the config table from configStore and the files table from activeStore in two
     * independent attempts. Errors are swallowed, so the second drop runs even if the first fails.
     */
    public void dropTables(){
        String s1;
        try {
            s1 = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG);
            configStore.dropTable(s1);
        } catch (Exception ex) {

        }
        try {
            s1 = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            activeStore.dropTable(s1);
        } catch (Exception ex) {

        }

    }

    /**
     * Empties the files table on activeStore without dropping it; failures are ignored, so callers
     * get no error signal.
     */
    public void clearFiles(){
        String s1;
        try {
            s1 = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            activeStore.deleteAllRows(s1);
        } catch (Exception e2) {
        }

    }

    /**
     * TABLE_PLUGIN_CONFIG is checked on configStore; every other table is checked on activeStore.
     */
    public boolean exists(PluginStorageBase.TableName tableEnum) throws DatabaseException {
        try {
            String tablename = backend.getTableToken(tableEnum);
            if (tableEnum == tableEnum.TABLE_PLUGIN_CONFIG)
                return configStore.tableExists(tablename);
            else
                return activeStore.tableExists(tablename);
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Creates the table on configStore whatever tableEnum is. Files tables use createFilesTable,
     * which targets activeStore.
     */
    public void createTable(PluginStorageBase.TableName tableEnum) throws DatabaseException {
        try {
            String s1 = backend.getTableToken(tableEnum);
            configStore.createTable(s1);
        } catch (Exception e2) {
            throw new DatabaseException(e2);
        }
    }

    public void createFilesTable(PluginStorageBase.TableName tableEnum) throws DatabaseException {
        try {
            String s1 = backend.getTableToken(tableEnum);
            activeStore.createFilesTable(s1);
        } catch(Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Uses the same routing as exists. tablename is only compared with the config constant and is
     * never resolved to a token.
     */
    public void enableAutoVacuum(PluginStorageBase.TableName tablename) throws DatabaseException {
        try {
            if (tablename == tablename.TABLE_PLUGIN_CONFIG)
                configStore.enableAutoVacuum();
            else
                activeStore.enableAutoVacuum();
        } catch(Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * The index is always created on activeStore, even for the config table; indexSuffix and
     * columns are passed to the store unchanged.
     */
    public void createIndex(PluginStorageBase.TableName tableEnum, String indexSuffix, String columns) throws DatabaseException {
        try {
            String tablename = backend.getTableToken(tableEnum);
            activeStore.createIndex(tablename, indexSuffix , columns);
        } catch(Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    @SneakyThrows
    public void writeInt(DbKey key, int value) {
        try {
            int keyLen = backend.getFileIndex(key);
            byte[] buffer = generateBytes(value);
            PlainCredential tmp1 = backend.createEntry(key,buffer);
            storeEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,tmp1,cacheEnabled,keyLen);
            return;
        } catch (Exception e2){
            throw new DatabaseException(e2);
        }
    }

    /**
     * Reads with the same getFileIndex index and the same flag as writeInt, so loadCached undoes
     * what storeCached did before decodeInt turns the bytes into an int.
     */
    @SneakyThrows
    public int readInt(DbKey key) {
        try {
            int i;
            i = backend.getFileIndex(key);
            byte tmpValue[] = readEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,key,cacheEnabled,i);
            int retVal = decodeInt(tmpValue);
            return retVal;
        } catch (Exception e2){
            throw new DatabaseException(e2);
        }
    }

    /**
     * Stored without block or encryption steps because the flag is false. writeBytes2 and
     * writeBytesValue do exactly the same.
     */
    public void writeBytes(DbKey key, byte[] value) throws DatabaseException {
        try{
            PlainCredential tmp1 = backend.createEntry(key,value);
            storeEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,tmp1,false);
            return;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] readBytes(DbKey key) throws DatabaseException {
        return readEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,key,false);
    }

    public void writeBytes2(DbKey key, byte[] value) throws DatabaseException {
        try{
            PlainCredential tmp1 = backend.createEntry(key,value);
            storeEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,tmp1,false);
            return;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Same result as readBytes, except that a failure's DatabaseException is wrapped a second
     * time.
     */
    public byte[] readBytes2(DbKey key) throws DatabaseException {
        try{
            byte[] out = readEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,key,false);
            return out;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Uses the same byte encoding as writeInt but with flag false, so the value is stored
     * unencrypted and must be read with readIntValue, not readInt.
     */
    public void writeIntValue(DbKey key, int i) throws DatabaseException {
        try {
            byte[] buffer = generateBytes(i);
            PlainCredential tmp1 = backend.createEntry(key,buffer);
            storeEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,tmp1,false);
            return;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public int readIntValue(DbKey key) throws DatabaseException {
        try {
            byte tmpValue[] = readEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG, key, false);
            int retVal = decodeInt(tmpValue);
            return retVal;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Takes the index from getConfigIndex instead of getFileIndex and uses cacheEnabled as the
     * flag; readString uses the same index to decode.
     */
    public void writeString(DbKey key, String s1) throws DatabaseException {
        try {
            int i;
            i = backend.getConfigIndex(key);

            byte[] buffer = stringToBytes(s1);
            PlainCredential tmp1 = backend.createEntry(key, buffer);
            storeEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,tmp1,cacheEnabled,i);
            return;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public String readString(DbKey key) throws DatabaseException {
        try {
            byte tmpValue[];
            int i;
            i = backend.getConfigIndex(key);
            tmpValue = readEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,key,cacheEnabled,i);
            String retVal = bytesToString(tmpValue);
            return retVal;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public void writeBytesValue(DbKey key, byte[] value) throws DatabaseException {
        try{
            PlainCredential tmp1 = backend.createEntry(key,value);
            storeEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,tmp1,false);
            return;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] readBytesValue(DbKey key) throws DatabaseException {
        try {
            byte[] out = readEntry(PluginStorageBase.TableName.TABLE_PLUGIN_CONFIG,key,false);
            return out;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Delegates to the backend without touching any store.
     */
    public String keyName(DbKey key) throws DatabaseException {
        try {
            return backend.getKeyName(key);
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }


    /**
     * Returns every row of the files table through pluginStore as the store gives them, without
     * the loadCached step that findFile applies.
     */
    public List listFiles() throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            return pluginStore.queryAll(filesdb);
        } catch (Exception e2) {
            throw new DatabaseException(e2);
        }
    }

    /**
     * Encrypts with the fixed index 11 before recordStore.saveEntity. addFileWithId, updateFile
     * and findFile use the same 11, so all file rows share one cipher index.
     */
    public void addFile(ShtFilename sht1, ShtFilename sht2, byte blob[]) throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            SecureCredential tmp1 = backend.createFileEntry(sht1,sht2,blob);
            if (cacheEnabled) {
                storeCached(tmp1,11);
            }
            recordStore.saveEntity(filesdb,tmp1);
        } catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Like addFile, but the backend builds the row with the given uid and recordStore upserts it
     * instead of saving a new entity.
     */
    public void addFileWithId(long uid, ShtFilename sht1, ShtFilename sht2, byte blob[]) throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            SecureCredential tmp1 = backend.createFile(uid,sht1,sht2,blob);
            if (cacheEnabled) {
                storeCached(tmp1,11);
            }
            recordStore.updateOrInsert(filesdb,tmp1);
        } catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Builds the same row as addFileWithId, but upserts it through fileStore instead of
     * recordStore.
     */
    public void updateFile(long uid, ShtFilename sht1, ShtFilename sht2, byte blob[]) throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            SecureCredential tmp1 = backend.createFile(uid,sht1,sht2,blob);
            if (cacheEnabled) {
                storeCached(tmp1,11);
            }
            fileStore.updateOrInsert(filesdb,tmp1);
        } catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Decodes a found row through loadCached with index 11, discards the returned bytes and
     * returns the credential object itself. It returns null when the store finds nothing.
     */
    public SecureCredential findFile(ShtFilename file) throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            SecureCredential tmp1 = pluginStore.queryEntity(filesdb,file);
            if (tmp1 != null) {
                if (cacheEnabled) {
                    loadCached(tmp1,11);
                }
                return tmp1;
            }
            return null;
        } catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Deletes through recordStore; purgeDeletedFiles is a separate call on the same store.
     */
    public void removeFile(ShtFilename filename) throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            recordStore.deleteRows(filesdb,filename);
        }  catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    public void purgeDeletedFiles() throws DatabaseException {
        try {
            String filesdb = backend.getTableToken(PluginStorageBase.TableName.TABLE_PLUGIN_FILES);
            recordStore.purgeDeleted(filesdb);
        }  catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Ends the transaction opened by beginFilesTransaction and leaves the config transaction
     * untouched.
     */
    public void commitFiles() throws DatabaseException {
        try {
            recordStore.commitTransaction();
        }  catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

    public void rollbackFiles() throws DatabaseException {
        try {
            recordStore.rollbackTransaction();
        }  catch(Exception e) {
            throw new DatabaseException(e);
        }
    }

}
