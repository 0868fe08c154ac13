package com.telmerex.mobile.sdk.keystore2;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.provider.SecureChannelException;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

/**
 * This class takes care of the whole Android Keystore TEE handling.
 * 
 */
public class AndroidKeyStoreHandler extends KeyStoreScBase {

    // The android keystore, loaded on first use
    private static KeyStore keyStore2;

    private SecretKey secretKey;
    private Cipher cipher4;
    private SparseArray entries = new SparseArray();

    /**
     * Constructs a new instance of the handler.
     */
    public AndroidKeyStoreHandler() {

        super();
        this.setModuleName("KeyStoreSc45");
    }

    /**
     * Return the key alias of the security category and usage.
     * 
     * @param protection
     * @param domain
     * @return key alias
     * @throws SecureChannelException
     */
    private String keyAliasFor(
            SecurityCategory2 protection,
            KeystoreUsage domain
    ) throws SecureChannelException {

        switch (protection) {
            case OS_PROTECTION:
                // SC os core
                if (domain == KeystoreUsage.CORE) {
                    return "ACQDE";
                }
                // SC os reader plugin
                if (domain == KeystoreUsage.READER_PLUGIN) {
                    return "SGDKB";
                }
                break;
            case HW_PROTECTION:
                // SC hw core
                if (domain == KeystoreUsage.CORE) {
                    return "EHZPC";
                }
                // SC hw reader plugin
                if (domain == KeystoreUsage.READER_PLUGIN) {
                    return "MTXEJ";
                }
                break;
            default:
                throw new SecureChannelException("Error");
        }

        // this should not be reached
        throw new SecureChannelException("Error");
    }

    /**
     * Encrypt plaintext with key and IV.
     *
     * @param plaintext
     * @param iv
     * @return encrypted data
     */
    @SneakyThrows
    private byte[] encryptBlock(byte[] plaintext, byte[] iv) {
        byte[] cipherText;
        // initialise AndroidKeyStore cipher

        try {
            IvParameterSpec mIvParameterSpec = new IvParameterSpec(iv);
            cipher4.init(Cipher.ENCRYPT_MODE, secretKey, mIvParameterSpec);
            cipherText = cipher4.doFinal(plaintext);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }

        return cipherText;
    }

    /**
     * Decrypt ciphertext with key and IV.
     *
     * @param ciphertext
     * @param iv
     * @return the decrypted data
     */
    @SneakyThrows
    private byte[] decryptBlock(
            byte[] ciphertext, byte[] iv
    ) {
        byte[] plaintext;
        // initialise AndroidKeyStore cipher

        try {
            IvParameterSpec mIvParameterSpec = new IvParameterSpec(iv);
            cipher4.init(Cipher.DECRYPT_MODE, secretKey, mIvParameterSpec);
            plaintext = cipher4.doFinal(ciphertext);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }

        return plaintext;
    }

