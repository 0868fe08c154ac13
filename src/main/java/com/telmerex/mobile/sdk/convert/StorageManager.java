package com.telmerex.mobile.sdk.convert;

import android.content.Context;

import com.elrevia.params.WalletApplication;
import com.telmerex.mobile.sdk.device.DeviceSettings;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.database.DatabaseException;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.model.ActivationException;
import com.telmerex.mobile.sdk.model.ActivationRequest;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.PushProvider;
import com.telmerex.mobile.sdk.model.StorageMode;
import com.telmerex.mobile.sdk.model2.WalletSerializer;
import com.telmerex.mobile.sdk.model3.BackendException;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.model3.SdkStatus;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.core.CoreService;
import com.telmerex.mobile.sdk.core.CoreUtils;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.storage.WalletException;
import com.telmerex.mobile.sdk.storage.WalletStorage;
import com.telmerex.mobile.sdk.crypto.EncryptionException;
import com.telmerex.mobile.sdk.crypto.Encryptor;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists SDK state in two stores and migrates wallets from the legacy wallet database.
 * secureStore holds the root, config, wallet, reader, profile and identity tables, and cacheStore
 * holds only the card table. Each table has its own Encryptor, whose keys are rebuilt from records
 * in the root table on every open(). The stores and the legacy database are assigned only in
 * open(), so every other storage method needs open() to have run first.
 */
public class StorageManager {
    /**
     * When false, every read and write that passes this flag stores plain bytes. Key records in
     * the root table are always stored plain, whatever this flag says.
     */
    private boolean encryptionEnabled = true;

    private Encryptor rootCipher;
    private Encryptor configCipher;
    private Encryptor walletCipher;
    private Encryptor readerCipher;
    private Encryptor profileCipher;
    private Encryptor identityCipher;
    private Encryptor cardCipher;

    private WalletStorage database;
    private Context context;
    private CoreService deviceProbe;

    private DatabaseHelper secureStore;
    private DatabaseHelper cacheStore;

    private boolean needsMigration;

    /**
     * Initializes a new instance
     * @param context Context
     * @param deviceProbe DeviceProbe
     */
    public StorageManager(Context context, CoreService deviceProbe){
        // The ciphers are only constructed here. Their init() and key setup happen in open().
        this.context = context;
        rootCipher =  new Encryptor();
        configCipher = new Encryptor();
        walletCipher = new Encryptor();
        readerCipher = new Encryptor();
        profileCipher = new Encryptor();
        identityCipher = new Encryptor();
        cardCipher = new Encryptor();
        this.deviceProbe = deviceProbe;
        this.needsMigration = false;
    }


    /**
     * Initializes the storage manager
     * @throws StorageException
     */
    public void open() throws StorageException {
        secureStore = new DatabaseHelper(context, "ARFAD", 1);
        cacheStore = new DatabaseHelper(context, "HFGRT", 1);

        // Init the encryption classes
        try {
            // The ciphers must be initialised before ensureDatabase(), because refreshCipherKeys
            // loads their keys and the seed methods encrypt with them. An init failure is the only
            // error that open() rethrows.
            rootCipher.init();
            configCipher.init();
            walletCipher.init();
            readerCipher.init();
            profileCipher.init();
            identityCipher.init();
            cardCipher.init();
        } catch (EncryptionException ex){
            throw new StorageException(ex.getStatus());
        }

        // Every exception from here on is caught below and only leaves needsMigration false,
        // including a StorageException from ensureDatabase(). open() then returns normally.
        try {
            // Ensure database existence
            ensureDatabase();

            // Sync certificates
            syncCertificates();


            // Can we open the old database?
            database = new WalletStorage(context, "helix.db", 1);
            database.init();

            // A reset legacy database never needs migration, whatever its converted state.
            if(database.getReset()){
                // Reset
                this.needsMigration = false;
            } else {
                // Only state 0 triggers migration. States 1 and 2, and any other value, count as
                // already handled. migrateLegacyDatabase() writes this state back through
                // setStorageConverted.
                switch(database.getStorageConvertedState()){
                    case 0:
                        // Needs Migration
                        this.needsMigration = true;
                        break;
                    case 1:
                        this.needsMigration = false;
                        break;
                    case 2:
                        this.needsMigration = false;
                        break;
                    default:
                        this.needsMigration = false;
                        break;
                }
            }
        } catch (Exception ex){
            this.needsMigration = false;
        }
    }


    /**
     * Returns true if migration needs to be done
     * @return boolean
     */
    public boolean isMigrationNeeded(){
        // True only when open() got through without an exception and the legacy database is not
        // reset and reports converted state 0.
        return this.needsMigration;
    }


    /**
     * Ensures the integrity of all tables
     * @throws StorageException
     */
    public void ensureDatabase() throws StorageException {
        // If the first pass fails, every table in both stores is dropped, which loses all data and
        // key material. The tables are then rebuilt with fresh random keys and seeds, and only a
        // second failure is reported.
        boolean success = createTablesIfMissing();

        if(!success){
            // Drop all tables
            dropStores();

            // And try again
            boolean secondTryIsHappy = createTablesIfMissing();
            if(!secondTryIsHappy){
                SdkStatus status = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Unable to init database");
                throw new StorageException(status);
            }
        }
    }

    /**
     * Drops the wallet, config and card tables
     */
    public void purgeStores(){
        // Each drop is tried on its own and its failure is ignored, so a missing table does not
        // stop the others. The root table keeps the old key records, and createTablesIfMissing
        // writes new random keys when it recreates these tables.
        try {
            secureStore.dropTable("TPBYN");
        } catch (DatabaseException ex){}

        try {
            secureStore.dropTable("LHTEG");
        } catch (DatabaseException ex){}

        try {
            cacheStore.dropTable("OWPAC");
        } catch (DatabaseException ex){}
    }


    /**
     * Completely empties the database
     */
    public void dropStores(){
        // The root table, which holds all key material, is dropped first. Failures are ignored per
        // table, so a partly built database can still be emptied.
        try {
            secureStore.dropTable("JDRJK");
        } catch (DatabaseException ex){}

        try {
            secureStore.dropTable("LHTEG");
        } catch (DatabaseException ex){}

        try {
            secureStore.dropTable("TPBYN");
        } catch (DatabaseException ex){}

        try {
            secureStore.dropTable("HVGAO");
        } catch (DatabaseException ex){}

        try {
            secureStore.dropTable("RUNWC");
        } catch (DatabaseException ex){}

        try {
            secureStore.dropTable("JPXBG");
        } catch (DatabaseException ex){}

        try {
            cacheStore.dropTable("OWPAC");
        } catch (DatabaseException ex){}
    }


