/*
 * Opens and serves the plugin config and files tables. open picks a key store provider for the
 * security category, builds a fresh PluginStorage bound to it, then sets up the tables, dropping
 * everything and retrying once if the first setup fails. Setup either creates the tables, writing
 * new per-table keys and header values, or loads the stored keys back into the provider; it then
 * checks both magic words. Once open succeeds, the remaining public methods pass straight through
 * to the storage, and before that the database field is null.
 */
package com.telmerex.mobile.sdk.plugin2;

import android.content.Context;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.database.DatabaseException;
import com.telmerex.mobile.sdk.database.DbKey;
import com.telmerex.mobile.sdk.database.PluginStorage;
import com.telmerex.mobile.sdk.database.PluginStorageBase.TableName;
import com.telmerex.mobile.sdk.keystore2.AndroidKeyStoreHandler;
import com.telmerex.mobile.sdk.keystore2.KeyStoreChannel;
import com.telmerex.mobile.sdk.keystore2.SoftwareKeyStore;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.provider.SecureChannel;
import com.telmerex.mobile.sdk.provider.SecureChannelException;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    /**
     * Set only by open, so every method that uses it needs open to have run first.
     */
    private PluginStorage database;
    private Context context;
    /**
     * True at construction and for the NONE category, false for every other category; open hands
     * it to setFileMode.
     */
    private boolean plainMode;
    /**
     * Chosen in open; it creates and holds the table keys and is registered as the storage
     * listener.
     */
    private SecureChannel storageProvider;

    /**
     * Does no I/O; nothing is usable until open is called.
     */
    public PluginManager(Context ctx) {
        context = ctx;
        plainMode = true;
    }

    /**
     * Prepares the plugin tables, creating and keying them when missing, and checks them
     *
     * @return Returns true is success, otherwise false
     */
    private boolean initDatabase() {
        try {
            // Both tables are set up inside one transaction so that any failing step is undone by
            // the rollback in the catch below.
            database.beginTransaction();

            // The config table alone decides the path: if it is missing, fresh keys and headers
            // are written for both tables; if it is present, both tables' keys are loaded, whether
            // or not the files table itself exists.
            if (!database.exists(TableName.TABLE_PLUGIN_CONFIG)) {
                database.createTable(TableName.TABLE_PLUGIN_CONFIG);
                storeTableKeys(TableName.TABLE_PLUGIN_CONFIG);
                storeTableKeys(TableName.TABLE_PLUGIN_FILES);
                writeHeader(TableName.TABLE_PLUGIN_CONFIG);
                writeHeader(TableName.TABLE_PLUGIN_FILES);
            } else {
                loadTableKeys(TableName.TABLE_PLUGIN_CONFIG);
                loadTableKeys(TableName.TABLE_PLUGIN_FILES);
            }

            // Seeding a missing files table is best effort, and any failure while creating its
            // indexes is ignored.
            if (!database.exists(TableName.TABLE_PLUGIN_FILES)) {
                database.enableAutoVacuum(TableName.TABLE_PLUGIN_FILES);
                database.createFilesTable(TableName.TABLE_PLUGIN_FILES);
                try {
                    database.createIndex(TableName.TABLE_PLUGIN_FILES, "index0", "val0");
                    database.createIndex(TableName.TABLE_PLUGIN_FILES, "index1", "val2");
                    database.createIndex(TableName.TABLE_PLUGIN_FILES, "index2", "val0,val1");
                } catch (Exception ignored) {}
            }

            // A mismatch in either magic word rolls back and reports false, so open drops the
            // tables and tries again.
            if (!verifyMagicWords()) {
                database.rollbackTransaction();
                return false;
            }

            database.commitTransaction();
            // Migration runs after the commit, outside the transaction, so a false result fails
            // setup with nothing rolled back.
            if (!database.migrateLegacyFiles()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            // Any exception lands here, including FileStoreException from key or header steps.
            // Rollback errors are swallowed so that the method still returns false rather than
            // throwing.
            try {
                database.rollbackTransaction();
            } catch (Exception ignore) {}
            return false;
        }
    }

    /**
     * Creates and saves a new key set for one table, using the four DbKey slots and provider index
     * that belong to it: 10 for config, 11 for files. Any other table throws. The provider's
     * identifier is stored as the IV. A provider that is not hardware backed gets a fresh nonce
     * stored with key version 1; only if it also reports not ready is the key wrapped from the
     * index, IV and nonce and the result saved. A hardware-backed provider instead returns a
     * cipher from transmit, and that cipher is always saved. Every failure is rethrown as
     * FileStoreException.
     */
    private void storeTableKeys(TableName table) throws FileStoreException {
        try {
            DbKey KKeyIv;
            DbKey KKeyDiv;
            DbKey KKeyVersion;
            DbKey KKeyCipher;
            int KKeyIndex;

            if (table == TableName.TABLE_PLUGIN_CONFIG) {
                KKeyIv = DbKey.kDbConfigIv;
                KKeyDiv = DbKey.kDbConfigKey;
                KKeyVersion = DbKey.kDbConfigKeyVersion;
                KKeyCipher = DbKey.kDbConfigTableSecret;
                KKeyIndex = 10;
            } else if (table == TableName.TABLE_PLUGIN_FILES) {
                KKeyIv = DbKey.kPluginFilesIv;
                KKeyDiv = DbKey.kPluginFilesKey;
                KKeyVersion = DbKey.kPluginFilesKeyVersion;
                KKeyCipher = DbKey.kkPluginFilesTableSecret;
                KKeyIndex = 11;
            } else {
                throw new FileStoreException("Error");
            }

            byte[] iv;
            iv = storageProvider.getIdentifier();
            database.writeBytes(KKeyIv, iv);
            if (!storageProvider.isHardwareBacked()) {
                byte[] div = storageProvider.generateNonce();
                database.writeBytes2(KKeyDiv, div);
                database.writeIntValue(KKeyVersion, 1);
                if (!storageProvider.isReady()) {
                    byte[] encryptedNonce;
                    encryptedNonce = storageProvider.wrapKey(KKeyIndex, iv, div);
                    database.writeBytesValue(KKeyCipher, encryptedNonce);
                }
            } else {
                byte[] cipher;
                cipher = storageProvider.transmit(KKeyIndex, iv);
                database.writeBytesValue(KKeyCipher, cipher);
            }

        } catch (Exception ex) {
            throw new FileStoreException(ex);
        }
    }

    /**
     * Reverses storeTableKeys using the same slots and indexes, handing the saved IV and cipher
     * back to the provider. The software path also reads the nonce and passes it to importKey; the
     * hardware path passes only the cipher and IV to store. Failures are rethrown as
     * FileStoreException.
     */
    private void loadTableKeys(TableName table) throws FileStoreException {
        try {
            DbKey KKeyIv;
            DbKey KKeyDiv;
            DbKey KKeyVersion;
            DbKey KKeyCipher;
            int KKeyIndex;

            if (table == TableName.TABLE_PLUGIN_CONFIG) {
                KKeyIv = DbKey.kDbConfigIv;
                KKeyDiv = DbKey.kDbConfigKey;
                KKeyVersion = DbKey.kDbConfigKeyVersion;
                KKeyCipher = DbKey.kDbConfigTableSecret;
                KKeyIndex = 10;
            } else if (table == TableName.TABLE_PLUGIN_FILES) {
                KKeyIv = DbKey.kPluginFilesIv;
                KKeyDiv = DbKey.kPluginFilesKey;
                KKeyVersion = DbKey.kPluginFilesKeyVersion;
                KKeyCipher = DbKey.kkPluginFilesTableSecret;
                KKeyIndex = 11;
            } else {
                throw new FileStoreException("Error");
            }

            byte[] iv;
            iv = database.readBytes(KKeyIv);
            // A ready provider is given an empty cipher and no stored value is read. This matches
            // the software path of storeTableKeys, which saves no cipher when the provider is
            // ready.
            byte[] encryptedNonce = storageProvider.isReady() ? new byte[0] : database.readBytesValue(KKeyCipher);

            if (!storageProvider.isHardwareBacked()) {
                database.readIntValue(KKeyVersion);
                byte[] div = database.readBytes2(KKeyDiv);
                storageProvider.importKey(KKeyIndex, encryptedNonce, iv, div);
            } else {
                storageProvider.store(KKeyIndex, encryptedNonce, iv);
            }
        } catch (Exception ex) {
            throw new FileStoreException(ex);
        }
    }

    /**
     * Each table's magic word is the name of its own DbKey as returned by keyName, which
     * verifyMagicWords compares against later. The data version is 2 for config and 1 for files.
     */
    private void writeHeader(TableName table) throws FileStoreException {
        try {
            DbKey kKeyMagicWord;
            DbKey kKeyDataVer;

            if (table == TableName.TABLE_PLUGIN_CONFIG) {
                kKeyMagicWord = DbKey.kDbConfigMagicWord;
                kKeyDataVer = DbKey.kDbConfigDataVersion;
                database.writeString(kKeyMagicWord, database.keyName(kKeyMagicWord));
                database.writeInt(kKeyDataVer, 2);

            } else if (table == TableName.TABLE_PLUGIN_FILES) {
                kKeyMagicWord = DbKey.kPluginFilesMagicWord;
                kKeyDataVer = DbKey.kPluginFilesDataVersion;
                database.writeString(kKeyMagicWord, database.keyName(kKeyMagicWord));
                database.writeInt(kKeyDataVer, 1);
            } else {
                throw new FileStoreException("Error");
            }
        } catch (Exception ex) {
            throw new FileStoreException(ex);
        }
    }

    /**
     * Called by open before the second setup attempt and by dropAllTables.
     */
    private void dropTables() {
        database.dropTables();
    }

    /**
     * Returns true only if both stored strings equal their key names. If readString returns null,
     * equals throws a NullPointerException, and initDatabase turns that into a false result.
     */
    private boolean verifyMagicWords() throws DatabaseException {

        DbKey k = DbKey.kDbConfigMagicWord;
        if (!database.readString(k).equals(database.keyName(k))) {
            return false;
        }

        k = DbKey.kPluginFilesMagicWord;
        if (!database.readString(k).equals(database.keyName(k))) {
            return false;
        }

        return true;
    }

    /**
     * NONE uses KeyStoreChannel in plain mode. NO_PROTECTION and SW_PROTECTION use
     * SoftwareKeyStore, while OS_PROTECTION and HW_PROTECTION use AndroidKeyStoreHandler, all with
     * plain mode off. Each provider is initialised with the matching SecurityCategory2 and
     * READER_PLUGIN usage. A provider error becomes FileStoreException. A null category makes the
     * switch throw NullPointerException, which is not caught here.
     */
    public void open(PluginSecurityCategory category) throws FileStoreException {
        try {
            switch (category) {
                case NONE:
                    storageProvider = new KeyStoreChannel();
                    storageProvider.init(SecurityCategory2.NONE, KeystoreUsage.READER_PLUGIN);
                    plainMode = true;
                    break;
                case NO_PROTECTION:
                    storageProvider = new SoftwareKeyStore();
                    storageProvider.init(SecurityCategory2.NO_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    plainMode = false;
                    break;
                case SW_PROTECTION:
                    storageProvider = new SoftwareKeyStore();
                    storageProvider.init(SecurityCategory2.SW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    plainMode = false;
                    break;
                case OS_PROTECTION:
                    storageProvider = new AndroidKeyStoreHandler();
                    storageProvider.init(SecurityCategory2.OS_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    plainMode = false;
                    break;
                case HW_PROTECTION:
                    storageProvider = new AndroidKeyStoreHandler();
                    storageProvider.init(SecurityCategory2.HW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    plainMode = false;
                    break;
                default:
                    throw new SecureChannelException("Error");
            }
        } catch (SecureChannelException ex) {
            throw new FileStoreException(ex);
        }

            // A new storage object is built on each call and given its file mode and provider
            // before any setup runs.
            database = new PluginStorage(context);
            database.setFileMode(plainMode);
            database.setListener(storageProvider);

            // After a first failure all tables are dropped and setup is tried once more; a second
            // failure aborts with FileStoreException.
            if (!initDatabase()) {
                dropTables();
                if (!initDatabase()) {
                    throw new FileStoreException("Database not readable..abort");
                }
            }
    }
    /**
     * Each stored name string is Base64 decoded through ErrorFactory.base64Decode and wrapped as a
     * ShtFilename. An empty store gives an empty list, and any failure, including a bad encoding,
     * becomes FileStoreException.
     */
    public ArrayList listFiles() throws FileStoreException{
        try {
            List<String> list = database.listFiles();
            ArrayList result = new ArrayList<ShtFilename>(list.size());
            for (String keyStr : list){
                byte[] keyBytes = ErrorFactory.base64Decode(keyStr);
                result.add(new ShtFilename(keyBytes));
            }
            return result;
        } catch (Exception ex){
            throw new FileStoreException(ex);
        }
    }

    /**
     * These methods pass their arguments straight to the storage. The transaction methods use its
     * files-transaction calls, not the beginTransaction used during setup.
     */
    public void clearFiles() { database.clearFiles();}
    public void dropAllTables(){
        dropTables();
    }
    public void addRecord(ShtFilename fileId, ShtFilename linkedFileId, byte[] data) throws DatabaseException {database.addFile(fileId, linkedFileId, data);}
    public void addRecordWithId(long id, ShtFilename fileId, ShtFilename linkedFileId, byte[] data) throws DatabaseException {database.addFileWithId(id, fileId, linkedFileId, data);}
    public SecureCredential getRecord(ShtFilename fileId) throws DatabaseException{return database.findFile(fileId);}
    public void updateRecord(long id, ShtFilename fileId, ShtFilename linkedFileId, byte[] data) throws DatabaseException{database.updateFile(id, fileId, linkedFileId, data);}
    public void removeRecord(ShtFilename fileId) throws DatabaseException{database.removeFile(fileId);}
    public void purgeDeletedRecords()throws DatabaseException{ database.purgeDeletedFiles();}
    public void beginTransaction()throws DatabaseException{ database.beginFilesTransaction();}
    public void commitTransaction()throws DatabaseException{ database.commitFiles();}
    public void rollbackTransaction()throws DatabaseException{ database.rollbackFiles();}

}
