/*
 * Opens and prepares the SDK's storage on the device, then acts as a thin front over it.
 * initialize creates the StorageManager, chooses a security category and connects a matching
 * CardSession as the key store, which it also registers as the storage listener. It then runs
 * initDatabase, which works inside a transaction: it creates or opens the key material for each
 * table and checks a magic word per table, and if that fails it clears everything and retries
 * once. The database, keyStore and protectionLevel fields are shared by every step, so initialize
 * must run before any method that touches storage. Each remaining public method forwards a single
 * read or write to the StorageManager.
 */
package com.telmerex.mobile.sdk.serialization;

import android.content.Context;

import com.telmerex.mobile.sdk.channel.CardSession;
import com.telmerex.mobile.sdk.channel.SdkException2;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.keystore.KeyStoreSecureChannel;
import com.telmerex.mobile.sdk.keystore.SecureChannelNone;
import com.telmerex.mobile.sdk.keystore.SoftwareSecureChannel;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.storage2.CertStore;
import com.telmerex.mobile.sdk.storage2.DataField;
import com.telmerex.mobile.sdk.storage2.StorageManager;
import com.telmerex.mobile.sdk.storage2.StorageException;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Each instance holds one StorageManager and one CardSession, and both are replaced every time
 * initialize runs.
 */
public class StorageInitializer {

    /**
     * Used only to construct the StorageManager in initialize.
     */
    private final Context context;
    /**
     * Supplies DeviceInfo while default values are written, and receives notifyReset when storage
     * was cleared because the key store could not be opened.
     */
    private final Callback errorHandler;
    /**
     * Null until initialize, so every method that dereferences it throws NullPointerException if
     * called earlier.
     */
    private StorageManager database;
    /**
     * Assigned only when createKeyStore succeeds. Its isOpen and isSecured answers decide which
     * key fields storeTableKeys writes and loadTableKeys reads.
     */
    private CardSession keyStore;
    /**
     * Holds NONE from the constructor until initialize assigns the chosen category. It is written
     * to storage through setCurrentSecurityCategory.
     */
    private SecurityCategory2 protectionLevel;

    /**
     * Opens nothing; all storage and key store work waits for initialize.
     */
    public StorageInitializer(Context context, Callback errorHandler) {
        this.context = context;
        this.errorHandler = errorHandler;
        protectionLevel = SecurityCategory2.NONE;
    }

    /**
     * Returns what getCardInfo reports on a new SecureChannelNone, without calling connect on it
     * first. initialize uses this as the fallback when hasSdkConfig is false.
     */
    private SecurityCategory2 createDefaultProtectionLevel() {
        return new SecureChannelNone().getCardInfo();
    }

    /**
     * Replaces keyStore with a connected channel for the given level and makes it the storage
     * listener. An SdkException2 from creating or connecting it becomes a SerializationException
     * with GENERAL_ERROR.
     */
    private void initKeyStore(SecurityCategory2 level) throws SerializationException {
        try {
            keyStore = createKeyStore(level);
        } catch (SdkException2 exception) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to init keystore");
            throw new SerializationException(status);
        }