    /**
     * Clears all wallet database tables
     */
    private void clearTables(){
        // Drops the migrated legacy tables one by one; a failure on one does not stop the rest.
        try {
            database.dropTable("TABLE_CONFIG");
        } catch (WalletException ex){
        }

        try {
            database.dropTable("TABLE_BLE");
        } catch (WalletException ex){
        }

        try {
            database.dropTable("TABLE_CARDS");
        } catch (WalletException ex){
        }

        try {
            database.dropTable("TABLE_ACTIVE");
        } catch (WalletException ex){
        }
    }


    /**
     * Migrates a legacy wallet to the new storage system
     * @param instanceId long, stored as the timestamp
     */
    public void migrateLegacyDatabase(long instanceId) {
        // No need to migrate
        if(!this.needsMigration){
            // Runs only when open() found an unreset legacy database that is not yet converted.
            return;
        }

        // Let's go
        boolean errorHappened = false;
        try {
            // RF Settings
            loadRadioSettings();

            // Settings
            loadSettings();
            // The instanceId argument is stored as the timestamp record.
            setTimestamp(instanceId);

            // Wallets
            List<WalletApplication> applications = database.getWallets();
            ArrayList<ActivationRequest> wallets = filterWallets(applications);
            for(ActivationRequest wallet : wallets){
                // Save wallets individually so one bad apple doesn't spoil the basket
                try {
                    saveWallet(wallet);
                } catch (StorageException ex){

                }
            }
        } catch (Exception ex){
            errorHappened = true;
        }

        // Database cleanup
        try {
            // On success, the legacy database is flagged as converted before its tables are
            // dropped, so if flagging throws, the tables stay. On failure, the SDK is marked
            // inactive and the legacy database is flagged as not converted. Errors in this cleanup
            // are ignored.
            if(!errorHappened){
                database.setStorageConverted(true);
                clearTables();
            } else {
                setActive(false);
                database.setStorageConverted(false);
            }
        } catch(Exception ex){}
    }


