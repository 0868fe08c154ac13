/*
 * Keeps wallet settings and card records in a SQLite database through DatabaseHelper, and decrypts
 * most values with an Encryptor. init must run first: it opens the helper, initialises the cipher
 * and reads the stored IV from TABLE_CONFIG, then sets up the cipher only when an IV exists and
 * records the outcome in reset. The getters read one record from TABLE_CONFIG, TABLE_BLE or
 * TABLE_CARDS, decrypt it, and then either return the raw bytes or deserialise them. The IV and
 * the storage-converted flag in TABLE_CONVERTED are stored without encryption. Most failures are
 * rethrown as WalletException.
 */
package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.elrevia.params.WalletApplication;
import com.telmerex.mobile.sdk.serializer.ObjectSerializationException;
import com.telmerex.mobile.sdk.serializer.ObjectSerializer;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.DatabaseException;
import com.telmerex.mobile.sdk.crypto.EncryptionException;
import com.telmerex.mobile.sdk.crypto.Encryptor;

import java.util.ArrayList;
import java.util.List;

public class WalletStorage {

    // Placeholder for the storage key
    private final byte[] key = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Context context;
    private String name;
    private int version;
    /**
     * Null until init runs; every other method dereferences it, so init must be called first.
     */
    private DatabaseHelper database;
    private byte[] iv;
    /**
     * True from construction until loadIv finds an IV, and set to true again if the cipher throws
     * EncryptionException; while it is true, cipher.setup has not completed.
     */
    private boolean reset;
    private Encryptor cipher;

    public WalletStorage(Context context, String name, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
        this.database = null;
        this.reset = true;
    }

    /**
     * An EncryptionException from the cipher leaves reset true and the method returns normally,
     * while a database failure in loadIv propagates as WalletException. cipher.setup reads the IV
     * from the database again instead of using the iv field.
     */
    public void init() throws WalletException {
        try {
            this.database = new DatabaseHelper(context, name, version);
            this.cipher = new Encryptor();
            this.cipher.init();
            loadIv();
            if (!reset) {
                cipher.setup(getIv(), key);
            }
        } catch (EncryptionException e) {
            this.reset = true;
        }
    }

    public boolean getReset() {
        return reset;
    }

    public void dropTable(String name) throws WalletException {
        try {
            database.dropTable(name);
        } catch (DatabaseException e) {
            throw new WalletException(e);
        }
    }

    /**
     * Returns the IV record as stored, without decryption, or null when TABLE_CONFIG has no IV
     * row.
     */
    public byte[] getIv() throws WalletException {
        byte[] iv = null;
        try {
            iv = database.readRecord("TABLE_CONFIG", "IV");
        } catch (DatabaseException e) {
            throw new WalletException(e);
        }
        return iv;
    }

    /**
     * Decrypts each card record in the descending id order of readAllRecords. Each record is tried
     * first with WalletApplication.deserialise and, if that throws or returns null, then with
     * ObjectSerializer. When ObjectSerializer also throws ObjectSerializationException, a null
     * entry is still added, so the list keeps one element per stored record.
     */
    public List<WalletApplication> getWallets() throws WalletException{
        List<WalletApplication> wallets  = null;
        try {
            wallets = new ArrayList<WalletApplication>();
            ArrayList<byte[]> cards = database.readAllRecords("TABLE_CARDS");
            if (cards == null) {
                return null;
            }
            for(byte[] card : cards) {
                WalletApplication app = null;
                byte[] decrypted = cipher.decrypt(card);
                try {
                    app = WalletApplication.deserialise(decrypted);
                } catch (Exception e) {
                    String exceptionMsg;
                    if (e.getMessage() == null) {
                        exceptionMsg = "IOException: WalletApplication.deserialise()";
                    } else {
                        exceptionMsg = e.getMessage();
                    }
                }
                if(app == null) {
                    try {
                        app = (WalletApplication)ObjectSerializer.deserialize(decrypted);
                    } catch (ObjectSerializationException x) {
                        // do nothing
                    }
                }
                wallets.add(app);
            }
        } catch (DatabaseException e) {
            throw new WalletException(e);
        } catch (EncryptionException e) {
            throw new WalletException(e);
        } catch (Exception e) {
            throw new WalletException(e);
        }
        return wallets;
    }

