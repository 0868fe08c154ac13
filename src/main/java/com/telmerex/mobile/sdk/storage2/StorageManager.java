package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.channel.CardSession;
import com.telmerex.mobile.sdk.channel.SdkException2;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.json.MessageRouting;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;
import com.telmerex.mobile.sdk.serialization.Serializer;
import com.telmerex.mobile.sdk.storage3.DatabaseHelper;
import com.telmerex.mobile.sdk.storage3.RecordStore;
import com.telmerex.mobile.sdk.storage3.SqliteFileStore;
import com.telmerex.mobile.sdk.storage3.SqliteRecordStore;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facade over two key stores and two pairs of record stores. setSecureMode picks which pair and
 * which key store are in use, and every public call goes through that choice. init() must run
 * before any other method, because keys and the stores stay null until then. Any signed access
 * while encryptionEnabled is true also needs setListener first.
 */
public class StorageManager {

    /**
     * plainLock is handed to both stores built over sdkDatabase, and secureLock to both stores
     * over messageDatabase. Config and message operations therefore do not share a lock object.
     */
    private Object plainLock;
    private Object secureLock;

    private Context context;
    private DatabaseHelper sdkDatabase;
    private DatabaseHelper messageDatabase;

    private RecordStore plainStore;
    private RecordStore plainMessageStore;
    private RecordStore encryptedStore;
    private RecordStore encryptedMessageStore;

    private RecordStore activeStore;
    private RecordStore activeMessageStore;

    private CertStore keys;
    private CertStore plainKeys;
    private CertStore secureKeys;

    /**
     * Null until setListener. writeRecord and readRecord dereference it only while
     * encryptionEnabled is true.
     */
    private CardSession listener;

    /**
     * Also decides between deleteRecord and setRecordTimestamp in updateFile.
     */
    private boolean secureMode;

    /**
     * If set to true, records pass through the key store and the listener when written and read.
     */
    private boolean encryptionEnabled = true;

    /**
     * Constructor
     *
     * @param c application context
     */
    public StorageManager(Context c) {
        context = c;

        plainLock = new Object();
        secureLock = new Object();
    }

    /**
     * Open mandatory databases
     *
     * @throws StorageException Whenever the storage service fails
     */
    private void openDatabases() throws StorageException {
        // Names come from whichever key store is in keys at call time; init calls this with
        // plainKeys. Both config stores share sdkDatabase for writing, and both message stores
        // share messageDatabase for reading. A failure midway leaves the helpers already assigned
        // in place.
        try {
            // mandatory: SDK_DATABASE;
            String name = this.keys.getDbToken(CertStore.DbType.DB_SDK);
            sdkDatabase = DatabaseHelper.getPrimaryInstance(context, name, 1);

            // mandatory: LC_MESSAGE_DATABASE;
            name = this.keys.getDbToken(CertStore.DbType.DB_LC_MESSAGES);
            messageDatabase = DatabaseHelper.getSecondaryInstance(context, name, 1);

            this.plainStore.useWritableHelper(sdkDatabase);
            this.encryptedStore.useWritableHelper(sdkDatabase);

            this.plainMessageStore.useReadableHelper(messageDatabase);
            this.encryptedMessageStore.useReadableHelper(messageDatabase);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    // store information to file
    private void putFileEntry(CertStore.Table table, ExchangeRecord entry, boolean sign) throws StorageException {
        try {
            String tableName = keys.getTableName(table);
            int certId = keys.getTableId(table);

            // Signing happens before saveFile, so a signing failure leaves the table unchanged.
            if (sign) {
                // sign the inner record
                writeRecord(entry, certId);
            }

            activeStore.storeExchangeRecord(tableName, entry);
        } catch (com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);

            throw new StorageException(err);
        }
    }

    // store information in table
    private void putEntry(CertStore.Table table, LongRecord entry, boolean sign, int certId) throws StorageException {
        try {
            String tableName = keys.getTableName(table);

            if (sign) {
                writeRecord(entry, certId);
            }

            activeStore.storeSecureData(tableName, entry);
        } catch ( com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);

            throw new StorageException(err);
        }
    }

    // store information in table
    private void putEntryDefault(CertStore.Table table, LongRecord entry, boolean sign) throws StorageException {
        // The default cert id is the table's own id. Fields using getCertStatus or getCertVersion
        // must call putEntry directly.
        int certId = keys.getTableId(table);

        putEntry(table, entry, sign, certId);
    }