    /**
     * Deletes the key with the given alias from the Android Keystore
     *
     * @param keyAlias
     *            the alias of the key to be deleted
     * @throws {@link SecureChannelException}
     */
    private void deleteKey(final String keyAlias) throws SecureChannelException {

        try {
            keyStore2.deleteEntry(keyAlias);
        } catch (KeyStoreException e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Generates a StrongBox key and stores it under the specified keyAlias in the
     * Android keystore.
     * 
     * @param keyAlias
     * @param deleteKey
     * @return true if strongbox is supported
     */
    private boolean generateStrongBoxKey(String keyAlias, boolean deleteKey) {
        boolean isStrongboxBacked = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return isStrongboxBacked;
        }

        // Generate key using keygenparameterspec
        try {
            KeyGenerator mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            final KeyGenParameterSpec keyGenParameterSpec;
            keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(false)
                    .setIsStrongBoxBacked(true)
                    .build();
            mKeyGenerator.init(keyGenParameterSpec);
            mKeyGenerator.generateKey();

            isStrongboxBacked = isKeyInSecureHardware(keyAlias);
            // delete the key
            if (deleteKey) {
                deleteKey(keyAlias);
            }
        } catch (Exception ex) {
            // do nothing here. StrongBox not supported
        }

        return isStrongboxBacked;
    }

    /**
     * Generates a TEE key and stores it under the specified keyAlias in the
     * Android keystore.
     * 
     * @param keyAlias
     * @param deleteKey
     * @return true if the key is inside secure hardware
     */
    private boolean generateKey(String keyAlias, boolean deleteKey) {
        boolean isTeeBacked = false;

        try {
            // Generate key using keygenparameterspec.
            KeyGenerator mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            final KeyGenParameterSpec keyGenParameterSpec;
            keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(false)
                    .build();
            mKeyGenerator.init(keyGenParameterSpec);
            mKeyGenerator.generateKey();
            isTeeBacked = isKeyInSecureHardware(keyAlias);
            // delete the key if the flag deleteKey is set.
            if (deleteKey) {
                deleteKey(keyAlias);
            }
        } catch (Exception e) {
            // TEE not supported.
        }
        return isTeeBacked;
    }

    /**
     * Loads the key store.
     *
     * @throws SecureChannelException
     */
    private void loadKeyStore() throws SecureChannelException {

        if (keyStore2 == null) {
            try {
                keyStore2 = KeyStore.getInstance("AndroidKeyStore");
                keyStore2.load(null);
            } catch (Exception e) {
                throw new SecureChannelException(e);
            }
        }
    }

    /**
     * Checks if the key of keyAlias is fetched via the secure hardware
     *
     * @param keyAlias
     * @return true if the key is from secure hardware
     */
    private boolean isKeyInSecureHardware(String keyAlias) {

        try {
            final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore2.getEntry(
                    keyAlias, null);
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(entry.getSecretKey()
                    .getAlgorithm(), "AndroidKeyStore");
            final KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(entry.getSecretKey(),
                    KeyInfo.class);
            return keyInfo.isInsideSecureHardware();

        } catch (Exception e) {
            throw new RuntimeException("Invalid key");
        }
    }

    /**
     * Initialize the reader key store.
     */
    @Override
    public void init(final SecurityCategory2 protection, final KeystoreUsage domain) throws SecureChannelException {

        try {
            super.initCipher();
            final String keyAlias = keyAliasFor(protection, domain);

            // store values internal
            this.keyStore = protection;

            // load android keystore
            loadKeyStore();

            // if key does not exits, then generate it
            if (!keyStore2.containsAlias(keyAlias)) {
                boolean generationSuccessful;
                // if protection is HW check if StrongBox is available else generate using TEE
                if (protection == SecurityCategory2.HW_PROTECTION) {
                    generationSuccessful = generateStrongBoxKey(keyAlias, false);
                } else {
                    generationSuccessful = generateKey(keyAlias, false);
                }
                if (!generationSuccessful) {
                    deleteKey(keyAlias);
                    throw new SecureChannelException("Error during init");
                }
            }
            // get key and initialise ciphers
            final KeyStore.SecretKeyEntry loadedKey = (KeyStore.SecretKeyEntry) keyStore2.getEntry(
                    keyAlias, null);

            if (loadedKey == null) {
                throw new SecureChannelException("Error during init");
            }

            this.secretKey = loadedKey.getSecretKey();
            cipher4 = Cipher.getInstance("AES/CBC/PKCS7Padding");

        } catch (Exception e) {
            throw new SecureChannelException("Error initializing", e);
        }
    }

    /**
     * Generates a random secret for the target and returns it encrypted,
     * using the given data as IV.
     */
    @Override
    public byte[] transmit(final int target, final byte[] data) {
        final byte[] memMessage = randomBytes(32);
        entries.put(target, memMessage);
        return encryptBlock(memMessage, data);
    }

    /**
     * Decrypt given data with the key specified.
     */
    @Override
    public void store(int target, byte[] content, byte[] encN) {
        final byte[] memMessage = decryptBlock(content, encN);
        entries.put(target, memMessage);
    }

    @Override
    public byte[] wrapKey(int keyType, byte[] keyBlob, byte[] iv) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    @Override
    public void importKey(int keyType, byte[] keyBlob, byte[] iv, byte[] keyBlobClear) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    /**
     * Return true if the store is ready
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isHardwareBacked() {
        return true;
    }

    @Override
    public byte[] generateNonce() throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    @Override
    @SneakyThrows
    protected byte[] makeBlock(int source) {
        byte[] out = (byte[]) entries.get(source);
        if (out != null)
            return out;

        throw new SecureChannelException("Error");
    }
}