    /**
     * Returns true if SDK is set up
     * @return boolean
     * @throws StorageException
     */
    public boolean isActive() throws StorageException {
        try {
            // Like the other getters and setters below, any database, cipher or conversion failure
            // is rethrown as a StorageException with INVALID_STORAGE_DATA.
            byte[] data = this.readRecord("LHTEG", "FBOAO", encryptionEnabled, configCipher);
            return ByteConverter.bytesToBoolean(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets activation status on or off
     * @param enabled boolean
     * @throws StorageException
     */
    public void setActive(boolean enabled) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(enabled);
            this.writeRecord("LHTEG", "FBOAO", data, encryptionEnabled, configCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the encrypted session token
     * @return String
     * @throws StorageException
     */
    public String getSessionToken() throws StorageException {
        try {
            byte[] data = this.readRecord("LHTEG", "UWXTR", encryptionEnabled, configCipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the session token
     * @param sessionToken String
     * @throws StorageException
     */
    public void setSessionToken(String sessionToken) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(sessionToken);
            this.writeRecord("LHTEG", "UWXTR", data, encryptionEnabled, configCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the last timestamp
     * @return long
     * @throws StorageException
     */
    public long getTimestamp() throws StorageException {
        try {
            // Holds -1 after seedConfigRecords until migrateLegacyDatabase() or a caller stores
            // another value.
            byte[] data = this.readRecord("LHTEG", "TXXGD", encryptionEnabled, configCipher);
            return ByteConverter.bytesToLong(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the last timestamp
     * @param timestamp long
     * @throws StorageException
     */
    public void setTimestamp(long timestamp) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(timestamp);
            this.writeRecord("LHTEG", "TXXGD", data, encryptionEnabled, configCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the Device ID
     * @return String
     * @throws StorageException
     */
    public String getDeviceId() throws StorageException {
        try {
            // Seeded by seedConfigRecords and then overwritten by seedProfileRecords with the
            // device probe value. Migration overwrites it again with the Base64 form of the legacy
            // device id.
            byte[] data =  this.readRecord("LHTEG", "RZCGT", encryptionEnabled, configCipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the Device ID
     * @param deviceId String
     * @throws StorageException
     */
    public void setDeviceId(String deviceId) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(deviceId);
            this.writeRecord("LHTEG", "RZCGT", data, encryptionEnabled, configCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the pair flags
     * @return RfInterfaces
     * @throws StorageException
     */
    public RfInterfaces getPairFlags() throws StorageException {
        try {
            // BLE is read before HCE. A failure on either record fails the whole call.
            byte[] bleEnabledData = this.readRecord("LHTEG", "HLSJL", encryptionEnabled, configCipher);
            boolean bleEnabled = ByteConverter.bytesToBoolean(bleEnabledData);
            byte[] hceEnabledData = this.readRecord("LHTEG", "IKOZH", encryptionEnabled, configCipher);
            boolean hceEnabled = ByteConverter.bytesToBoolean(hceEnabledData);
            return new RfInterfaces(bleEnabled, hceEnabled);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets pair flags
     * @param pairFlags RfInterfaces
     * @throws StorageException
     */
    public void setPairFlags(RfInterfaces pairFlags) throws StorageException {
        try {
            boolean bleEnabled = pairFlags.getBleEnabled();
            boolean hceEnabled = pairFlags.getHceEnabled();
            byte[] bleEnabledData = ByteConverter.toBytes(bleEnabled);
            byte[] hceEnabledData = ByteConverter.toBytes(hceEnabled);
            // The two flags are separate records. If the HCE write fails, the BLE value already
            // written stays.
            this.writeRecord("LHTEG", "HLSJL", bleEnabledData, encryptionEnabled, configCipher);
            this.writeRecord("LHTEG", "IKOZH", hceEnabledData, encryptionEnabled, configCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the Server URL
     * @param serverUrl String
     * @throws StorageException
     */
    public void setServerUrl(String serverUrl) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(serverUrl);
            this.writeRecord("HVGAO", "FHZOD", data, encryptionEnabled, readerCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the Retry Count
     * @return int
     * @throws StorageException
     */
    public int getRetryCount() throws StorageException {
        try {
            byte[] data = this.readRecord("HVGAO", "CCWFM", encryptionEnabled, readerCipher);
            return ByteConverter.bytesToInt(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the Server retry count
     * @param retryCount int
     * @throws StorageException
     */
    public void setRetryCount(int retryCount) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(retryCount);
            this.writeRecord("HVGAO", "CCWFM", data, encryptionEnabled, readerCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the storage mode
     * @return StorageMode
     * @throws StorageException
     */
    public StorageMode getMode() throws StorageException {
        try {
            byte[] data = this.readRecord("HVGAO", "CDTRZ", encryptionEnabled, readerCipher);
            String value = ByteConverter.bytesToString(data);
            // valueOf throws IllegalArgumentException when the stored string matches no constant
            // name, and that is reported as INVALID_STORAGE_DATA.
            return StorageMode.valueOf(value);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the storage mode
     * @param mode StorageMode
     * @throws StorageException
     */
    public void setMode(StorageMode mode) throws StorageException {
        try {
            // Stores mode.getValue(), which getMode() later hands to StorageMode.valueOf.
            String value = mode.getValue();
            byte[] data = ByteConverter.toBytes(value);
            this.writeRecord("HVGAO", "CDTRZ", data, encryptionEnabled, readerCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the user name
     * @return String
     * @throws StorageException
     */
    public String getUserName() throws StorageException {
        try {
            byte[] data =  this.readRecord("RUNWC", "TQSCU", encryptionEnabled, profileCipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the user name
     * @param userName String
     * @throws StorageException
     */
    public void setUserName(String userName) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(userName);
            this.writeRecord("RUNWC", "TQSCU", data, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the user email address
     * @return String
     * @throws StorageException
     */
    public String getUserEmail() throws StorageException {
        try {
            byte[] data =  this.readRecord("RUNWC", "FPUIB", encryptionEnabled, profileCipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the user email address
     * @param userEmail String
     * @throws StorageException
     */
    public void setUserEmail(String userEmail) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(userEmail);
            this.writeRecord("RUNWC", "FPUIB", data, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the authentication token
     * @return String
     * @throws StorageException
     */
    public String getAuthToken() throws StorageException {
        try {
            byte[] data =  this.readRecord("RUNWC", "NIAPE", encryptionEnabled, profileCipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the authentication token
     * @param authToken String
     * @throws StorageException
     */
    public void setAuthToken(String authToken) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(authToken);
            this.writeRecord("RUNWC", "NIAPE", data, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the refresh token
     * @return String
     * @throws StorageException
     */
    public String getRefreshToken() throws StorageException {
        try {
            byte[] data =  this.readRecord("RUNWC", "IGSPQ", encryptionEnabled, profileCipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the refresh token
     * @param refreshToken String
     * @throws StorageException
     */
    public void setRefreshToken(String refreshToken) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(refreshToken);
            this.writeRecord("RUNWC", "IGSPQ", data, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the push provider
     * @return PushProvider
     * @throws StorageException
     */
    public PushProvider getPushProvider() throws StorageException {
        try {
            byte[] data =  this.readRecord("RUNWC", "QBQDJ", encryptionEnabled, profileCipher);
            // The provider is stored as its int code and mapped back by PushProvider.fromCode.
            int value = ByteConverter.bytesToInt(data);
            return PushProvider.fromCode(value);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the push provider
     * @param pushProvider PushProvider
     * @throws StorageException
     */
    public void setPushProvider(PushProvider pushProvider) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(pushProvider.getCode());
            this.writeRecord("RUNWC", "QBQDJ", data, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the push token
     * @return String
     * @throws StorageException
     */
    public String getPushToken() throws StorageException {
        try {
            byte[] data =  this.readRecord("RUNWC", "HUEJX", encryptionEnabled, profileCipher);

            // A null record reads as an empty string rather than as an error.
            if(data == null){
                return "";
            }

            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the push token
     * @param pushToken String
     * @throws StorageException
     */
    public void setPushToken(String pushToken) throws StorageException {
        try {
            // null is stored as an empty string.
            if(pushToken == null){
                pushToken = "";
            }

            byte[] data = ByteConverter.toBytes(pushToken);
            this.writeRecord("RUNWC", "HUEJX", data, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the capabilities
     * @return RfInterfaces
     * @throws StorageException
     */
    public RfInterfaces getCapabilities() throws StorageException {
        try {
            // Same layout as the pair flags, but the records live in the profile table and use
            // profileCipher.
            byte[] bleEnabledData = this.readRecord("RUNWC", "UEJZW", encryptionEnabled, profileCipher);
            boolean bleEnabled = ByteConverter.bytesToBoolean(bleEnabledData);
            byte[] hceEnabledData = this.readRecord("RUNWC", "XXAHE", encryptionEnabled, profileCipher);
            boolean hceEnabled = ByteConverter.bytesToBoolean(hceEnabledData);
            return new RfInterfaces(bleEnabled, hceEnabled);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Sets the capabilities
     * @param capabilities RfInterfaces
     * @throws StorageException
     */
    public void setCapabilities(RfInterfaces capabilities) throws StorageException {
        try {
            boolean bleEnabled = capabilities.getBleEnabled();
            boolean hceEnabled = capabilities.getHceEnabled();
            byte[] bleEnabledData = ByteConverter.toBytes(bleEnabled);
            byte[] hceEnabledData = ByteConverter.toBytes(hceEnabled);
            // Separate records again: if the HCE write fails, the BLE value already written stays.
            this.writeRecord("RUNWC", "UEJZW", bleEnabledData, encryptionEnabled, profileCipher);
            this.writeRecord("RUNWC", "XXAHE", hceEnabledData, encryptionEnabled, profileCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Returns the primary certificates
     * @return Certificate[]
     * @throws StorageException
     */
    public Certificate[] getPrimaryCertificates() throws StorageException {
        List<Certificate> certificates = new ArrayList<>();

        // Read certificates
        String cert1 = this.readSecureString("UZWEW");
        certificates.add(CoreUtils.decodeCertificate(cert1));
        String cert2 = this.readSecureString("AOSMK");
        certificates.add(CoreUtils.decodeCertificate(cert2));
        String cert3 = this.readSecureString("FCMCZ");
        certificates.add(CoreUtils.decodeCertificate(cert3));

        // Done
        return certificates.toArray(new Certificate[0]);
    }


    /**
     * Returns all three backup certificates
     * @return Certificate[]
     * @throws StorageException
     */
    public Certificate[] getBackupCertificates() throws StorageException{
        List<Certificate> certificates = new ArrayList<>();

        // Read certificates
        String cert1 = this.readSecureString("FIYJZ");
        certificates.add(CoreUtils.decodeCertificate(cert1));
        String cert2 = this.readSecureString("CEASO");
        certificates.add(CoreUtils.decodeCertificate(cert2));
        String cert3 = this.readSecureString("KMQUI");
        certificates.add(CoreUtils.decodeCertificate(cert3));

        // Done
        return certificates.toArray(new Certificate[0]);
    }


    /**
     * Returns a list of all stored wallets
     * @return ArrayList<ActivationRequest>
     * @throws StorageException
     */
    public ArrayList<ActivationRequest> getWallets() throws StorageException {
        try {
            ArrayList<ActivationRequest> wallets = new ArrayList<>();

            // A wallet that fails to decrypt or parse is dropped without notice, so the result can
            // be shorter than the table. Only a database failure is thrown.
            ArrayList<byte[]> encryptedWallets = this.secureStore.readAllRecords("TPBYN");

            ArrayList<byte[]> rawWallets = new ArrayList<>(encryptedWallets.size());
            if(encryptionEnabled){
                for(byte[] encryptedWallet : encryptedWallets){
                    try {
                        rawWallets.add(walletCipher.decrypt(encryptedWallet));
                    } catch (EncryptionException ex){
                        // Bad wallet
                    }
                }
            } else {
                // No decryption
                rawWallets = encryptedWallets;
            }

            for(byte[] rawWallet : rawWallets){
                JSONObject container;
                try {
                    String data = new String(rawWallet, "UTF-8");
                    container = new JSONObject(data);
                    wallets.add(ActivationRequest.fromJson(container));
                } catch (JSONException | UnsupportedEncodingException e) {
                    // Bad wallet
                }
            }

            return wallets;
        } catch (DatabaseException ex){
            throw new StorageException(ex.getStatus());
        }
    }


    /**
     * Saves an activation request
     * @param wallet ActivationRequest
     * @throws StorageException
     */
    public void saveWallet(ActivationRequest wallet) throws StorageException {
        try {
            // The wallet id is the record key in the wallet table; deleteWallet removes by the
            // same id.
            JSONObject container = ActivationRequest.toJson(wallet);
            // Serialised as UTF-8 JSON, which matches the decoding in getWallets.
            byte[] data = container.toString().getBytes("UTF-8");
            this.writeRecord("TPBYN", wallet.getId(), data, encryptionEnabled, walletCipher);
        } catch (JSONException | UnsupportedEncodingException ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Deletes a wallet from the wallets table
     * @param wallet ActivationRequest
     * @throws StorageException
     */
    public void deleteWallet(ActivationRequest wallet) throws StorageException {
        try {
            secureStore.deleteRecord("TPBYN", wallet.getId());
        } catch (DatabaseException ex){
            throw new StorageException(ex.getStatus());
        }
    }


    /**
     * Saves an LC message to the card table
     * @param message LcMessage
     * @throws StorageException
     */
    public void saveLcMessage(LcMessage message) throws StorageException {
        try {
            JSONObject container = LcMessage.toJson(message);
            byte[] data = container.toString().getBytes("UTF-8");
            // Goes to the card table in cacheStore, not to secureStore, and is encrypted with
            // cardCipher.
            writeLegacyBlob(data, encryptionEnabled);
        } catch (UnsupportedEncodingException | JSONException e) {
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }


    /**
     * Counts how many leading entries fit into the given length and marks that many of the oldest entries
     * @param messageLength int
     * @return int result of the marking, 0 if nothing fits
     * @throws StorageException
     */
    public int markOldestEntries(int messageLength) throws StorageException {
        // Greedy prefix: entries are taken in list order until the next one would push the total
        // past messageLength, and later, smaller entries are not tried. Example: lengths 100, 200
        // and 50 with messageLength 300 give 100, then 300 (an equal total is allowed), then 350 >
        // 300 stops the loop, so 2 entries are marked.
        try {
            // Read all entry lengths
            List<Integer> values = cacheStore.getVal4s();

            // Let's try to fit into what we have
            int lastUnderfit = 0;
            // A long keeps the running sum from overflowing when many large int lengths are added.
            long baseLength = 0;
            for(int value : values){
                if(baseLength + value > messageLength){
                    // No more spots to check
                    break;
                }

                // Check next
                baseLength+=value;
                lastUnderfit++;
            }

            // Mark the fitting entries
            if (lastUnderfit > 0){
                // Returns what markOldest reports. 0 is returned without marking anything when the
                // table is empty or the first entry is already longer than messageLength.
                return cacheStore.markOldest(lastUnderfit);
            } else {
                return 0;
            }
        } catch (DatabaseException ex){
            throw new StorageException(ex.getStatus());
        } catch (Exception ex) {
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Exports the marked card records to a JSON Array
     * @return JSONArray
     * @throws StorageException
     */
    public JSONArray exportMarkedEntries() throws StorageException {
        JSONArray wallets = new JSONArray();
        try {
            // Unlike getWallets, a single blob that fails to decrypt or parse aborts the whole
            // export.
            ArrayList<byte[]> walletBlobs = cacheStore.getMarkedRecords();
            for(byte[] walletBlob : walletBlobs){
                byte[] newWallet;
                if(encryptionEnabled){
                    newWallet = cardCipher.decrypt(walletBlob);
                } else {
                    newWallet = walletBlob;
                }

                JSONObject json = new JSONObject(new String(newWallet, "UTF-8"));

                json = WalletSerializer.normalize(json);

                wallets.put(json);
            }

            return wallets;
        } catch (EncryptionException | DatabaseException ex){
            throw new StorageException(ex.getStatus());
        } catch (UnsupportedEncodingException | JSONException ex) {
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Deletes the marked entries from the card table
     * @return int
     * @throws StorageException
     */
    public int deleteMarkedEntries() throws StorageException{
        try {
            // Removes the entries marked by markOldestEntries. Run exportMarkedEntries before this,
            // or the marked data is gone before it is read.
            return cacheStore.deleteMarked();
        } catch (DatabaseException ex){
            throw new StorageException(ex.getStatus());
        }
    }


    /**
     * Returns the number of records in the card table
     * @return int
     * @throws StorageException
     */
    public int countCardEntries() throws StorageException{
        try {
            // Counts every row of the card table, marked or not.
            return cacheStore.countRecords("OWPAC");
        } catch (DatabaseException ex){
            throw new StorageException(ex.getStatus());
        }
    }


    /**
     * This loads the basic wallet settings and saves them to the new database structure plus some defaults
     */
    private void loadSettings() throws StorageReadException {
        try {
            // GCM Token
            String gcmToken;
            try {
                // A missing or unreadable push token is not an error. The legacy values below it
                // are required and abort the load.
                gcmToken = database.getGcmToken();
                if (gcmToken != null) {
                    setPushProvider(PushProvider.GCM);
                    setPushToken(gcmToken);
                }
            } catch (StorageException | WalletException ex) {
            }

            // Registration Flag
            try {
                boolean isRegistered = database.isKeyRegistered();
                setActive(isRegistered);
            } catch (WalletException ex) {
                throw new StorageReadException(ex);
            }

            // Instance ID
            try {
                String instanceId = database.getWalletInstanceId();
                setSessionToken(instanceId);
            } catch (StorageException | WalletException ex) {
                throw new StorageReadException(ex);
            }

            // BLE Device ID
            try {
                byte[] deviceId = database.getDeviceId();
                // The legacy device id is raw bytes, so it is stored as a Base64 string.
                String deviceIdString = CoreUtils.encodeBase64(deviceId);
                setDeviceId(deviceIdString);
            } catch (StorageException | WalletException ex) {
                throw new StorageReadException(ex);
            }

            // BLE Flag
            setPairFlags(new RfInterfaces(true, false));
        } catch (Exception ex){
            // Every failure becomes a StorageReadException, which migrateLegacyDatabase() treats
            // as a failed migration.
            throw new StorageReadException(ex);
        }
    }


    /**
     * Loads the legacy BLE setting defaults from the migrated repository values
     */
    private void loadRadioSettings() throws StorageReadException {
        try {
            // RSSI
            try {
                String rssiValue = null;
                try {
                    // The lowercase key is tried first and its errors are ignored. The uppercase
                    // key is the fallback, and its errors are not ignored.
                    rssiValue = database.getBleValue("rssi");
                } catch (WalletException ex) {

                }

                if (rssiValue == null) {
                    rssiValue = database.getBleValue("RSSI");
                }

                if (rssiValue != null) {
                    int rssiSetting = Integer.parseInt(rssiValue);
                    deviceProbe.setMode(rssiSetting);

                    // Debug
                    try {
                        logMessage("Converted RSSI Value " + rssiSetting);
                    } catch (Exception ex) {
                    }
                } else {
                    // Thrown only to reach the catch below, which ignores everything except a
                    // BackendException. A missing RSSI therefore never fails the migration.
                    throw new WalletException("RSSI Value not found");
                }
            } catch (Exception ex) {
                if (ex instanceof BackendException) {
                    ((BackendException) ex).handle();
                }
            }

            // Power Level
            try {
                String rawValue = null;
                try {
                    rawValue = database.getBleValue("powerlevel");
                } catch (WalletException ex) {
                }

                if (rawValue == null) {
                    rawValue = database.getBleValue("POWERLEVEL");
                }

                if (rawValue != null) {
                    BleOutputPower bleOutputPower;
                    // Only these four lowercase names are accepted. Any other value is thrown and
                    // then ignored, exactly like a missing value.
                    switch (rawValue) {
                        case "medium":
                            bleOutputPower = BleOutputPower.MEDIUM;
                            break;
                        case "low":
                            bleOutputPower = BleOutputPower.LOW;
                            break;
                        case "high":
                            bleOutputPower = BleOutputPower.HIGH;
                            break;
                        case "ultralow":
                            bleOutputPower = BleOutputPower.ULTRALOW;
                            break;
                        default:
                            throw new WalletException("Power level value not valid: " + rawValue);
                    }

                    // Set Power level
                    deviceProbe.setOutputPower(bleOutputPower);

                    // Debug
                    try {
                        logMessage("Converted BLE Output Power " + bleOutputPower);
                    } catch (Exception ex) {
                    }
                } else {
                    throw new WalletException("Power level value not found");
                }
            } catch (Exception ex) {
            }
        } catch (Exception ex){
            throw new StorageReadException(ex);
        }
    }


    /**
     * Returns a filtered list of activation requests, skipping child applications and media definitions
     * @param wallets List<WalletApplication>
     * @return ArrayList<ActivationRequest>
     * @throws StorageReadException
     */
    private ArrayList<ActivationRequest> filterWallets(List<WalletApplication> wallets) throws StorageReadException {
        ArrayList<ActivationRequest> filtered = new ArrayList<>(0);
        try {
            // A null input yields an empty list, not an error.
            if(wallets == null){
                return filtered;
            }

            for(WalletApplication wallet : wallets){
                // Skip applications with a parent
                if(wallet.getParentId() != null && !wallet.getParentId().isEmpty()){
                    continue;
                }

                // Skip media definitions
                if(wallet.isMediaDefinition()){
                    continue;
                }

                // Add wallet to array
                ActivationRequest request;
                try {
                    // A wallet that cannot become an activation request is skipped instead of
                    // failing the batch.
                    request = ActivationRequest.fromApplication(wallet);
                } catch (ActivationException ex){
                    // Can't create activation request, move on...
                    continue;
                }

                // Add
                filtered.add(request);
            }

            // All done
            return filtered;
        } catch (Exception ex) {
            throw new StorageReadException(ex);
        }
    }


    /**
     * Syncs certificates to identity table
     */
    private void syncCertificates(){
        // An unreadable certificate record counts as empty, so it never equals the default and
        // gets rewritten below.
        String primary1;
        try {
            primary1 = readSecureString("UZWEW");
        } catch (StorageException ex){
            primary1 = "";
        }

        String primary2;
        try {
            primary2 = readSecureString("AOSMK");
        } catch (StorageException ex){
            primary2 = "";
        }

        String primary3;
        try {
            primary3 = readSecureString("FCMCZ");
        } catch (StorageException ex){
            primary3 = "";
        }

        String backup1;
        try {
            backup1 = readSecureString("FIYJZ");
        } catch (StorageException ex){
            backup1 = "";
        }

        String backup2;
        try {
            backup2 = readSecureString("CEASO");
        } catch (StorageException ex){
            backup2 = "";
        }

        String backup3;
        try {
            backup3 = readSecureString("KMQUI");
        } catch (StorageException ex){
            backup3 = "";
        }

        try {
            // Only records that differ from the Defaults values are rewritten. The first failed
            // write stops the remaining ones and is ignored.
            if(!Defaults.primaryCert1.equals(primary1)){
                writeSecureString("UZWEW", Defaults.primaryCert1);
            }
            if(!Defaults.primaryCert2.equals(primary2)){
                writeSecureString("AOSMK", Defaults.primaryCert2);
            }
            if(!Defaults.primaryCert3.equals(primary3)){
                writeSecureString("FCMCZ", Defaults.primaryCert3);
            }
            if(!Defaults.backupCert1.equals(backup1)){
                writeSecureString("FIYJZ", Defaults.backupCert1);
            }
            if(!Defaults.backupCert2.equals(backup2)){
                writeSecureString("CEASO", Defaults.backupCert2);
            }
            if(!Defaults.backupCert3.equals(backup3)){
                writeSecureString("KMQUI", Defaults.backupCert3);
            }
        } catch (StorageException ex){}
    }


    /**
     * Helper method to read certificates
     * @param id String
     * @return String
     * @throws StorageException
     */
    private String readSecureString(String id) throws StorageException {
        try {
            // Certificates live in the identity table and are encrypted with identityCipher.
            byte[] decryptedBytes = this.readRecord("JPXBG", id, encryptionEnabled, identityCipher);
            return ByteConverter.bytesToString(decryptedBytes);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Writes a secure string to storage
     * @param id String
     * @param value String
     * @throws StorageException
     */
    private void writeSecureString(String id, String value) throws StorageException {
        byte[] secureBytes;
        try {
            secureBytes = ByteConverter.toBytes(value);
            writeRecord("JPXBG", id, secureBytes, encryptionEnabled, identityCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Creates tables if missing
     * @return boolean
     * @throws StorageException
     */
    private boolean createTablesIfMissing() throws StorageException {
        // Order matters. For a new table, keys are created and loaded into its cipher before
        // seeding, because seeding encrypts with that cipher. The config table must be set up
        // before the profile table, because seedProfileRecords writes the device id into the
        // config table. An existing table only reloads its keys.
        try {
            // Root table
            if (!secureStore.tableExists("JDRJK")) {
                // Create
                secureStore.createTable("JDRJK", false);

                // Set cipher keys
                createCipherKeys("JDRJK");
                refreshCipherKeys("JDRJK");

                // Seed
                seedRootRecords();
            } else {
                refreshCipherKeys("JDRJK");
            }

            // Config table
            if (!secureStore.tableExists("LHTEG")) {
                // Create
                secureStore.createTable("LHTEG", false);

                // Set cipher keys
                createCipherKeys("LHTEG");
                refreshCipherKeys("LHTEG");

                // Seed
                seedConfigRecords();
            } else {
                refreshCipherKeys("LHTEG");
            }

            // Wallets table
            if (!secureStore.tableExists("TPBYN")) {
                // Create
                secureStore.createTable("TPBYN", false);

                // Create index
                try {
                    // A failed index does not fail table creation.
                    secureStore.createIndex("TPBYN", "index1", "id, record");
                } catch (Exception ex){}

                // Set cipher keys
                createCipherKeys("TPBYN");
                refreshCipherKeys("TPBYN");

                // Seed
                seedWalletRecords();
            } else {
                refreshCipherKeys("TPBYN");
            }

            // Reader table
            if (!secureStore.tableExists("HVGAO")) {
                // Create
                secureStore.createTable("HVGAO", false);

                // Set cipher keys
                createCipherKeys("HVGAO");
                refreshCipherKeys("HVGAO");

                // Seed
                seedServerRecords();
            } else {
                refreshCipherKeys("HVGAO");
            }

            // Profile table
            if (!secureStore.tableExists("RUNWC")) {
                // Create
                secureStore.createTable("RUNWC", false);

                // Set cipher keys
                createCipherKeys("RUNWC");
                refreshCipherKeys("RUNWC");

                // Seed
                seedProfileRecords();
            } else {
                refreshCipherKeys("RUNWC");
            }

            // Identity table
            if (!secureStore.tableExists("JPXBG")) {
                // Create
                secureStore.createTable("JPXBG", false);

                // Set cipher keys
                createCipherKeys("JPXBG");
                refreshCipherKeys("JPXBG");

                // Seed
                seedIdentityRecords();
            } else {
                refreshCipherKeys("JPXBG");
            }

            // Card table
            if (!cacheStore.tableExists("OWPAC")) {
                // Create
                cacheStore.enableAutoVacuum();
                cacheStore.createTable("OWPAC", true);

                // Create indices
                try {
                    // Index failures are ignored here as well, including the unique index on id.
                    cacheStore.createUniqueIndex("OWPAC", "index1", "id");
                    cacheStore.createIndex("OWPAC", "index2", "val1");
                    cacheStore.createIndex("OWPAC", "index3", "id ASC, val4");
                } catch (Exception ex){}

                // Set cipher keys
                createCipherKeys("OWPAC");
                refreshCipherKeys("OWPAC");

                // Seed
                seedCardRecords();
            } else {
                refreshCipherKeys("OWPAC");
            }

            // Verify Seeds
            boolean result = verifySeeds();
            // A check value that does not match its seed means the keys no longer fit the data.
            // Returning false makes ensureDatabase drop and rebuild everything.
            if (!result) {
                return false;
            }

            // Ensure the identity version record exists
            try {
                // If the identity version record is missing or unreadable, it is written again
                // with 1 instead of failing.
                readRootIntFrom("BOFAJ", identityCipher);
            } catch (Exception ex) {
                writeRootIntTo(1, "BOFAJ", identityCipher);
            }
        } catch (Exception ex) {
            // Any failure, including a key or seeding error, is reported as false rather than
            // thrown.
            return false;
        }

        return true;
    }


    /**
     * Writes a blob to the root table
     * @param data byte[]
     * @param fieldId String
     * @throws StorageException
     */
    private void writeRootBlob(byte[] data, String fieldId) throws StorageException {
        // useEncryption is false, so key records are stored as plain bytes and rootCipher is not
        // applied.
        this.writeRecord("JDRJK", fieldId, data, false, rootCipher);
    }


    /**
     * Reads a blob from the root table
     * @param fieldId String
     * @return byte[]
     * @throws StorageException
     */
    private byte[] readRootBlob(String fieldId) throws StorageException {
        return this.readRecord("JDRJK", fieldId, false, rootCipher);
    }


    /**
     * Writes an int to the root table
     * @param value int
     * @param fieldId String
     * @throws StorageException
     */
    private void writeRootInt(int value, String fieldId) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(value);
            this.writeRecord("JDRJK", fieldId, data, false, rootCipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Reads an int from the root table
     * @param fieldId String
     * @return int
     * @throws StorageException
     */
    private int readRootInt(String fieldId) throws StorageException {
        try {
            byte[] data = this.readRecord("JDRJK", fieldId, false, rootCipher);
            return ByteConverter.bytesToInt(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Writes an XOR blob to the root table
     * @param data byte[]
     * @param fieldId String
     * @throws StorageException
     */
    private void writeRootBlobAlt(byte[] data, String fieldId) throws StorageException {
        // Same storage as writeRootBlob; the Alt methods hold the XOR key records.
        this.writeRecord("JDRJK", fieldId, data, false, rootCipher);
    }


    /**
     * Reads an XOR blob from the root table
     * @param fieldId String
     * @return byte[]
     * @throws StorageException
     */
    private byte[] readRootBlobAlt(String fieldId) throws StorageException {
        return this.readRecord("JDRJK", fieldId, false, rootCipher);
    }


    /**
     * Writes a string to the root table
     * @param value String
     * @param fieldId String
     * @param cipher Encryptor
     * @throws StorageException
     */
    private void writeRootString(String value, String fieldId, Encryptor cipher) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(value);
            // Unlike the helpers above, this one honours encryptionEnabled and uses the caller's
            // cipher. That is why each table's check string and version sit in the root table
            // encrypted with that table's own cipher.
            this.writeRecord("JDRJK", fieldId, data, encryptionEnabled, cipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Reads a string from the root table
     * @param fieldId String
     * @param cipher Encryptor
     * @return String
     * @throws StorageException
     */
    private String readRootString(String fieldId, Encryptor cipher) throws StorageException {
        try {
            byte[] data = this.readRecord("JDRJK", fieldId, encryptionEnabled, cipher);
            return ByteConverter.bytesToString(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Writes an int to the root table with encryption
     * @param value int
     * @param fieldId String
     * @param cipher Encryptor
     * @throws StorageException
     */
    private void writeRootIntTo(int value, String fieldId, Encryptor cipher) throws StorageException {
        try {
            byte[] data = ByteConverter.toBytes(value);
            this.writeRecord("JDRJK", fieldId, data, encryptionEnabled, cipher);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Reads an encrypted int from the root table
     * @param fieldId String
     * @param cipher Encryptor
     * @return int
     * @throws StorageException
     */
    private int readRootIntFrom(String fieldId, Encryptor cipher) throws StorageException  {
        try {
            byte[] data = this.readRecord("JDRJK", fieldId, encryptionEnabled, cipher);
            return ByteConverter.bytesToInt(data);
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Seeds the root storage with singular data records
     */
    private void seedRootRecords() throws StorageException {
        // Check records
        writeRootString("WMJYL", "TOLYM", rootCipher);
        // verifySeeds reads this check string back to confirm that rootCipher has the right keys.
        writeRootIntTo(1, "CDVHX", rootCipher);
    }


    /**
     * Seeds the config storage with singular data records
     */
    private void seedConfigRecords() throws StorageException {
        // Check records
        writeRootString("RYIBO", "NJRLJ", configCipher);
        writeRootIntTo(1, "WSMMZ", configCipher);

        // Wallet Settings
        setActive(false);
        // Together with setActive(false) above, these are defaults that loadSettings and
        // migrateLegacyDatabase() overwrite during migration.
        setSessionToken("NOT SET");
        setTimestamp(-1L);
        setDeviceId("AAAAAAAAAAA=");
        setPairFlags(new RfInterfaces(false, false));
    }


    /**
     * Seeds the wallet storage with singular data records
     * @throws StorageException
     */
    private void seedWalletRecords() throws StorageException {
        // Check records
        writeRootString("HHPHM", "VVZMW", walletCipher);
        writeRootIntTo(1, "TSRIU", walletCipher);
    }


    /**
     * Seeds the server storage with the singular data records
     * @throws StorageException
     */
    private void seedServerRecords() throws StorageException {
        // Check records
        writeRootString("YNCRK", "YMKXY", readerCipher);
        writeRootIntTo(1, "YONUT", readerCipher);

        // Mode
        setServerUrl("central");
        setRetryCount(-70);
        setMode(Defaults.defaultRetryCount);
    }


    /**
     * Seeds the profile storage with the singular data records
     * @throws StorageException
     */
    private void seedProfileRecords() throws StorageException {
        // Check records
        writeRootString("BEXKM", "QTJQP", profileCipher);
        writeRootIntTo(1, "ZNWRW", profileCipher);

        // Clear stuff
        setPushProvider(Defaults.defaultActive);
        setPushToken("");

        // Retrieve real device probe values
        DeviceSettings settings;
        try {
            // A device probe failure aborts seeding. createTablesIfMissing then returns false, and
            // the stores are dropped and rebuilt once.
            settings = deviceProbe.getSettings();
        } catch (CoreException ex){
            // Wrap as storage exception
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error fetching device infos", ex);
            throw new StorageException(status);
        }

        // Seed data
        setUserName(settings.getUserName());
        setUserEmail(settings.getUserEmail());
        setAuthToken(settings.getAuthToken());
        setRefreshToken(settings.getRefreshToken());
        // Overwrites the device id that seedConfigRecords wrote into the config table.
        setDeviceId(settings.getDeviceId());
    }


    /**
     * Seeds the identity storage with the singular data records
     * @throws StorageException
     */
    private void seedIdentityRecords() throws StorageException {
        // Check records
        writeRootString("IXPZN", "TYVEI", identityCipher);
        // This is the version record that createTablesIfMissing restores when it cannot be read.
        writeRootIntTo(1, "BOFAJ", identityCipher);

        // Certificates
        writeSecureString("UZWEW", Defaults.primaryCert1);
        writeSecureString("AOSMK", Defaults.primaryCert2);
        writeSecureString("FCMCZ", Defaults.primaryCert3);
        writeSecureString("FIYJZ", Defaults.backupCert1);
        writeSecureString("CEASO", Defaults.backupCert2);
        writeSecureString("KMQUI", Defaults.backupCert3);
    }


    /**
     * Seeds the card storage with the singular data records
     * @throws StorageException
     */
    private void seedCardRecords() throws StorageException {
        // Check records
        writeRootString("FJEAI", "ZXTAF", cardCipher);
        writeRootIntTo(1, "YBTKZ", cardCipher);
    }


    /**
     * Creates Cipher Keys for individual tables
     * @param table String
     * @throws StorageException
     */
    private void createCipherKeys(String table) throws StorageException {
        // Orig Key and VER
        String keyId;
        String verId;
        int tableKey;

        // Xor Key
        String xorId;

        // Each table maps to a fixed set of three root-table record ids: key, version and XOR key.
        // They must match refreshCipherKeys exactly, or the keys written here are never found. An
        // unknown table name throws.
        if (table.equals("JDRJK")) {
            keyId = "VZZGG";
            verId = "FSKSV";
            xorId = "FNCXI";
            tableKey = 1;
        } else if (table.equals("LHTEG")) {
            keyId = "GBDEJ";
            verId = "FFHBZ";
            xorId = "LDDAB";
            tableKey = 1;
        } else if (table.equals("TPBYN")) {
            keyId = "GNMUQ";
            verId = "OYRDM";
            xorId = "HLZGL";
            tableKey = 1;
        } else if (table.equals("HVGAO")) {
            keyId = "YBHEY";
            verId = "DBIYD";
            xorId = "SSCVY";
            tableKey = 1;
        } else if (table.equals("RUNWC")) {
            keyId = "OMXXQ";
            verId = "YZIRQ";
            xorId = "EATIO";
            tableKey = 1;
        } else if (table.equals("JPXBG")) {
            keyId = "XLMUM";
            verId = "ZZATF";
            xorId = "FILCM";
            tableKey = 1;
        } else if (table.equals("OWPAC")) {
            keyId = "NJSGS";
            verId = "ZGUKU";
            xorId = "MVPPR";
            tableKey = 1;
        } else {
            SdkStatus status = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(status);
        }

        // Create
        byte[] defaultKey = Encryptor.randomBytes(16);
        // Both values are 16 random bytes. xorBlocks needs exactly 16 bytes, so any other length
        // here would give an empty cipher key.
        byte[] xorKeyValue = Encryptor.randomBytes(16);

        // Write
        writeRootBlob(defaultKey, keyId);
        // Every table gets version 1.
        writeRootInt(tableKey, verId);
        writeRootBlobAlt(xorKeyValue, xorId);
    }


    /**
     * Refreshes Cipher Keys on launch
     * @param table String
     * @throws StorageException
     */
    private void refreshCipherKeys(String table) throws StorageException {
        // Orig Key and VER
        String keyId;
        String verId;
        String xorId;
        Encryptor cipher;
        byte[] placeholderKey;

        // The same id sets as in createCipherKeys, plus the table's cipher and its Defaults key.
        if (table.equals("JDRJK")) {
            keyId = "VZZGG";
            verId = "FSKSV";
            xorId = "FNCXI";
            cipher = rootCipher;
            placeholderKey = Defaults.rootKey;
        } else if (table.equals("LHTEG")) {
            keyId = "GBDEJ";
            verId = "FFHBZ";
            xorId = "LDDAB";
            cipher = configCipher;
            placeholderKey = Defaults.configKey;
        } else if (table.equals("TPBYN")) {
            keyId = "GNMUQ";
            verId = "OYRDM";
            xorId = "HLZGL";
            cipher = walletCipher;
            placeholderKey = Defaults.walletKey;
        } else if (table.equals("HVGAO")) {
            keyId = "YBHEY";
            verId = "DBIYD";
            xorId = "SSCVY";
            cipher = readerCipher;
            placeholderKey = Defaults.readerKey;
        } else if (table.equals("RUNWC")) {
            keyId = "OMXXQ";
            verId = "YZIRQ";
            xorId = "EATIO";
            cipher = profileCipher;
            placeholderKey = Defaults.profileKey;
        } else if (table.equals("JPXBG")) {
            keyId = "XLMUM";
            verId = "ZZATF";
            xorId = "FILCM";
            cipher = identityCipher;
            placeholderKey = Defaults.identityKey;
        } else if (table.equals("OWPAC")) {
            keyId = "NJSGS";
            verId = "ZGUKU";
            xorId = "MVPPR";
            cipher = cardCipher;
            placeholderKey = Defaults.cardKey;
        } else {
            SdkStatus status = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(status);
        }

        // Read key material
        byte[] xorKey = readRootBlobAlt(xorId);
        // A missing or unreadable version record throws here and aborts the refresh.
        int version = readRootInt(verId);

        // Derive the cipher key
        byte[] cipherKey = xorBlocks(xorKey, placeholderKey);

        // Set keys
        byte[] readKey = readRootBlob(keyId);
        // readKey is the stored random key, and cipherKey is the stored XOR key combined with the
        // Defaults key. These records do not change after creation, so the same keys come back on
        // every launch.
        cipher.setKeys(readKey, cipherKey);

        // Cleanup just to be on the safe side
        xorKey = Defaults.placeholderKey;
        cipherKey = Defaults.placeholderKey;
        placeholderKey = Defaults.placeholderKey;
    }


    /**
     * XORs two blocks and returns the output
     * @param block1 byte[]
     * @param block2 byte[]
     * @return byte[] 16 bytes, or an empty array if the blocks don't fit
     */
    private byte[] xorBlocks(byte[] block1, byte[] block2){
        // Works in place: block1, here the XOR key read from the root table, is modified and
        // returned, not copied.
        if(block1.length != block2.length){
            return new byte[0];
        }

        // Can't XOR
        if(block1.length != 16){
            // Only two 16-byte blocks are combined. Unequal lengths or any other length give an
            // empty array.
            return new byte[0];
        }

        // XOR selected bytes into the first block
        block1[11] ^= block2[11];
        block1[3] ^= block2[3];
        block1[14] ^= block2[4];
        block1[4] ^= block2[5];
        block1[2] ^= block2[6];
        block1[0] ^= block2[7];
        block1[8] ^= block2[12];
        block1[0] ^= block2[0];
        block1[1] ^= block2[1];
        block1[15] ^= block2[2];
        block1[13] ^= block2[13];
        block1[3] ^= block2[14];
        block1[2] ^= block2[15];
        block1[9] ^= block2[9];
        block1[8] ^= block2[8];
        block1[10] ^= block2[10];

        return block1;
    }


    /**
     * Checks for the presence of seed values
     * @return boolean
     * @throws StorageException
     */
    private boolean verifySeeds() throws StorageException {
        String actual;

        // Root records
        actual = readRootString("TOLYM", rootCipher);
        // Each check string was written by its table's seed method with that table's cipher. A
        // mismatch returns false, and a failed decryption throws; createTablesIfMissing turns both
        // into a rebuild.
        if(!actual.equals("WMJYL")){
            return false;
        }

        // Config records
        actual = readRootString("NJRLJ", configCipher);
        if(!actual.equals("RYIBO")){
            return false;
        }

        // Wallet Records
        actual = readRootString("VVZMW", walletCipher);
        if(!actual.equals("HHPHM")){
            return false;
        }

        // Server Records
        actual = readRootString("YMKXY", readerCipher);
        if(!actual.equals("YNCRK")){
            return false;
        }

        // Profile Records
        actual = readRootString("QTJQP", profileCipher);
        if(!actual.equals("BEXKM")){
            return false;
        }

        // Identity Records
        actual = readRootString("TYVEI", identityCipher);
        if(!actual.equals("IXPZN")){
            return false;
        }

        // Card records
        actual = readRootString("ZXTAF", cardCipher);
        if(!actual.equals("FJEAI")){
            return false;
        }

        return true;
    }


    /**
     * Reads an entry from the secure storage and decrypts it
     * @param table String
     * @param fieldId String
     * @param useEncryption boolean
     * @param cipher Encryptor
     * @return byte[]
     * @throws StorageException
     */
    private byte[] readRecord(String table, String fieldId, boolean useEncryption, Encryptor cipher) throws StorageException{
        try {
            // Always reads from secureStore, so card-table records in cacheStore cannot be read
            // through this method.
            byte[] encryptedData = this.secureStore.readRecord(table, fieldId);

            if(useEncryption) {
                encryptedData = cipher.decrypt(encryptedData);
            }

            return encryptedData;
        } catch (EncryptionException|DatabaseException ex){
            // Cipher and database errors keep their own status; anything else becomes
            // INVALID_STORAGE_DATA.
            throw new StorageException(ex.getStatus());
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Writes an entry to the secure storage
     * @param table String
     * @param fieldId String
     * @param data byte[]
     * @param useEncryption boolean
     * @param cipher Encryptor
     * @throws StorageException
     */
    private void writeRecord(String table, String fieldId, byte[] data, boolean useEncryption, Encryptor cipher) throws StorageException {
        byte[] encryptedData = data;

        try {
            // Encrypt if necessary
            if(useEncryption){
                // When useEncryption is false, the cipher argument is not applied.
                encryptedData = cipher.encrypt(encryptedData);
            }

            // Write data
            this.secureStore.writeRecord(table, fieldId, encryptedData);
        } catch (EncryptionException|DatabaseException ex){
            throw new StorageException(ex.getStatus());
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Writes a legacy AVR
     * @param data byte[]
     * @param useEncryption boolean
     * @throws StorageException
     */
    private void writeLegacyBlob(byte[] data, boolean useEncryption) throws StorageException {
        try {
            byte[] encryptedData = data;
            // The recorded length is the plaintext length, taken before encryption.
            // markOldestEntries sums these values, not the sizes actually stored.
            int avrLength = data.length;

            // Encrypt if necessary
            if(useEncryption){
                encryptedData = cardCipher.encrypt(encryptedData);
            }

            // Write data
            cacheStore.insertEntry(encryptedData, avrLength);
        } catch (EncryptionException|DatabaseException ex){
            throw new StorageException(ex.getStatus());
        } catch (Exception ex){
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "Error", ex);
            throw new StorageException(status);
        }
    }


    /**
     * Logs a message
     * @param message String
     */
    private void logMessage(String message){
        CoreUtils.log("StorageManager", message);
    }
}
