/*
 * Holds symmetric key parts for each key id, protected by an AES-256 CBC key kept in the Android
 * Keystore. connect turns the security category and usage into a fixed alias and loads the
 * Keystore once into a static field that all instances share. It creates the key if the alias is
 * missing, then prepares an AES/CBC/PKCS7Padding cipher; transmit and store use that key and
 * cipher, so connect must run before them. transmit makes a random 32-byte part and returns it
 * encrypted under a caller IV, store decrypts a part and keeps it, and getKeyPart hands a kept
 * part back. detectSecurityLevel probes the device's protection with a throwaway key.
 */
package com.telmerex.mobile.sdk.keystore;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.channel.SdkException2;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreSecureChannel extends KeyStoreScBase {
    /**
     * Static, so every instance shares one loaded Keystore; deleteKeyEntry and isKeyInHardware
     * dereference it directly, so ensureKeyStoreLoaded has to run before them.
     */
    private static KeyStore keyStore;
    /**
     * Set by connect and re-initialised at the start of every encrypt or decrypt call, so its mode
     * always comes from the most recent call.
     */
    private Cipher cipher3;
    private SecretKey secretKey;
    /**
     * Plain key parts by key id; put replaces any earlier part under the same id, and connect
     * never clears the map.
     */
    private SparseArray<byte[]> keyBlocks = new SparseArray<>();

    public KeyStoreSecureChannel() {
        super.setKeyStoreTag("KeyStoreSc45");
    }

    private String aliasFor(SecurityCategory2 securityCategory,
                            KeystoreUsage keystoreUsage) throws SdkException2 {

        // Two categories times two usages give four aliases; any other pair, including other
        // SecurityCategory2 values, ends in SdkException2, which connect wraps again as "Error
        // initializing".
        switch (securityCategory) {
            case OS_PROTECTION:
                switch (keystoreUsage) {
                    case READER_PLUGIN:
                        return "SGDKB";
                    case CORE:
                        return "ACQDE";
                    default:
                        throw new SdkException2("Error");
                }
            case HW_PROTECTION:
                switch (keystoreUsage) {
                    case READER_PLUGIN:
                        return "MTXEJ";
                    case CORE:
                        return "EHZPC";
                    default:
                        throw new SdkException2("Error");
                }
        }
        throw new SdkException2("Error");
    }

    private byte[] encryptCbc(byte[] inputData, byte[] initializationVector) throws SdkException2 {
        try {
            // The Keystore key was generated with randomized encryption not required, which is
            // what allows encryption with a caller-supplied IV. AES-CBC needs a 16-byte IV,
            // otherwise init fails and this throws SdkException2.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);
            this.cipher3.init(Cipher.ENCRYPT_MODE, this.secretKey, ivParameterSpec);
            // doFinal adds PKCS7 padding, so a 32-byte input, an exact multiple of the 16-byte
            // block, gains a full padding block and comes out as 48 bytes.
            return this.cipher3.doFinal(inputData);
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    private byte[] decryptCbc(byte[] encryptedData, byte[] initializationVector) throws SdkException2 {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);
            this.cipher3.init(Cipher.DECRYPT_MODE, this.secretKey, ivParameterSpec);
            // PKCS7 is checked on the last block, so with ciphertext longer than one block a wrong
            // IV only garbles the first 16 bytes of output and raises no error.
            return this.cipher3.doFinal(encryptedData);
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    private void deleteKeyEntry(String keyAlias) throws SdkException2 {
        try {
            // Used both to drop the probe key and to clear a half-made alias in connect; any
            // KeyStoreException surfaces as SdkException2.
            KeyStoreSecureChannel.keyStore.deleteEntry(keyAlias);
        } catch (KeyStoreException e) {
            throw new SdkException2(e);
        }
    }

    private boolean createHardwareKey(String keyAlias, boolean delete) {
        boolean result = false;
        // StrongBox can only be requested from API 28 on, so older devices get false without the
        // Keystore being touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // If the device has no StrongBox, generateKey throws and the catch below leaves
                // the result false.
                KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(false)
                        .setIsStrongBoxBacked(true)
                        .build();

                keyGenerator.init(parameterSpec);
                keyGenerator.generateKey();
                // The result is whether the new key reports being inside secure hardware, not
                // merely whether generation worked; if isKeyInHardware throws, the catch returns
                // false.
                result = isKeyInHardware(keyAlias);
                // result is assigned before the delete, so a failing delete is swallowed and the
                // check's value is still returned.
                if (delete)
                    deleteKeyEntry(keyAlias);

                return result;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private boolean createSoftwareKey(String keyAlias, boolean delete) {
        boolean result = false;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(false)
                    .build();

            keyGenerator.init(parameterSpec);
            keyGenerator.generateKey();
            // As in createHardwareKey, this is true only when the generated key reports
            // isInsideSecureHardware; any exception gives false.
            result = isKeyInHardware(keyAlias);
            if (delete)
                deleteKeyEntry(keyAlias);

            return result;
        } catch (Exception ignored) {

        }
        return result;
    }

    private void ensureKeyStoreLoaded() throws SdkException2 {
        // Only the first call loads; AndroidKeyStore is opened with load(null), since it takes no
        // stream or password.
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (Exception e) {
                throw new SdkException2(e);
            }
        }
    }

    private boolean isKeyInHardware(String keyAlias) {
        try {
            // A missing alias, a non-secret entry (ClassCastException) or a failed KeyInfo lookup
            // all fall through to the RuntimeException below.
            KeyStore.SecretKeyEntry sk = (KeyStore.SecretKeyEntry)keyStore.getEntry(keyAlias, null);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(sk.getSecretKey().getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(sk.getSecretKey(), KeyInfo.class);

            return keyInfo.isInsideSecureHardware();
        } catch (Exception ignored) {

        }

        throw new RuntimeException("Invalid key");
    }

    @Override
    public void connect(SecurityCategory2 securityCategory, KeystoreUsage keystoreUsage) throws SdkException2 {
        try {
            super.initEngine();
            String keyAlias = this.aliasFor(securityCategory, keystoreUsage);
            // protectionLevel is set before the key is found or made, so it holds the new category
            // even if a later step throws.
            this.protectionLevel = securityCategory;
            this.ensureKeyStoreLoaded();
            // An existing alias is reused as it is, so the create-and-check path runs only when
            // the key is first made.
            if (!KeyStoreSecureChannel.keyStore.containsAlias(keyAlias)) {
                boolean created = securityCategory == SecurityCategory2.HW_PROTECTION ? this.createHardwareKey(keyAlias, false) : this.createSoftwareKey(keyAlias, false);
                if (!created) {
                    // Removes any entry that generation left behind before failing, so the next
                    // connect attempts creation again.
                    this.deleteKeyEntry(keyAlias);
                    throw new SdkException2("Error during init");
                }
            }
            KeyStore.SecretKeyEntry sk = (KeyStore.SecretKeyEntry)KeyStoreSecureChannel.keyStore.getEntry(keyAlias, null);
            if (sk == null) {
                throw new SdkException2("Error during init");
            }
            this.secretKey = sk.getSecretKey();
            // The transformation matches the block mode and padding the key was generated with.
            this.cipher3 = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (Exception e) {
            throw new SdkException2("Error initializing", e);
        }
    }

    @Override
    public byte[] transmit(int keyId, byte[] initializationVector) throws SdkException2 {
        // The plain part stays in keyBlocks and only its 48-byte ciphertext is returned; it is
        // stored before encryption, so it stays even if encryption throws.
        byte[] keyMaterial = super.randomBytes(32);
        this.keyBlocks.put(keyId, keyMaterial);
        return this.encryptCbc(keyMaterial, initializationVector);
    }

    @Override
    public void store(int keyId, byte[] encryptedData, byte[] initializationVector) throws SdkException2 {
        // On any decryption failure nothing is stored and the earlier part for keyId, if any,
        // remains.
        byte[] decryptedKey = this.decryptCbc(encryptedData, initializationVector);
        this.keyBlocks.put(keyId, decryptedKey);
    }

    @Override
    public byte[] exchange(int keyId, byte[] encryptedData, byte[] initializationVector) throws SdkException2 {
        throw new SdkException2("Not Implemented");
    }

    @Override
    public void update(int keyId, byte[] encryptedData, byte[] keyBlock, byte[] initializationVector) throws SdkException2 {
        throw new SdkException2("Not Implemented");
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public boolean isOpen() {
        // Reports open even before connect has run; isSecured likewise always reports false.
        return true;
    }

    @Override
    public byte[] getAnswer() throws SdkException2 {
        throw new SdkException2("Not Implemented");
    }

    @Override
    protected byte[] getKeyPart(int keyId) throws SdkException2 {
        // Returns the stored array itself, so a caller who edits it changes the kept part; an id
        // never transmitted or stored throws.
        byte[] retVal = this.keyBlocks.get(keyId);
        if (retVal != null) {
            return retVal;
        }
        throw new SdkException2("Error");
    }

    /**
     * Tries a StrongBox key first, then a plain one, each under the alias TestKey and deleted
     * right after. Both creators return true only for keys in secure hardware, so a device that
     * keeps keys only in software ends in the exception below.
     */
    SecurityCategory2 detectSecurityLevel() throws SdkException2 {
        this.ensureKeyStoreLoaded();
        if (this.createHardwareKey("TestKey", true)) {
            return SecurityCategory2.HW_PROTECTION;
        } else if (this.createSoftwareKey("TestKey", true)) {
            return SecurityCategory2.OS_PROTECTION;
        }

        throw new SdkException2("Problem detecting Security category");
    }
}