        // Reached only on success, so after a failure the listener and keyStore keep their
        // previous values, which are null on the first call.
        database.setListener(keyStore);
    }

    /**
     * Maps the category onto a channel class. For example, SW_PROTECTION gives
     * SoftwareSecureChannel and HW_PROTECTION gives KeyStoreSecureChannel. Any other value, such
     * as UNKNOWN, hits the default branch and throws.
     */
    private CardSession createKeyStore(SecurityCategory2 level) throws SdkException2 {
        CardSession keyStore;
        switch (level) {
            case NONE:
                keyStore = new SecureChannelNone();
                break;
            case NO_PROTECTION:
            case SW_PROTECTION:
                keyStore = new SoftwareSecureChannel();
                break;
            case OS_PROTECTION:
            case HW_PROTECTION:
                keyStore = new KeyStoreSecureChannel();
                break;
            default:
                throw new SdkException2("Unable to init keystore");
        }

        // The channel is connected with the same level that chose it, for CORE usage; a failure
        // here also surfaces as SdkException2 from this method.
        keyStore.connect(level, KeystoreUsage.CORE);
        return keyStore;
    }

    /**
     * One attempt to build or open every table inside a single transaction. It returns true only
     * after commit, and every failure path ends in a rollback and false, so a caller never sees a
     * half-written layout.
     */
    private boolean tryInitDatabase(SecurityCategory2 securityCategory) {
        try {
            database.beginTransaction();

            boolean success;
            // NONE selects the seven-table layout built by initNewDatabase; every other category
            // uses the three-table layout of initLegacyDatabase.
            if (securityCategory == SecurityCategory2.NONE) {
                success = initNewDatabase();
            } else {
                success = initLegacyDatabase();
            }

            // A false result means a magic word check failed; the rollback undoes any tables and
            // keys written in this attempt.
            if (!success) {
                database.rollback();
                return false;
            }

            // add missing values to existing database
            try {
                // A read that throws counts as absent, and UNKNOWN is stored. This field is
                // separate from the one initialize reads through readProtectionLevel.
                database.getSecurityCategory();
            } catch (Exception exception) {
                database.setSecurityCategory(SecurityCategory2.UNKNOWN);
            }

            try {
                // Same fallback for the metadata version, which is also what getMessageCounter
                // reads. A value the defaults already wrote, such as 0, is kept; only an
                // unreadable one becomes 1.
                database.getMetadataVersion();
            } catch (Exception exception) {
                database.setMetadataVersion(1);
            }

            database.commit();
            return true;
        } catch (Exception exception) {
            // An error from the rollback itself is dropped, so the caller always gets false
            // instead of the rollback exception.
            try {
                database.rollback();
            } catch (Exception even) {

            }

            return false;
        }
    }

    /**
     * Runs tryInitDatabase twice at most. After the first failure all tables are cleared, so the
     * second attempt starts from empty storage. If that attempt also fails, a
     * SerializationException with GENERAL_ERROR is thrown and the cleared data stays gone.
     */
    public void initDatabase(SecurityCategory2 securityCategory) throws SerializationException {
        if (!tryInitDatabase(securityCategory)) {
            resetDatabase();

            if (!tryInitDatabase(securityCategory)) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to init database");
                throw new SerializationException(status);
            }
        }
    }

    /**
     * Sets up the seven-table layout. Tables that are missing get keys and a magic word, all
     * tables are verified, and then version fields are upgraded. Returns false only on a magic
     * word mismatch; other errors throw.
     */
    private boolean initNewDatabase() throws SerializationException {
        // SDK-TABLE
        CertStore.Table table = CertStore.Table.TABLE_SDK_CONFIG;
        // The SDK config table is never created here, so its key fields must already be readable.
        // For NONE, initialize has already loaded this table's keys once before the transaction.
        loadTableKeys(table);

        // Registration table
        table = CertStore.Table.TABLE_REGISTRATION;
        // A new table is set up in a fixed order: storeTableKeys creates the key fields,
        // loadTableKeys passes them to the key store, and only then does initTableMagic write the
        // magic word and defaults.
        if (!database.hasTableData(table)) {
            database.createTable(table);
            storeTableKeys(table);
            loadTableKeys(table);
            initTableMagic(table);
        } else {
            loadTableKeys(table);
        }

        // File table
        table = CertStore.Table.TABLE_FILES;
        if (!database.hasTableData(table)) {
            database.createTable(table);
            storeTableKeys(table);
            loadTableKeys(table);
            initTableMagic(table);
        } else {
            loadTableKeys(table);
        }

        // BLE config table
        table = CertStore.Table.TABLE_BLE_CONFIG;
        // The BLE config, device info and certificate tables are only loaded here, never created.
        // If their key fields are unreadable, loadTableKeys throws and tryInitDatabase returns
        // false.
        loadTableKeys(table);

        // Device info table
        table = CertStore.Table.TABLE_DEVICE_INFO;
        loadTableKeys(table);

        // Certificate table
        table = CertStore.Table.TABLE_CERT_DATA;
        loadTableKeys(table);

        // LC table
        table = CertStore.Table.TABLE_LC_MESSAGES;
        if (!database.hasTableData(table)) {
            // Auto vacuum is enabled before the message table is created; initLegacyDatabase uses
            // the same order.
            database.enableMessageAutoVacuum();
            database.createMessageTable(CertStore.Table.TABLE_LC_MESSAGES);
            storeTableKeys(table);
            loadTableKeys(table);
            try {
                // Index creation failures are ignored, so the table is set up even without the
                // index.
                database.createMessageIndex(table, "index0", "val2");
            } catch (Exception exception) {
            }

            initTableMagic(CertStore.Table.TABLE_LC_MESSAGES);
        } else {
            loadTableKeys(table);
        }

        // Runs after every table has its keys loaded, because the check reads one field from each
        // of the seven tables.
        if (!verifyAllMagicWords()) {
            return false;
        }

        // version upgrades
        try {
            // An unreadable certificate data version counts as missing and is set to 1.
            database.getIntField(DataField.kCertDataVersion);
        } catch (Exception exception) {
            database.putIntField(DataField.kCertDataVersion, 1);
        }

        try {
            database.getIntField(DataField.kDeviceInfoDataVersion);
        } catch (Exception exception) {
            database.putIntField(DataField.kDeviceInfoDataVersion, 1);
        }

        DataField kDeviceInfoDataVersion = DataField.kDeviceInfoDataVersion;
        // Example: if the device info version was unreadable, it is set to 1 just above. This test
        // then matches, so the OS type is reset to UNKNOWN and the version becomes 2, all in the
        // same pass. A stored 2 skips this step.
        if (database.getIntField(kDeviceInfoDataVersion) == 1) {
            setStoredMeta(OsType.UNKNOWN);
            database.putIntField(kDeviceInfoDataVersion, 2);
        }

        return true;
    }

    /**
     * Sets up the three-table layout: SDK config, files and LC messages. Unlike initNewDatabase, a
     * new table gets storeTableKeys followed by setTableDefaults, with no loadTableKeys call in
     * between.
     */
    private boolean initLegacyDatabase() throws SerializationException {
        // SDK-TABLE
        CertStore.Table table = CertStore.Table.TABLE_SDK_CONFIG;
        // Here the SDK config table can be created, and setTableDefaults puts registration, device
        // info and certificate slot values into it as well.
        if (!database.hasTableData(table)) {
            database.createTable(table);
            storeTableKeys(table);
            setTableDefaults(table);
        } else {
            loadTableKeys(table);
        }

        // File table
        table = CertStore.Table.TABLE_FILES;
        if (!database.hasTableData(table)) {
            database.createTable(table);
            storeTableKeys(table);
            setTableDefaults(table);
        } else {
            loadTableKeys(table);
        }

        table = CertStore.Table.TABLE_LC_MESSAGES;
        if (!database.hasTableData(table)) {
            database.enableMessageAutoVacuum();
            database.createMessageTable(CertStore.Table.TABLE_LC_MESSAGES);
            try {
                // The index is created before storeTableKeys in this layout, which is the reverse
                // of the order in initNewDatabase.
                database.createMessageIndex(table, "index0", "val2");
            } catch (Exception exception) {
            }
            table = CertStore.Table.TABLE_LC_MESSAGES;
            storeTableKeys(table);
            setTableDefaults(table);
        } else {
            loadTableKeys(table);
        }

        // Only the three magic words of this layout are checked; a mismatch makes tryInitDatabase
        // roll back.
        if (!verifyLcMessageMagic()) {
            return false;
        }

        return true;
    }

    /**
     * Compares what getStringField returns with what getKeyAlias returns, the value setStringField
     * stored when the table was set up. Only the config, file and LC message tables exist in
     * the legacy layout, so only these three are checked. Returns false on the first mismatch.
     */
    private boolean verifyLcMessageMagic() throws StorageException {
        // The value written by setTableDefaults or initTableMagic is compared with the value
        // getKeyAlias returns now for the same field.
        DataField valueIndex = DataField.kSdkConfigDataMagicWord;
        String config = database.getStringField(valueIndex);
        String storedConfig = database.getKeyAlias(valueIndex);
        if (!config.equals(storedConfig)) {
            return false;
        }

        valueIndex = DataField.kFileDataMagicWord;
        String file = database.getStringField(valueIndex);
        String storedFile = database.getKeyAlias(valueIndex);
        if (!file.equals(storedFile)) {
            return false;
        }

        valueIndex = DataField.kLcMessageDataMagicWord;
        String message = database.getStringField(valueIndex);
        String storedMessage = database.getKeyAlias(valueIndex);
        if (!message.equals(storedMessage)) {
            return false;
        }

        return true;
    }

    /**
     * Same check as verifyLcMessageMagic, for all seven tables of the new layout. A null value
     * from getStringField throws NullPointerException, which tryInitDatabase handles as a failure.
     */
    private boolean verifyAllMagicWords() throws StorageException {
        // Fields are checked in a fixed order, and the first mismatch returns false without
        // reading the rest.
        DataField valueIndex = DataField.kSdkConfigDataMagicWord;
        String config = database.getStringField(valueIndex);
        String storedConfig = database.getKeyAlias(valueIndex);
        if (!config.equals(storedConfig)) {
            return false;
        }

        valueIndex = DataField.kRegistrationDataMagicWord;
        String registration = database.getStringField(valueIndex);
        String storedRegistration = database.getKeyAlias(valueIndex);
        if (!registration.equals(storedRegistration)) {
            return false;
        }

        valueIndex = DataField.kFileDataMagicWord;
        String file = database.getStringField(valueIndex);
        String storedFile = database.getKeyAlias(valueIndex);
        if (!file.equals(storedFile)) {
            return false;
        }

        valueIndex = DataField.kBleConfigDataMagicWord;
        String ble = database.getStringField(valueIndex);
        String storedBle = database.getKeyAlias(valueIndex);
        if (!ble.equals(storedBle)) {
            return false;
        }

        valueIndex = DataField.kDeviceInfoDataMagicWord;
        String deviceInfo = database.getStringField(valueIndex);
        String storedDeviceInfo = database.getKeyAlias(valueIndex);
        if (!deviceInfo.equals(storedDeviceInfo)) {
            return false;
        }


        valueIndex = DataField.kCertDataMagicWord;
        String certData = database.getStringField(valueIndex);
        String storedCertData = database.getKeyAlias(valueIndex);
        if (!certData.equals(storedCertData)) {
            return false;
        }

        valueIndex = DataField.kLcMessageDataMagicWord;
        String message = database.getStringField(valueIndex);
        String storedMessage = database.getKeyAlias(valueIndex);
        if (!message.equals(storedMessage)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the magic word, version 1 and the table's initial values for the three tables of the
     * legacy layout. Any exception, including the SerializationException thrown inside the try, is
     * caught at the end and replaced by one carrying "Unable to set default values" with no cause
     * attached.
     */
    private void setTableDefaults(CertStore.Table table) throws SerializationException {
        try {
            DataField validationIndex;
            switch (table) {
                case TABLE_SDK_CONFIG:
                    validationIndex = DataField.kSdkConfigDataMagicWord;
                    // The magic word stored is the value getKeyAlias gives for this field; the
                    // verify methods later compare against that same value.
                    String magicKey = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, magicKey);

                    validationIndex = DataField.kSdkConfigDataVersion;
                    database.putIntField(validationIndex, 1);

                    // Stores protectionLevel, so initialize has to assign that field before
                    // initDatabase runs.
                    database.setCurrentSecurityCategory(protectionLevel);

                    // These match the values initTableMagic writes for TABLE_REGISTRATION: not
                    // registered, instance id "NOT SET", app id -1, the fixed label, and a
                    // metadata version of 0.
                    setFlag(false);
                    setStoredString("NOT SET");
                    setStoredLong(-1);
                    setLabel("AAAAAAAAAAA=");
                    setMessageCounter(0);
                    setCertificateData(DeviceInfoDefaults.PUSH_TYPE);
                    setPushToken("");
                    setStoredMeta(DeviceInfoDefaults.OS_TYPE);
                    DeviceInfo deviceInfo;
                    try {
                        // A CoreException here is rethrown as SerializationException, but the
                        // outer catch below replaces it with the generic status.
                        deviceInfo = errorHandler.loadDeviceInfo();
                    } catch (CoreException exception) {
                        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error fetching device infos", exception);
                        throw new SerializationException(status);
                    }
                    setSerialNumber(deviceInfo.getVendor());
                    setDeviceModel(deviceInfo.getModel());
                    setOsVersion(deviceInfo.getOsVersion());
                    setSdkVersion(deviceInfo.getSdkVersion());
                    setStoredFile(deviceInfo.getInterfaces());

                    // Each certificate slot is seeded with its getKeyName value, the same
                    // reference restoreCertificates compares against on every initialize.
                    validationIndex = DataField.kCertSlot1;
                    String cs1 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs1);

                    validationIndex = DataField.kCertSlot2;
                    String cs2 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs2);

                    validationIndex = DataField.kCertSlot3;
                    String cs3 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs3);

                    validationIndex = DataField.kCertSlot4;
                    String cs4 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs4);

                    validationIndex = DataField.kCertSlot5;
                    String cs5 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs5);

                    validationIndex = DataField.kCertSlot6;
                    String cs6 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs6);
                    break;
                case TABLE_FILES:
                    validationIndex = DataField.kFileDataMagicWord;
                    String file = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, file);

                    validationIndex = DataField.kFileDataVersion;
                    database.putIntField(validationIndex, 1);
                    break;
                case TABLE_LC_MESSAGES:
                    validationIndex = DataField.kLcMessageDataMagicWord;
                    String message = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, message);

                    validationIndex = DataField.kLcMessageDataVersion;
                    database.putIntField(validationIndex, 1);
                    break;
                // Any other table, for example TABLE_REGISTRATION, ends here, and its "Error"
                // status is also replaced by the outer catch.
                default:
                    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                    throw new SerializationException(status);
            }
        } catch (Exception exception) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to set default values");
            throw new SerializationException(status);
        }
    }

    /**
     * Writes the magic word, the version and the initial values for a newly created table of the
     * seven-table layout. Failures are wrapped the same way as in setTableDefaults: the status is
     * replaced and the cause is dropped.
     */
    private void initTableMagic(CertStore.Table table) throws SerializationException {
        try {
            DataField validationIndex;
            switch (table) {
                case TABLE_SDK_CONFIG:
                    validationIndex = DataField.kSdkConfigDataMagicWord;
                    String magicKey = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, magicKey);

                    validationIndex = DataField.kSdkConfigDataVersion;
                    database.putIntField(validationIndex, 1);

                    // This branch writes protectionLevel in the same way setTableDefaults does.
                    database.setCurrentSecurityCategory(protectionLevel);
                    break;
                case TABLE_FILES:
                    validationIndex = DataField.kFileDataMagicWord;
                    String file = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, file);

                    validationIndex = DataField.kFileDataVersion;
                    database.putIntField(validationIndex, 1);
                    break;
                case TABLE_LC_MESSAGES:
                    validationIndex = DataField.kLcMessageDataMagicWord;
                    String message = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, message);

                    validationIndex = DataField.kLcMessageDataVersion;
                    database.putIntField(validationIndex, 1);
                    break;
                case TABLE_REGISTRATION:
                    validationIndex = DataField.kRegistrationDataMagicWord;
                    String registration = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, registration);

                    validationIndex = DataField.kRegistrationDataVersion;
                    database.putIntField(validationIndex, 1);

                    setFlag(false);
                    setStoredString("NOT SET");
                    setStoredLong(-1);
                    setLabel("AAAAAAAAAAA=");
                    setMessageCounter(0);
                    break;
                case TABLE_BLE_CONFIG:
                    validationIndex = DataField.kBleConfigDataMagicWord;
                    String config = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, config);

                    validationIndex = DataField.kBleConfigDataVersion;
                    database.putIntField(validationIndex, 1);
                    break;
                case TABLE_DEVICE_INFO:
                    validationIndex = DataField.kDeviceInfoDataMagicWord;
                    String deviceInfo = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, deviceInfo);

                    validationIndex = DataField.kDeviceInfoDataVersion;
                    // The device info version is written as 2 directly, so the upgrade in
                    // initNewDatabase, which acts only on 1, leaves a new table as it is.
                    database.putIntField(validationIndex, 2);

                    setCertificateData(DeviceInfoDefaults.PUSH_TYPE);
                    setPushToken("");
                    setStoredMeta(DeviceInfoDefaults.OS_TYPE);

                    DeviceInfo info;
                    try {
                        // Device info is fetched only after the push and OS defaults are written;
                        // if the fetch fails, the whole transaction is rolled back by
                        // tryInitDatabase.
                        info = errorHandler.loadDeviceInfo();
                    } catch (CoreException exception) {
                        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error fetching device infos", exception);
                        throw new SerializationException(status);
                    }
                    setSerialNumber(info.getVendor());
                    setDeviceModel(info.getModel());
                    setOsVersion(info.getOsVersion());
                    setSdkVersion(info.getSdkVersion());
                    setStoredFile(info.getInterfaces());
                    break;
                case TABLE_CERT_DATA:
                    validationIndex = DataField.kCertDataMagicWord;
                    String certData = database.getKeyAlias(validationIndex);
                    database.setStringField(validationIndex, certData);

                    validationIndex = DataField.kCertDataVersion;
                    database.putIntField(validationIndex, 1);

                    // Same slot seeding as setTableDefaults, so either layout starts with
                    // identical certificate slot values.
                    validationIndex = DataField.kCertSlot1;
                    String cs1 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs1);

                    validationIndex = DataField.kCertSlot2;
                    String cs2 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs2);

                    validationIndex = DataField.kCertSlot3;
                    String cs3 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs3);

                    validationIndex = DataField.kCertSlot4;
                    String cs4 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs4);

                    validationIndex = DataField.kCertSlot5;
                    String cs5 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs5);

                    validationIndex = DataField.kCertSlot6;
                    String cs6 = database.getKeyName(validationIndex);
                    database.putStringField(validationIndex, cs6);
                    break;
                default:
                    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                    throw new SerializationException(status);
            }
        } catch (Exception exception) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to set default values");
            throw new SerializationException(status);
        }
    }

    /**
     * Creates and saves the key material for a new table. This is supported only for the four
     * tables that are ever created: SDK config, registration, files and LC messages. Any failure
     * becomes a SerializationException that keeps the original exception as its cause.
     */
    private void storeTableKeys(CertStore.Table table) throws SerializationException {
        try {
            DataField ivIndex;
            DataField keyIndex;
            DataField keyVersionIndex;
            DataField secretIndex;
            int additionalData;

            switch (table) {
                case TABLE_SDK_CONFIG:
                    ivIndex = DataField.kSdkConfigDataIv;
                    keyIndex = DataField.kSdkConfigDataKey;
                    keyVersionIndex = DataField.kSdkConfigDataKeyVersion;
                    secretIndex = DataField.kSdkConfigDataTableSecret;
                    // The per-table number passed to the key store. It must stay equal to the
                    // number loadTableKeys uses for the same table: SDK config 1, registration 2,
                    // files 3, LC messages 7.
                    additionalData = 1;
                    break;

                case TABLE_REGISTRATION:
                    ivIndex = DataField.kRegistrationDataIv;
                    keyIndex = DataField.kRegistrationDataKey;
                    keyVersionIndex = DataField.kRegistrationDataKeyVersion;
                    secretIndex = DataField.kRegistrationDataTableSecret;
                    additionalData = 2;
                    break;

                case TABLE_FILES:
                    ivIndex = DataField.kFileDataIv;
                    keyIndex = DataField.kFileDataKey;
                    keyVersionIndex = DataField.kFileDataKeyVersion;
                    secretIndex = DataField.kFileDataTableSecret;
                    additionalData = 3;
                    break;

                case TABLE_LC_MESSAGES:
                    ivIndex = DataField.kLcMessageDataIv;
                    keyIndex = DataField.kLcMessageDataKey;
                    keyVersionIndex = DataField.kLcMessageDataKeyVersion;
                    secretIndex = DataField.kLcMessageDataTableSecret;
                    additionalData = 7;
                    break;

                default:
                    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                    throw new SerializationException(status);
            }

            // The key version is always saved as 1, and only on the branch that saves a raw key.
            int keyVersion = 1;
            // Every table gets a new value from getSessionKey, saved before either branch runs, so
            // loadTableKeys can read it back whatever the key store state.
            byte[] iv = keyStore.getSessionKey();
            database.putField(ivIndex, iv);

            // When the key store is not open, a raw key is saved together with its version. The
            // secret is added only if the key store is also not secured. When it is open, only the
            // secret from transmit is saved, and the key and version fields stay unwritten.
            if (!keyStore.isOpen()) {
                byte[] key = keyStore.getAnswer();
                database.setRawField(keyIndex, key);
                database.setIntField(keyVersionIndex, keyVersion);
                if (!keyStore.isSecured()) {
                    byte[] secret = keyStore.exchange(additionalData, iv, key);
                    database.setFieldBytes(secretIndex, secret);
                }
            } else {
                byte[] secret = keyStore.transmit(additionalData, iv);
                database.setFieldBytes(secretIndex, secret);
            }
        } catch (Exception exception) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", exception);
            throw new SerializationException(status, exception);
        }
    }

    /**
     * Reads one table's saved key material back and gives it to the key store. It covers all seven
     * tables, because in the new layout the BLE config, device info and certificate tables are
     * only ever loaded.
     */
    private void loadTableKeys(CertStore.Table table) throws SerializationException {
        try {
            DataField ivIndex;
            DataField keyIndex;
            DataField secretIndex;
            int additionalData;

            // Numbers are 1 for SDK config, 2 for registration, 3 for files, 4 for certificates, 5
            // for BLE config, 6 for device info and 7 for LC messages. Shared entries must match
            // storeTableKeys.
            switch (table) {
                case TABLE_SDK_CONFIG:
                    ivIndex = DataField.kSdkConfigDataIv;
                    keyIndex = DataField.kSdkConfigDataKey;
                    secretIndex = DataField.kSdkConfigDataTableSecret;
                    additionalData = 1;
                    break;

                case TABLE_REGISTRATION:
                    ivIndex = DataField.kRegistrationDataIv;
                    keyIndex = DataField.kRegistrationDataKey;
                    secretIndex = DataField.kRegistrationDataTableSecret;
                    additionalData = 2;
                    break;

                case TABLE_BLE_CONFIG:
                    ivIndex = DataField.kBleConfigDataIv;
                    keyIndex = DataField.kBleConfigDataKey;
                    secretIndex = DataField.kBleConfigDataTableSecret;
                    additionalData = 5;
                    break;

                case TABLE_DEVICE_INFO:
                    ivIndex = DataField.kDeviceInfoDataIv;
                    keyIndex = DataField.kDeviceInfoDataKey;
                    secretIndex = DataField.kDeviceInfoDataTableSecret;
                    additionalData = 6;
                    break;

                case TABLE_FILES:
                    ivIndex = DataField.kFileDataIv;
                    keyIndex = DataField.kFileDataKey;
                    secretIndex = DataField.kFileDataTableSecret;
                    additionalData = 3;
                    break;

                case TABLE_CERT_DATA:
                    ivIndex = DataField.kCertDataIv;
                    keyIndex = DataField.kCertDataKey;
                    secretIndex = DataField.kCertDataTableSecret;
                    additionalData = 4;
                    break;

                case TABLE_LC_MESSAGES:
                    ivIndex = DataField.kLcMessageDataIv;
                    keyIndex = DataField.kLcMessageDataKey;
                    secretIndex = DataField.kLcMessageDataTableSecret;
                    additionalData = 7;
                    break;

                default:
                    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                    throw new SerializationException(status);
            }

            byte[] iv = database.getField(ivIndex);
            // A secured key store gets an empty array instead of the saved secret, and the secret
            // field is not read at all.
            byte[] secret = keyStore.isSecured() ? new byte[0] : database.getFieldBytes(secretIndex);

            // This mirrors the branches in storeTableKeys: the raw key is read only when the key
            // store is not open and is passed to update; otherwise store receives just the secret
            // and the session value.
            if (!keyStore.isOpen()) {
                byte[] key = database.getRawField(keyIndex);
                keyStore.update(additionalData, secret, iv, key);
            } else {
                keyStore.store(additionalData, secret, iv);
            }
        } catch (Exception exception) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", exception);
            throw new SerializationException(status, exception);
        }
    }

    /**
     * For each of the six slots, reads the stored value (an unreadable slot counts as "") and
     * writes the getKeyName value when the two differ. Slots are handled independently and every
     * failure is ignored, so one bad slot never stops the others or initialize.
     */
    private void restoreCertificates() {
        String cs1;
        try {
            DataField valueIndex1 = DataField.kCertSlot1;
            cs1 = database.getCertificate(valueIndex1);
        } catch (Exception exception) {
            cs1 = "";
        }

        String cs2;
        try {
            DataField valueIndex2 = DataField.kCertSlot2;
            cs2 = database.getCertificate(valueIndex2);
        } catch (Exception exception) {
            cs2 = "";
        }

        String cs3;
        try {
            DataField valueIndex3 = DataField.kCertSlot3;
            cs3 = database.getCertificate(valueIndex3);
        } catch (Exception exception) {
            cs3 = "";
        }

        String cs4;
        try {
            DataField valueIndex4 = DataField.kCertSlot4;
            cs4 = database.getCertificate(valueIndex4);
        } catch (Exception exception) {
            cs4 = "";
        }

        String cs5;
        try {
            DataField valueIndex5 = DataField.kCertSlot5;
            cs5 = database.getCertificate(valueIndex5);
        } catch (Exception exception) {
            cs5 = "";
        }

        String cs6;
        try {
            DataField valueIndex6 = DataField.kCertSlot6;
            cs6 = database.getCertificate(valueIndex6);
        } catch (Exception exception) {
            cs6 = "";
        }

        // A slot is rewritten only when the stored value differs. An unreadable slot was read as
        // "", so it is rewritten unless getKeyName also returns "".
        try {
            DataField valueIndex1 = DataField.kCertSlot1;
            String storedCs1 = database.getKeyName(valueIndex1);
            if (!cs1.equals(storedCs1)) {
                database.putStringField(valueIndex1, storedCs1);
            }
        } catch (Exception exception) {
        }

        try {
            DataField valueIndex2 = DataField.kCertSlot2;
            String storedCs2 = database.getKeyName(valueIndex2);
            if (!cs2.equals(storedCs2)) {
                database.putStringField(valueIndex2, storedCs2);
            }
        } catch (Exception exception) {
        }

        try {
            DataField valueIndex3 = DataField.kCertSlot3;
            String storedCs3 = database.getKeyName(valueIndex3);
            if (!cs3.equals(storedCs3)) {
                database.putStringField(valueIndex3, storedCs3);
            }
        } catch (Exception exception) {
        }

        try {
            DataField valueIndex4 = DataField.kCertSlot4;
            String storedCs4 = database.getKeyName(valueIndex4);
            if (!cs4.equals(storedCs4)) {
                database.putStringField(valueIndex4, storedCs4);
            }
        } catch (Exception exception) {
        }

        try {
            DataField valueIndex5 = DataField.kCertSlot5;
            String storedCs5 = database.getKeyName(valueIndex5);
            if (!cs5.equals(storedCs5)) {
                database.putStringField(valueIndex5, storedCs5);
            }
        } catch (Exception exception) {
        }

        try {
            DataField valueIndex6 = DataField.kCertSlot6;
            String storedCs6 = database.getKeyName(valueIndex6);
            if (!cs6.equals(storedCs6)) {
                database.putStringField(valueIndex6, storedCs6);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Removes the data of every table. Callers follow it with a full rebuild, either a second
     * tryInitDatabase or a second key store setup.
     */
    private void resetDatabase() {
        database.clearAllTables();
    }

    /**
     * Opens storage and brings it to a verified state. Order matters: the security category is
     * decided first, then the key store is connected for that category, then protectionLevel is
     * set, the tables are built or checked, and finally the certificate slots are restored. Every
     * call replaces the database and the key store.
     */
    public void initialize() throws SerializationException {
        boolean hasDatabase = true;

        database = new StorageManager(context);
        database.init();

        // The hasSdkConfig result is passed to setSecureMode and also used below to pick the
        // fallback category.
        boolean fresh = database.hasSdkConfig();
        database.setSecureMode(fresh);

        SecurityCategory2 securityCategory;
        try {
            // Reads the current security category; if the read throws, hasDatabase is cleared so
            // the chosen category is written back later.
            securityCategory = readProtectionLevel();
        } catch (Exception exception) {
            hasDatabase = false;

            // Example: if the read throws and hasSdkConfig returned true, the category becomes
            // NONE and a SecureChannelNone is connected. If hasSdkConfig returned false, the
            // category is whatever createDefaultProtectionLevel reports.
            securityCategory = fresh ? SecurityCategory2.NONE : createDefaultProtectionLevel();
        }

        try {
            initKeyStore(securityCategory);
        } catch (Exception exception) {
            // Storage is cleared and errorHandler is notified before the second key store attempt.
            // That attempt is the last: if it fails, the SerializationException leaves initialize
            // with the data already cleared.
            resetDatabase();

            errorHandler.notifyReset();
            hasDatabase = false;

            securityCategory = fresh ? SecurityCategory2.NONE : createDefaultProtectionLevel();
            initKeyStore(securityCategory);
        }

        // With NONE, the SDK config and registration keys go to the key store before the database
        // transaction starts; initNewDatabase loads them again inside it.
        if (securityCategory == SecurityCategory2.NONE) {
            CertStore.Table table = CertStore.Table.TABLE_SDK_CONFIG;
            loadTableKeys(table);

            table = CertStore.Table.TABLE_REGISTRATION;
            loadTableKeys(table);
        }

        // protectionLevel must be set before initDatabase, because the SDK config defaults written
        // during table setup store this field through setCurrentSecurityCategory. Setting it
        // afterwards would store the NONE from the constructor.
        protectionLevel = securityCategory;
        initDatabase(securityCategory);

        // When the category could not be read, or the key store had to be rebuilt, the category
        // actually used is saved as current, so the next initialize reads it directly.
        if (!hasDatabase) {
            database.setCurrentSecurityCategory(protectionLevel);
        }

        // Runs after the transaction has committed. Its failures are ignored, so a slot problem
        // never makes initialize fail.
        restoreCertificates();
    }

    /**
     * Clears user data through the StorageManager; the instance stays usable and no key store
     * state is changed here.
     */
    public void close() {
        database.clearUserData();
    }

    /**
     * Reads the current category field, the one initialize relies on. It is not the field that
     * readStoredProtectionLevel returns.
     */
    public SecurityCategory2 readProtectionLevel() throws StorageException {
        return database.getCurrentSecurityCategory();
    }

    /**
     * Returns NONE before initialize, and otherwise the category chosen by the last initialize.
     * Nothing is read from storage.
     */
    public SecurityCategory2 getProtectionLevel() {
        return protectionLevel;
    }

    /**
     * Reads the second category field, which tryInitDatabase fills with UNKNOWN when it is
     * unreadable.
     */
    public SecurityCategory2 readStoredProtectionLevel() throws StorageException {
        return database.getSecurityCategory();
    }

    /**
     * Writes the field that readStoredProtectionLevel reads, not the one initialize uses to pick
     * the key store.
     */
    public void setProtectionLevel(SecurityCategory2 securityCategory) throws StorageException {
        database.setSecurityCategory(securityCategory);
    }

    /**
     * Returns the registered flag, which registration defaults set to false.
     */
    public boolean isInitialized() throws StorageException {
        return database.isRegistered();
    }

    public void setFlag(boolean flag) throws StorageException {
        database.setRegistered(flag);
    }

    /**
     * Returns the mobile instance id, which defaults to "NOT SET".
     */
    public String getStoredString() throws StorageException {
        return database.getMobileInstanceId();
    }

    public void setStoredString(String string) throws StorageException {
        database.setMobileInstanceId(string);
    }

    /**
     * Returns the mobile app id, which defaults to -1.
     */
    public long getStoredLong() throws StorageException {
        return database.getMobileAppId();
    }

    public void setStoredLong(long value) throws StorageException {
        database.setMobileAppId(value);
    }

    /**
     * Returns the device id, which defaults to the fixed label written during table setup.
     */
    public String getLabel() throws StorageException {
        return database.getDeviceId();
    }

    public void setLabel(String label) throws StorageException {
        database.setDeviceId(label);
    }

    /**
     * Reads the phone vendor field, the same field setSerialNumber writes.
     */
    public String getDeviceName() throws StorageException {
        return database.getPhoneVendor();
    }

    /**
     * Stores into the phone vendor field; during setup the value comes from DeviceInfo.getVendor.
     */
    public void setSerialNumber(String serialNumber) {
        database.setPhoneVendor(serialNumber);
    }

    /**
     * Returns the phone model, which setup takes from DeviceInfo.getModel.
     */
    public String getDeviceModel() throws StorageException {
        return database.getPhoneModel();
    }

    public void setDeviceModel(String string3) {
        database.setPhoneModel(string3);
    }

    /**
     * Returns the OS version saved during setup or by setOsVersion.
     */
    public String getOsVersion() throws StorageException {
        return database.getOsVersion();
    }

    public void setOsVersion(String string4) {
        database.setOsVersion(string4);
    }

    /**
     * Returns the SDK version field, filled from DeviceInfo.getSdkVersion during setup.
     */
    public String getSdkVersion() throws StorageException {
        return database.getSdkVersion();
    }

    public void setSdkVersion(String factoryOrderCode) {
        database.setSdkVersion(factoryOrderCode);
    }

    /**
     * Returns the push type, which defaults to DeviceInfoDefaults.PUSH_TYPE.
     */
    public PushType2 getCertificateData() throws StorageException {
        return database.getPushType();
    }

    public void setCertificateData(PushType2 certificateData) throws StorageException {
        database.setPushType(certificateData);
    }

    /**
     * Returns the push token, which defaults to "".
     */
    public String getPushToken() throws StorageException {
        return database.getPushToken();
    }

    public void setPushToken(String string6) throws StorageException {
        database.setPushToken(string6);
    }

    /**
     * Builds an array of six entries in slot order, 1 to 6, parsing each stored slot with
     * ErrorFactory.parseCertificate. A StorageException from any slot read ends the call with no
     * partial result.
     */
    public Certificate[] getCertificates()
            throws StorageException {
        List certificates = new ArrayList();

        String encoded1 = database.getCertificate(DataField.kCertSlot1);
        certificates.add(ErrorFactory.parseCertificate(encoded1));

        String encoded2 = database.getCertificate(DataField.kCertSlot2);
        certificates.add(ErrorFactory.parseCertificate(encoded2));

        String encoded3 = database.getCertificate(DataField.kCertSlot3);
        certificates.add(ErrorFactory.parseCertificate(encoded3));

        String encoded4 = database.getCertificate(DataField.kCertSlot4);
        certificates.add(ErrorFactory.parseCertificate(encoded4));

        String encoded5 = database.getCertificate(DataField.kCertSlot5);
        certificates.add(ErrorFactory.parseCertificate(encoded5));

        String encoded6 = database.getCertificate(DataField.kCertSlot6);
        certificates.add(ErrorFactory.parseCertificate(encoded6));

        return (Certificate[]) certificates.toArray(new Certificate[0]);
    }

    /**
     * Returns the file list straight from the StorageManager.
     */
    public ArrayList getStoredList() throws StorageException {
        return database.getFiles();
    }

    /**
     * Changes an existing file entry through updateFile, whereas addStoredEntry saves a new one
     * through saveFile.
     */
    public void setStoredEntry(SdkFile sdkFile) throws StorageException {
        database.updateFile(sdkFile);
    }

    public void addStoredEntry(SdkFile sdkFile) throws StorageException {
        database.saveFile(sdkFile);
    }

    /**
     * Writes one LC message into the message table created during setup.
     */
    public void addStoredRecord(LcMessage lcMessage) throws StorageException {
        database.storeMessage(lcMessage);
    }

    /**
     * Passes the id to pruneMessages and returns its count.
     */
    public int getStoredInt(int databaseId) throws StorageException {
        return database.pruneMessages(databaseId);
    }

    /**
     * Returns the messages as JSON and declares no checked exception.
     */
    public JSONArray getStoredJson() {
        return database.getMessages();
    }

    /**
     * Returns the value of getMessageCount.
     */
    public int removePendingLcMessages() throws StorageException {
        return database.getMessageCount();
    }

    /**
     * Returns the value of getMessageTotal.
     */
    public int getLcMessageCounter() throws StorageException {
        return database.getMessageTotal();
    }

    /**
     * Reads the metadata version field, which registration setup sets to 0 and tryInitDatabase
     * sets to 1 when it is unreadable.
     */
    public long getMessageCounter() throws StorageException {
        return database.getMetadataVersion();
    }

    public void setMessageCounter(long value2) throws StorageException {
        database.setMetadataVersion(value2);
    }

    /**
     * Writes the OS type, which initNewDatabase resets to UNKNOWN when it upgrades the device info
     * version from 1.
     */
    public void setStoredMeta(OsType osType) throws StorageException {
        database.setOsType(osType);
    }

    public OsType getStoredMeta() throws StorageException {
        return database.getOsType();
    }

    /**
     * Returns the RF interfaces stored as capabilities, which setup fills from
     * DeviceInfo.getInterfaces.
     */
    public RfInterfaces getStoredFile() throws StorageException {
        return database.getCapabilities();
    }

    public void setStoredFile(RfInterfaces rfInterfaces) throws StorageException {
        database.setCapabilities(rfInterfaces);
    }
}