    /**
     * A null result from decrypt, or a decrypted first byte of 0, means not registered; any other
     * first byte means registered. An empty decrypted array makes decrypted[0] throw, which
     * surfaces as WalletException.
     */
    public boolean isKeyRegistered() throws WalletException {
        try {
            byte[] encrypted = database.readRecord("TABLE_CONFIG", "KEY_REGISTERED");
            byte[] decrypted = cipher.decrypt(encrypted);
            if (decrypted == null) {
                return false;
            } else if (decrypted[0] == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Returns the decrypted bytes directly, without deserialisation.
     */
    public byte[] getDeviceId() throws WalletException {
        try {
            byte[] encrypted = database.readRecord("TABLE_CONFIG", "KEY_DEVICEID");
            byte[] decrypted = cipher.decrypt(encrypted);
            return decrypted;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * The decrypted bytes must hold a serialised String; any other type fails the cast and
     * surfaces as WalletException.
     */
    public String getGcmToken() throws WalletException {
        try {
            byte[] encrypted = database.readRecord("TABLE_CONFIG", "GCM_TOKEN");
            byte[] decrypted = cipher.decrypt(encrypted);
            String token = (String) ObjectSerializer.deserialize(decrypted);
            return token;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    public String getWalletInstanceId() throws WalletException {
        try {
            byte[] encrypted = database.readRecord("TABLE_CONFIG", "KEY_WALLET_INSTANCE_ID");
            byte[] decrypted = cipher.decrypt(encrypted);
            if (decrypted == null) {
                return null;
            }
            String walletId = (String) ObjectSerializer.deserialize(decrypted);
            return walletId;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * The key parameter is the record id in TABLE_BLE and hides the cipher key field inside this
     * method. A null result from decrypt gives null.
     */
    public String getBleValue(String key) throws WalletException {
        try {
            byte[] encrypted = database.readRecord("TABLE_BLE", key);
            byte[] decrypted = cipher.decrypt(encrypted);
            if (decrypted == null) {
                return null;
            }
            String value = (String) ObjectSerializer.deserialize(decrypted);
            return value;
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Set storage converted value.
     *
     * @param value The value.
     * @throws WalletException Wallet exeption.
     */
    public void setStorageConverted(boolean value) throws WalletException {
        // Stores the flag unencrypted as one byte, 0x01 for true and 0x02 for false, which keeps
        // both values distinct from the 0x00 that getStorageConvertedState returns when nothing is
        // stored.
        try {
            database.createTable("TABLE_CONVERTED", false);
            byte[] toSave = new byte[1];
            if (value) {
                toSave[0] = 0x01;
            } else {
                toSave[0] = 0x02;
            }
            database.writeRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED", toSave);
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }

    /**
     * Get storage converted value;
     */
    public byte getStorageConvertedState() {
        // Returns 0x01 after setStorageConverted(true) and 0x02 after setStorageConverted(false).
        // It returns 0x00 when no record exists, when the record is empty, or when any exception
        // is caught here.
        try {
            byte[] result = database.readRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED");
            if (result == null) {
                return 0x00;
            } else if (result.length > 0) {
                return result[0];
            }
        } catch (Exception e) {
        }
        return 0x00;
    }

    /**
     * Sets reset from whether an IV record exists, so a null IV gives reset true. The
     * WalletException thrown by getIv is wrapped in a second WalletException.
     */
    private void loadIv() throws WalletException{
        try {
           this.iv = getIv();
           if(this.iv == null) {
            this.reset =true;
           } else {
            this.reset = false;
           }
        } catch (Exception e) {
            throw new WalletException(e);
        }
    }
}