    // read information from table
    private byte[] getEntryBytes(CertStore.Table table, DataField field, boolean sign, int certId) throws StorageException {
        // The lookup depends on the mode. Secure mode finds the row by the subject id from keys;
        // plain mode finds it by the index from keys.getCertSize. A value written in one mode is
        // therefore not found in the other. The null from a missing row is not checked:
        // dereferencing it ends in an exception, so an absent row surfaces as a StorageException,
        // not a null return.
        try {
            LongRecord entry = findEntry(table, field);

            // return the secret, verified first if a signature is required
            byte[] result = null;
            // sign must match how the record was written. A record saved without writeRecord and
            // read back through readRecord takes the listener path on read only.
            if (sign) {
                result = readRecord(entry, certId);
            } else {
                result = entry.getSecret();
            }

            return result;
        } catch ( com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);

            throw new StorageException(err);
        }
    }

    // read information from table
    private byte[] getEntryBytesDefault(CertStore.Table table, DataField field, boolean sign) throws StorageException {
        int certId = keys.getTableId(table);

        byte[] result = getEntryBytes(table, field, sign, certId);
        return result;
    }

    // find a row, or null if there is none
    private LongRecord findEntry(CertStore.Table table, DataField field) throws Exception {
        String tableName = keys.getTableName(table);

        // get record either by id / label or by rowid (store as index)
        LongRecord entry = null;
        if (this.secureMode) {
            String certSubject = keys.getCertSubject(field);

            entry = activeStore.getRecordById(tableName, certSubject);
        } else {
            int index = keys.getCertSize(field);

            entry = activeStore.getRecordByIndex(tableName, index);
        }
        return entry;
    }

    // sign and write record
    private void writeRecord(SecureData data, int certId) throws StorageException {
        // When encryptionEnabled is false this does nothing, and callers save the record exactly
        // as built. When it is true, the key store handles the record before the listener gets it.
        // Every failure becomes GENERAL_ERROR with the cause attached, so the caller's save step
        // is never reached.
        try {
            if (encryptionEnabled) {
                // sign and persist data
                keys.save(data);

                // set the correct certId for the secure element
                listener.writeFile(certId, data);
            }
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");

            throw new StorageException(err, ex);
        }
    }

    // read and verify record
    private byte[] readRecord(SecureData data, int certId) throws StorageException {
        // When encryption is off, the secret comes straight from the record and the listener is
        // never called. When it is on, the order is the reverse of writeRecord: listener first,
        // then the key store. Store and SDK failures map to INVALID_STORAGE_DATA. Anything else,
        // including a null record or a missing listener, maps to GENERAL_ERROR.
        try {
            if (!encryptionEnabled) {
                return data.getSecret();
            }
            else{
                // set the correct certId for the secure element
                listener.readFile(certId, data);

                // verify signature and return data
                keys.remove(data);

                byte[] result = data.getSecret();
                return result;
            }
        } catch ( StorageException | SdkException2 ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);

            throw new StorageException(err);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");

            throw new StorageException(err, ex);
        }
    }

    /**
     * Default init routine, to setup all internal data structures
     *
     * @throws Exception Whenever the storage service fails
     */
    public void init() throws StorageException {
        // The order matters. The key stores and the stores must all exist before openDatabases,
        // which takes database names from keys and attaches every store. init leaves the plain
        // stores and plainKeys active but does not reset secureMode, so call setSecureMode after
        // init.
        try {
            // initialize data holding keys
            plainKeys = new EncryptedStorageV2();
            secureKeys = new StorageKeyMap();

            // start with open keys
            keys = plainKeys;

            // initialize record stores
            plainStore = new SqliteFileStore(plainLock);
            plainMessageStore = new SqliteFileStore(secureLock);
            encryptedStore = new SqliteRecordStore(plainLock);
            encryptedMessageStore = new SqliteRecordStore(secureLock);

            // start with open store
            activeStore = plainStore;
            activeMessageStore = plainMessageStore;

            // mandatory: open all databases
            openDatabases();
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Check, whether the KWP / OSS has update the required table/s
     *
     * @return true if table has data
     * @throws StorageException Whenever the storage service fails
     */
    public boolean hasSdkConfig() throws StorageException {
        try {
            // The name always resolves through secureKeys, whatever the current mode, while the
            // table check goes to the active store.
            final String tableName = this.secureKeys.getTableName(CertStore.Table.TABLE_SDK_CONFIG);
            final boolean hasTable = this.activeStore.hasTable(tableName);

            return hasTable;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the security mode to plain or encrypted
     *
     * @param secure Changes the operational mode of the service
     */
    public void setSecureMode(boolean secure) {
        // Stores and key store are switched together, so table names always resolve through the
        // key store matching the stores. keys.prepare runs only in setListener, on the key store
        // active at that moment; switching here does not call it. A transaction already open on
        // the previous store stays there.
        this.secureMode = secure;

        if (this.secureMode) {
            activeStore = encryptedStore;
            activeMessageStore = this.encryptedMessageStore;

            keys = secureKeys;
        } else {
            // fall back to permanently open security mode
            activeStore = plainStore;
            activeMessageStore = this.plainMessageStore;

            keys = plainKeys;
        }
    }

    /**
     *  Set the listener for KWP / OSS svc callbacks
     *
     * @param listener CardSession instance
     */
    public void setListener(CardSession listener) {
        // prepare receives the stores active now, so the key store is bound to the current mode.
        this.listener = listener;

        // pass the listener and open databases to the key store
        keys.initialize(listener, this.activeStore, this.activeMessageStore);
    }

    /**
     * Start a database transaction
     *
     * @throws Exception Whenever the service fails
     */
    public void beginTransaction() throws StorageException {
        try {
            // Only the config store takes part. Message writes in storeMessage run their own
            // transaction on the message store, so commit and rollback here do not cover them.
            activeStore.beginTransaction();
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Revert changes done by a transaction
     *
     * @throws Exception Whenever the storage service fails
     */
    public void rollback() throws StorageException {
        // Ending without commitTransaction is what discards the changes.
        try {
            // cancel the active transaction
            activeStore.endTransaction();
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Commit changes done by a transaction
     *
     * @throws Exception Whenever the storage service fails
     */
    public void commit() throws StorageException {
        try {
            // finally commit the transaction, if everything was successful
            activeStore.commitTransaction();
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Check, whether the KWP / OSS has update the required table/s
     *
     * @param table Table definition
     * @return true if table has data
     * @throws Exception Whenever the storage service fails
     */
    public boolean hasTableData(CertStore.Table table) throws StorageException {
        try {
            String tableName = keys.getTableName(table);

            boolean result = false;
            // The message table lives in the message database, so checking it in activeStore would
            // look in the wrong database.
            if (table == CertStore.Table.TABLE_LC_MESSAGES) {
                result = this.activeMessageStore.hasTable(tableName);
            } else {
                result = activeStore.hasTable(tableName);
            }

            return (result);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Create an empty table if it does not exist
     *
     * @param table Table definition
     * @throws Exception Whenever the storage service fails
     */
    public void createTable(CertStore.Table table) throws StorageException {
        try {
            String tableName = keys.getTableName(table);
            // Always targets the config store. For the message table use createMessageTable, which
            // goes to the message database.
            activeStore.createTable(tableName);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Create the messages table in the message store
     *
     * @param table Table definition
     * @throws Exception Whenever the storage service fails
     */
    public void createMessageTable(CertStore.Table table) throws StorageException {
        try {
            String tableName = keys.getTableName(table);
            this.activeMessageStore.createTable(tableName);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Enable auto-vacuum on the active message store
     *
     * @throws Exception Whenever the storage service fails
     */
    public void enableMessageAutoVacuum() throws StorageException {
        try {
            this.activeMessageStore.enableAutoVacuum();
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Create an index on a table in the message store
     *
     * @param table Table definition
     * @param indexSuffix Suffix of the index name
     * @param columns Indexed column or columns
     * @throws Exception Whenever the service fails
     */
    public void createMessageIndex(CertStore.Table table, String indexSuffix, String columns) throws StorageException {
        try {
            String tableName = keys.getTableName(table);

            // Always writes to the message store, whatever table is passed.
            this.activeMessageStore.createIndex(tableName, indexSuffix, columns);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Garbage collecting user information of whole tables
     */
    public void clearUserData() {
        // Each drop has its own try, so one failing table does not stop the others, and the method
        // never throws. Config, BLE, device info and certificate tables are kept; clearAllTables
        // drops those too. Only the active mode's tables are touched.
        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_FILES);
            activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_REGISTRATION);
            activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);
            this.activeMessageStore.dropTable(tableName);
        } catch (Exception ex) {}
    }

    /**
     * Garbage collecting host information of whole tables
     */
    public void clearAllTables() {
        // Same pattern as clearUserData. The other mode's stores keep their tables.
        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_SDK_CONFIG);
            this.activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_REGISTRATION);
            this.activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_FILES);
            this.activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_BLE_CONFIG);
            this.activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_DEVICE_INFO);
            this.activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_CERT_DATA);
            this.activeStore.dropTable(tableName);
        } catch (Exception ex) {}

        try {
            String tableName = this.keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);
            this.activeMessageStore.dropTable(tableName);
        } catch (Exception ex) {}
    }

    /**
     * Key name of the certificate, which shall be used to sign the respective data field
     *
     * @param dataField index value
     * @return alias name of the provided certificate
     * @throws StorageException Whenever the storage service fails
     */
    public String getKeyName(DataField dataField) throws StorageException {
        try {
            String keyName = keys.getCertificate(dataField);

            return (keyName);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Fingerprint of the certificate, which shall be used to sign the respective data field
     *
     * @param dataField index value
     * @return fingerprint of the provided certificate
     * @throws StorageException Whenever the storage service fails
     */
    public String getKeyAlias(DataField dataField) throws StorageException {
        try {
            String keyAlias = keys.getCertFingerprint(dataField);

            return (keyAlias);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Store a value into the name-value map
     *
     * @param dataField index value
     * @param value Relevant information
     * @throws Exception Whenever the service fails
     */
    public void putField(DataField dataField, byte[] value) throws StorageException {
        try {
            // sign is false here even when encryptionEnabled is true, so the record never reaches
            // the key store save or the listener. getField reads it back the same way.
            LongRecord data = keys.sign(dataField, value);

            putEntryDefault(CertStore.Table.TABLE_SDK_CONFIG, data, false);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     *  Read relevant information from the name-value map
     *
     * @param dataField index value
     * @return Raw data
     */
    public byte[] getField(DataField dataField) throws StorageException {
        byte[] result = getEntryBytesDefault(CertStore.Table.TABLE_SDK_CONFIG, dataField, false);

        return result;
    }

    /**
     * Store an integer value into the name-value map
     *
     * @param dataField index value
     * @param value     Relevant information
     * @throws Exception Whenever the service fails
     */
    public void setIntField(DataField dataField, int value) throws StorageException {
        try {
            byte[] bytes = Serializer.serializeInt(value);

            LongRecord data = keys.sign(dataField, bytes);

            putEntryDefault(CertStore.Table.TABLE_SDK_CONFIG, data, false);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Store a blob value into the name-value map
     *
     * @param dataField index value
     * @param value     Relevant information
     * @throws Exception Whenever the service fails
     */
    public void setRawField(DataField dataField, byte[] value) throws StorageException {
        try {
            LongRecord data = keys.sign(dataField, value);

            putEntryDefault(CertStore.Table.TABLE_SDK_CONFIG, data, false);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Read relevant byte information from the name-value map
     *
     * @param dataField index value
     * @return Raw data
     */
    public byte[] getRawField(DataField dataField) throws StorageException {
        try {
            byte[] result = getEntryBytesDefault(CertStore.Table.TABLE_SDK_CONFIG, dataField, false);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set a string into the SDK configuration.
     * The record is protected by the integrity and certificate status of the mobile device
     *
     * @param dataField index value
     * @param value String value
     */
    public void setStringField(DataField dataField, String value) throws StorageException {
        try {
            // The cert id comes from getCertStatus, and getStringField uses the same call. The id
            // given to the listener on read must equal the one used on write, so change both
            // together.
            int certId = keys.getCertStatus(dataField);

            byte[] bytes = Serializer.serializeString(value);

            LongRecord data = keys.sign(dataField, bytes);

            putEntry(CertStore.Table.TABLE_SDK_CONFIG, data, encryptionEnabled, certId);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Retrieve a string from the SDK configuration.
     * The record is protected by the integrity and certificate status of the mobile device
     *
     * @param dataField index value
     * @return String value
     */
    public String getStringField(DataField dataField) throws StorageException {
        try {
            int certId = keys.getCertStatus(dataField);

            byte[] bytes = getEntryBytes(CertStore.Table.TABLE_SDK_CONFIG, dataField, encryptionEnabled, certId);

            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     *  Store an integer into the SDK configuration.
     *  The record is protected by the integrity and certificate version of the mobile device
     *
     * @param dataField index value
     * @param value Relevant information
     * @throws Exception Whenever the service fails
     */
    public void putIntField(DataField dataField, int value) throws StorageException {
        try {
            // This pair uses getCertVersion, not the getCertStatus used by the string pair.
            // setIntField writes the same table without writeRecord, while getIntField reads
            // through readRecord when encryption is on, so pair getIntField with this method.
            int certId = keys.getCertVersion(dataField);

            byte[] bytes = Serializer.serializeInt(value);

            LongRecord data = keys.sign(dataField, bytes);

            putEntry(CertStore.Table.TABLE_SDK_CONFIG, data, encryptionEnabled, certId);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     *  Retrieve an integer from the SDK configuration.
     *  The record is protected by the integrity and certificate version of the mobile device
     *
     * @param dataField index value
     * @return Integer value
     * @throws Exception Whenever the service fails
     */
    public int getIntField(DataField dataField) throws StorageException {
        try {
            int certId = keys.getCertVersion(dataField);

            byte[] bytes = getEntryBytes(CertStore.Table.TABLE_SDK_CONFIG, dataField, encryptionEnabled, certId);

            int value = Serializer.deserializeInt(bytes);

            return value;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Store a string into the certificate table / row
     *
     * @param dataField database value
     * @throws Exception Whenever the service fails
     */
    public void putStringField(DataField dataField, String value) throws StorageException {
        try {
            byte[] bytes = Serializer.serializeString(value);

            LongRecord data = keys.sign(dataField, bytes);

            putEntryDefault(CertStore.Table.TABLE_CERT_DATA, data, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Read a certificate from the certificate table / row
     * @param dataField database value
     * @return String containing a certificate
     */
    public String getCertificate(DataField dataField) throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_CERT_DATA, dataField, encryptionEnabled);

            String factSchemeCert = Serializer.deserializeString(bytes);

            return (factSchemeCert);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Determine, whether the mobile device is registered with the backend.
     *
     * @return Returns true if the device is registered / false otherwise
     */
    public boolean isRegistered() throws StorageException {
        try {
            // An absent registration row is not mapped to false here; it ends in StorageException,
            // so callers needing a default must catch it.
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_REGISTRATION, DataField.kIsRegistered, encryptionEnabled);

            // At initial setup: false
            // After any successful registration: true
            boolean result = Serializer.deserializeBoolean(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the registration status of the mobile device
     *
     * @param isRegistered If set to true, the device is registered with OSS
     */
    public void setRegistered(boolean isRegistered) throws StorageException {
        try {
            // At initial setup: false
            // After any successful registration: true
            byte[] bytes = Serializer.serializeBoolean(isRegistered);

            LongRecord record = keys.sign(DataField.kIsRegistered, bytes);

            putEntryDefault(CertStore.Table.TABLE_REGISTRATION, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the mobile instance id, once OSS has assigned an ID for this device
     *
     * @return OSS instance id
     */
    public String getMobileInstanceId() throws StorageException {
        try {
            // The mobile instance id is provided by OSS
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_REGISTRATION, DataField.kMobileInstanceId, encryptionEnabled);

            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the mobile instance id for this device
     *
     * @param instanceId Mobile instance id, as provided by OSS
     */
    public void setMobileInstanceId(String instanceId) throws StorageException {
        try {
            byte[] bytes = Serializer.serializeString(instanceId);

            LongRecord record = keys.sign(DataField.kMobileInstanceId, bytes);

            putEntryDefault(CertStore.Table.TABLE_REGISTRATION, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get instance id of the application
     *
     * @return OSS application id
     */
    public long getMobileAppId() throws StorageException {
        try {
            // The mobile app id is provided by OSS
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_REGISTRATION, DataField.kMobileAppId, encryptionEnabled);

            long result = Serializer.deserializeLong(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the app instance id for this device
     *
     * @param appId Mobile app id, as provided by OSS
     */
    public void setMobileAppId(long appId) throws StorageException {
        try {
            byte[] bytes = Serializer.serializeLong(appId);

            LongRecord record = keys.sign(DataField.kMobileAppId, bytes);

            putEntryDefault(CertStore.Table.TABLE_REGISTRATION, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the device id of this instance
     *
     * @return the string-encoded device id
     */
    public String getDeviceId() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_REGISTRATION, DataField.kDeviceId, encryptionEnabled);

            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the device id for this instance
     *
     * @param deviceId device id to store
     */
    public void setDeviceId(String deviceId) throws StorageException {
        try {
            byte[] bytes = Serializer.serializeString(deviceId);

            LongRecord record = keys.sign(DataField.kDeviceId, bytes);

            putEntryDefault(CertStore.Table.TABLE_REGISTRATION, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the phone's manufacturer
     *
     * @return the string-encoded phone vendor
     */
    public String getPhoneVendor() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kPhoneVendor, encryptionEnabled);

            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the phone's manufacturer
     *
     * @param phoneVendor the phone vendor as supplied by the host
     */
    @SneakyThrows
    public void setPhoneVendor(String phoneVendor) {
        // Lombok's @SneakyThrows lets the StorageException below escape even though the signature
        // declares none. Callers still receive it at runtime, but the compiler does not make them
        // catch it. The same holds for every @SneakyThrows method here.
        try {
            byte[] bytes = Serializer.serializeString(phoneVendor);

            LongRecord record = keys.sign(DataField.kPhoneVendor, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the phone's model identifier
     *
     * @return the string-encoded phone model identifier
     */
    public String getPhoneModel() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kPhoneModel, encryptionEnabled);

            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the phone's model identifier
     *
     * @param phoneModel the phone's model / device name
     */
    @SneakyThrows
    public void setPhoneModel(String phoneModel) {
        try {
            byte[] bytes = Serializer.serializeString(phoneModel);

            LongRecord record = keys.sign(DataField.kPhoneModel, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the OS version running the device
     *
     * @return the string-encoded operating system version
     */
    public String getOsVersion() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kOsVersion, encryptionEnabled);

            // the operating system version
            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the OS version running the device
     *
     * @param osVersion the phone's operating system and version
     */
    @SneakyThrows
    public void setOsVersion(String osVersion) {
        try {
            byte[] bytes = Serializer.serializeString(osVersion);

            LongRecord record = keys.sign(DataField.kOsVersion, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the running version of this mobile sdk
     *
     * @return the string-encoded version
     */
    public String getSdkVersion() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kSdkVersion, encryptionEnabled);

            // the version of this mobile sdk
            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the version of the running sdk
     *
     * @param sdkVersion the SDK version number as specified by the host application
     */
    @SneakyThrows
    public void setSdkVersion(String sdkVersion) {
        try {
            byte[] bytes = Serializer.serializeString(sdkVersion);

            LongRecord record = keys.sign(DataField.kSdkVersion, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get the type of push message processing
     *
     * @return an enum value indicating the type of push messages to expect
     */
    public PushType2 getPushType() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kPushType, encryptionEnabled);

            int pushCode = Serializer.deserializeInt(bytes);
            // The enum is stored as its int code, so the round trip relies on getCode and fromCode
            // agreeing. The same holds for OsType and SecurityCategory2.
            PushType2 result = PushType2.fromCode(pushCode);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the type of push messages, which this device shall process
     *
     * @param pushType the push type as specified by the host application
     */
    @SneakyThrows
    public void setPushType(PushType2 pushType) {
        try {
            byte[] bytes = Serializer.serializeInt(pushType.getCode());

            LongRecord record = keys.sign(DataField.kPushType, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Retrieves push token of this instance
     *
     * @return String containing the token, empty if no record data is present
     * @throws Exception whenever fetching the token from magmodule fails
     */
    public String getPushToken() throws StorageException {
        try {
            // a token that was never stored has no row
            if (findEntry(CertStore.Table.TABLE_DEVICE_INFO, DataField.kPushToken) == null) {
                return "";
            }

            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kPushToken, encryptionEnabled);

            // make sure we handle non-existing entries
            if (bytes == null) {
                return "";
            }

            String result = Serializer.deserializeString(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Write push token of this to the respective table
     *
     * @param pushToken The current push token of this instance
     * @throws Exception whenever storage trips
     */
    @SneakyThrows
    public void setPushToken(String pushToken) {
        // Null becomes an empty string before serializing, so a cleared token reads back as "".
        if (pushToken == null) {
            pushToken = "";
        }

        try {
            byte[] bytes = Serializer.serializeString(pushToken);

            LongRecord record = keys.sign(DataField.kPushToken, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Read Rf interfaces of this device from the table
     *
     * @return object containing all Rf-Interfaces
     */
    public RfInterfaces getCapabilities() throws StorageException {
        try {
            // setCapabilities stores only the BLE and HCE hardware flags. Every value in the
            // returned object is derived from those two.
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kBleSupported, encryptionEnabled);

            boolean hardwareBle = Serializer.deserializeBoolean(bytes);

            bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kHceSupported, encryptionEnabled);

            boolean hardwareHce = Serializer.deserializeBoolean(bytes);

            RfInterfaces result = new RfInterfaces(hardwareBle, hardwareBle, hardwareBle, hardwareHce);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Write the available Rf interfaces of this device
     *
     * @param rfCapabilities object containing all Rf-Interfaces
     */
    @SneakyThrows
    public void setCapabilities(RfInterfaces rfCapabilities) {
        // The two writes are not in one transaction. If the HCE write fails, the BLE flag is
        // already saved. A null argument ends as INVALID_STORAGE_DATA.
        try {
            boolean hardwareBle = rfCapabilities.isBleHardware();
            boolean hardwareHce = rfCapabilities.isHceHardware();

            byte[] bytes = Serializer.serializeBoolean(hardwareBle);

            LongRecord record = keys.sign(DataField.kBleSupported, bytes);

            CertStore.Table table = CertStore.Table.TABLE_DEVICE_INFO;
            putEntryDefault(table, record, encryptionEnabled);

            bytes = Serializer.serializeBoolean(hardwareHce);

            record = keys.sign(DataField.kHceSupported, bytes);

            putEntryDefault(table, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Retrieve the operating system type
     *
     * @return OS type
     */
    public OsType getOsType() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kOsType, encryptionEnabled);

            int osCode = Serializer.deserializeInt(bytes);
            OsType result = OsType.fromCode(osCode);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the respective operating system type
     *
     * @param osType type of the operating system
     */
    @SneakyThrows
    public void setOsType(OsType osType) {
        try {
            byte[] bytes = Serializer.serializeInt(osType.getCode());

            LongRecord record = keys.sign(DataField.kOsType, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Retrieve the security category of this device
     *
     * @return currently active security category
     */
    public SecurityCategory2 getSecurityCategory() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_DEVICE_INFO, DataField.kDeviceInfoSecurityCategory, encryptionEnabled);

            int categoryNumber = Serializer.deserializeInt(bytes);
            SecurityCategory2 result = SecurityCategory2.fromValue(categoryNumber);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Set the security category of this device
     *
     * @param securityId security category of the device
     */
    @SneakyThrows
    public void setSecurityCategory(SecurityCategory2 securityId) {
        try {
            byte[] bytes = Serializer.serializeInt(securityId.getValue());

            LongRecord record = keys.sign(DataField.kDeviceInfoSecurityCategory, bytes);

            putEntryDefault(CertStore.Table.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Get all file entries from the database
     *
     * @return list containing all readable files
     */
    @SneakyThrows
    public ArrayList getFiles() {
        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_FILES);
            ArrayList result = new ArrayList();

            // records that cannot be read are skipped
            for (ExchangeRecord fileRec : activeStore.listRecords(tableName)) {
                try {
                    // empty records throw exception
                    byte[] bytes = readRecord(fileRec, 3);

                    String fileBlob = Serializer.deserializeString(bytes);
                    JSONObject fileObj = new JSONObject(fileBlob);

                    // The counter and label come from the stored record, not from the JSON, so the
                    // model carries the identifiers used by updateFile.
                    SdkFile fileModel = SdkFile.fromJson(fileRec.getTimestamp(), fileRec.getLabel(), fileObj);
                    result.add(fileModel);
                } catch (Exception ex) {
                    // continue with next valid record
                }
            }

            return result;
        } catch ( com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Persist a SdkFile in the database
     *
     * @param fileModel instance of the file model
     * @throws Exception whenever the magmodule-access fails
     */
    public void saveFile(SdkFile fileModel) throws StorageException {
        try {
            // Wraps record creation and the save. On any failure the transaction is ended without
            // commit. An error while ending it is ignored so that the original cause is the one
            // reported.
            this.activeStore.beginTransaction();

            ExchangeRecord file = keys.toRecord(fileModel);

            putFileEntry(CertStore.Table.TABLE_FILES, file, this.encryptionEnabled);

            this.activeStore.commitTransaction();
        } catch (Exception ex) {
            try {
                this.activeStore.endTransaction();
            } catch (com.telmerex.mobile.sdk.storage3.StorageException ex2) {
                // do not handle
            }

            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Mark an existing file as updated.
     *
     * Signed records are identified by label, unsigned records by rowId
     *
     * @param fileModel instance of the file model
     * @throws Exception whenever the magmodule-access fails
     */
    public void updateFile(SdkFile fileModel) throws StorageException {
        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_FILES);

            // The modes act differently. Secure mode calls deleteRecord with the label, and plain
            // mode updates the timestamp by storage id, so the model must carry the identifier for
            // the current mode.
            if (this.secureMode) {
                this.activeStore.deleteRecord(tableName, fileModel.getLabel());
            } else {
                this.activeStore.setRecordTimestamp(tableName, fileModel.getStorageId());
            }
        } catch ( com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Write metadata version to the registration table
     *
     * @param version Booking metadata version
     * @throws Exception Whenever storage trips
     */
    public void setMetadataVersion(long version) throws StorageException {
        try {
            byte[] bytes = Serializer.serializeLong(version);

            LongRecord record = keys.sign(DataField.kMetadataVersion, bytes);

            putEntryDefault(CertStore.Table.TABLE_REGISTRATION, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Read metadata version from the registration table
     *
     * @return currently active version of the booking meta data
     * @throws Exception Whenever storage trips
     */
    public long getMetadataVersion() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_REGISTRATION, DataField.kMetadataVersion, encryptionEnabled);

            long result = Serializer.deserializeLong(bytes);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Save a message to the TELMEREX Connect message table.
     *
     * @param lcMessage message to be stored
     * @throws Exception whenever magmodule storage fails
     */
    public void storeMessage(LcMessage lcMessage) throws StorageException {
        try {
            String tableName = keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);
            this.activeMessageStore.beginTransaction();

            // sign the message
            PairRecord signedMsg = keys.toCommand(lcMessage);
            // The cert id 7 must stay equal to the one getMessages passes to readRecord.
            // writeRecord runs before insertPairRecord, so a signing failure leaves nothing written
            // and the transaction is ended in the catch.
            writeRecord(signedMsg, 7);
            this.activeMessageStore.insertPairRecord(tableName, signedMsg);

            this.activeMessageStore.commitTransaction();
        } catch (Exception ex) {
            try {
                // end the transaction
                this.activeMessageStore.endTransaction();
            } catch (com.telmerex.mobile.sdk.storage3.StorageException ex2) {
                // do not handle
            }

            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Prune messages from the database
     *
     * @param targetAmount Reduce the amount of message by the provided value
     * @return number of messages pruned
     * @throws Exception whenever changing the database fails
     */
    public int pruneMessages(int targetAmount) throws StorageException {
        // targetAmount is compared against the running sum of the values from listFlags, not
        // against a count of messages. The result is how many entries from the front of that list
        // fit into it.
        try {
            String tableName = this.keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);

            // get the amount of used database space
            List<Integer> list = this.activeMessageStore.listFlags(tableName);
            // size is a long, and recordSize + size is evaluated as a long, so summing many int
            // sizes cannot overflow the comparison.
            long size = 0;
            int pruneAmount = 0;

            // delete oldest records until the provided target size is reached
            for (int recordSize : list) {
                if ((recordSize + size) <= targetAmount) {
                    pruneAmount += 1;
                    size += recordSize;
                } else {
                    break;
                }
            }

            // Nothing is marked and 0 is returned in three cases: the list is empty, targetAmount
            // is zero or negative with positive sizes, or the first entry alone exceeds it.
            // Otherwise the returned count comes from markOldest, not from pruneAmount.
            if (pruneAmount > 0) {
                return this.activeMessageStore.markOldest(tableName, pruneAmount);
            }
        } catch ( com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }

        return 0;
    }

    /**
     * Query all pending messages from the messages table
     *
     * @return JSON array holding all pending messages
     * @throws StorageException whenever reading from the database tables fails
     */
    @SneakyThrows
    public JSONArray getMessages() {
        try {
            JSONArray msgArray = new JSONArray();
            String tableName = keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);

            for (PairRecord message : this.activeMessageStore.listMarked(tableName)) {
                try {
                    // Uses the same fixed cert id 7 as storeMessage. Entries that fail here, or
                    // whose bytes are not valid JSON, are dropped silently, so the array can hold
                    // fewer entries than listMarked returned.
                    byte[] bytes = readRecord(message, 7);

                    // The charset is given explicitly, so decoding does not depend on the platform
                    // default.
                    JSONObject msgJson = new JSONObject(new String(bytes, "UTF-8"));
                    JSONObject routingJson = MessageRouting.toRoutingJson(msgJson);

                    msgArray.put(routingJson);
                } catch (Exception ex) {
                    // cannot verify signature of message, skip this entry
                }
            }

            return msgArray;
        } catch (com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Remove all marked messages
     *
     * @return the actually removed number of messages
     * @throws StorageException whenever removing messages from the database fails
     */
    public int getMessageCount() throws StorageException {
        try {
            String tableName = this.keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);

            // Not read-only: it removes the marked rows and returns the count reported by
            // removeMarked.
            return this.activeMessageStore.removeMarked(tableName);
        } catch (com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Determine the absolute amount of messages in the database
     *
     * @return probably remaining amount of messages
     * @throws StorageException whenever querying the database fails
     */
    public int getMessageTotal() throws StorageException {
        try {
            String tableName = this.keys.getTableName(CertStore.Table.TABLE_LC_MESSAGES);
            // Counts every row in the message table, marked or not.
            int count = this.activeMessageStore.countRecords(tableName);
            return count;
        } catch (com.telmerex.mobile.sdk.storage3.StorageException ex) {
            throw new StorageException(ex.getError());
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Writes a byte array to the magmodule
     *
     * @param field    index of the data field
     * @param dataBlob data blob to put into the magmodule table
     * @throws StorageException whenever storing the data to the database fails
     */
    public void setFieldBytes(DataField field, byte[] dataBlob) throws StorageException {
        try {
            LongRecord data = keys.sign(field, dataBlob);

            // Unsigned, like putField. getFieldBytes reads it without readRecord as well.
            putEntryDefault(CertStore.Table.TABLE_SDK_CONFIG, data, false);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Reads a byte array from the magmodule
     *
     * @param field index of the data field
     * @return data blob / if empty, then null
     * @throws StorageException whenever reading data from the database fails
     */
    public byte[] getFieldBytes(DataField field) throws StorageException {
        try {
            byte[] dataBlob = getEntryBytesDefault(CertStore.Table.TABLE_SDK_CONFIG, field, false);

            // Null only when a row exists whose secret is null; a missing row throws from
            // getEntryBytesDefault.
            if (dataBlob != null) {
                return dataBlob;
            }
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);

            throw new StorageException(err);
        }

        return null;
    }

    /**
     * Save the security category.
     *
     * @param category the currently active security category
     * @throws StorageException whenever storing the security category fails
     */
    public void setCurrentSecurityCategory(SecurityCategory2 category) throws StorageException {
        try {
            // This is kDeviceInfoSecurityCategory's counterpart in the config table. It is stored
            // unsigned and kept separate from the device info value written by
            // setSecurityCategory.
            byte[] sercurityCategory = Serializer.serializeInt(category.getValue());

            LongRecord currentSecurityCategory = keys.sign(DataField.kCurrentSecurityCategory, sercurityCategory);

            putEntryDefault(CertStore.Table.TABLE_SDK_CONFIG, currentSecurityCategory, false);
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }

    /**
     * Read the latest security category from the table
     *
     * @return security category as provided by the last valid access token
     * @throws StorageException whenever the respective data cannot be read
     */
    public SecurityCategory2 getCurrentSecurityCategory() throws StorageException {
        try {
            byte[] bytes = getEntryBytesDefault(CertStore.Table.TABLE_SDK_CONFIG, DataField.kCurrentSecurityCategory, false);

            int securityCategory = Serializer.deserializeInt(bytes);

            SecurityCategory2 result = SecurityCategory2.fromValue(securityCategory);

            return result;
        } catch (Exception ex) {
            SdkStatus2 err = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "error", ex);

            throw new StorageException(err);
        }
    }
}
