package com.telmerex.mobile.sdk.crypto2;

import com.telmerex.mobile.sdk.crypto.CipherException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for cryptographic operations, like encryption, decryption, hashing, etc.
 * 
 */
public final class CryptoHelper {
    private Cipher decryptCipher;
    private Cipher encryptCipher;
    private Cipher ecbCipher;
    private Cipher cbcNoPadCipher;
    private MessageDigest digest;
    private IvParameterSpec defaultIv = null;
    private SecretKeySpec defaultKey = null;
    private SecretKeySpec aesKeyTemp = null;
    private byte[] ivBytes;
    private byte[] keyBytes;
    private SecretKeySpec aesKey;
    private IvParameterSpec ivSpec;
    /**
     * Guards the shared ciphers, the digest and the key and IV fields.
     */
    private final Object lock = new Object();
    private KeyHolder keyHolder;

    /**
     * Constructor the Crypto Helper.
     */
    public CryptoHelper() throws CipherException {
        // Every cipher and the digest are created once here and then reused. Any lookup failure is
        // wrapped as CipherException, so no instance exists without them.
        try {
            ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
            cbcNoPadCipher = Cipher.getInstance("AES/CBC/NoPadding");
            keyHolder = new KeyHolder();
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CipherException("Error during Crypto Lib init", e);
        } catch (Exception e) {
            throw new CipherException("Error during Crypto Lib init", e);
        }
    }

    /** 
     * Method for getting random bytes.
     * @param byteLength Length in byte
     * @return Byte array with random values
     */
    public static byte[] randomBytes(int byteLength) throws CipherException {
        // Only zero is rejected here. A negative length makes the allocation below throw
        // NegativeArraySizeException, outside the try, so it is not wrapped.
        if (byteLength == 0) {
            throw new CipherException("Wrong length");
        }

        byte[] result = new byte[byteLength];
        try {
            SecureRandom random = new SecureRandom();
            random.nextBytes(result);
            return result;
        } catch (Exception e) {
            throw new CipherException("Error during random generator", e);
        }
    }

    /**
     * Re-arms the decrypt cipher with the current aesKey and ivSpec, so the next doFinal starts
     * again from that IV.
     */
    private void reinitDecrypt() throws GeneralSecurityException {
        decryptCipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
    }

    private void reinitEncrypt() throws GeneralSecurityException {
        encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
    }

    /**
     * Method for calculate a hash of a block of data using SHA-256.
     * @param msg Data to be hashed.
     * @return The calculated hash.
     */
    public final byte[] sha256(byte[] msg) throws CipherException {
        if (msg == null) {
            throw new CipherException("Data must not be null");
        }

        // The digest instance is shared. reset drops any leftover input before this message is
        // hashed.
        synchronized (lock) {
            digest.reset();
            return digest.digest(msg);
        }
    }

    /**
     * Method for setting the keys needed by the crypto engine.
     * @param iv Aes iv to be used.
     * @param key Aes key to be used.
     */
    public void setKeys(byte[] iv, byte[] key) throws CipherException {
        // Copies are stored, so later changes to the caller's arrays do not alter the key or IV. A
        // null argument throws here, before the try.
        synchronized (lock) {
            ivBytes = iv.clone();
            keyBytes = key.clone();
            try {
                aesKey = new SecretKeySpec(keyBytes, "AES");
                ivSpec = new IvParameterSpec(ivBytes);
                // Both ciphers are armed with the new key. A key or IV of unsupported length fails
                // here and comes out as CipherException.
                reinitDecrypt();
                reinitEncrypt();
            } catch (Exception e) {
                throw new CipherException(e);
            }
        }
    }

    /**
     * Method for decrypting a block of data in CBC mode, using the currently active keys.
     * @param data Data to be decrypted.
     * @return Decrypted data.
     */
    public byte[] cbcDecrypt(byte[] data) {
        byte[] result;
        synchronized (lock) {
            try {
                // doFinal returns the cipher to its initialised state, so every call starts from
                // the same IV.
                result = decryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    // After a failed doFinal the cipher is re-armed so the next call can run. The
                    // original error is thrown either way.
                    reinitDecrypt();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
        return result;
    }

    /**
     * Method for encrypting a block of data in CBC mode, using the currently active keys.
     * @param data Data to be encrypted.
     * @return Encrypted data.
     */
    public byte[] cbcEncrypt(byte[] data) {
        byte[] result;
        synchronized (lock) {
            try {
                result = encryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    reinitEncrypt();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
        return result;
    }

    /**
     * Method for decrypting a block of data in CBC mode with a given key.
     * @param data Data to be decrypted.
     * @param key AES key for decryption.
     * @param iv AES nonce for decryption, must be 16 bytes long.
     * @return Decrypted data.
     */
    public byte[] decryptWithKey(byte[] data, byte[] key, byte[] iv) throws CipherException {
        byte[] result;
        synchronized (lock) {
            try {
                // From here on cbcDecrypt also uses this key and IV. The encrypt cipher keeps its
                // earlier key until it is re-initialised.
                ivSpec = new IvParameterSpec(iv);
                aesKey = new SecretKeySpec(key, "AES");
                reinitDecrypt();
                result = decryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    reinitDecrypt();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
        return result;
    }

    /**
     * Method for encrypting a block of data in CBC mode with a given key.
     * @param data Data to be encrypted.
     * @param key AES key for encryption.
     * @param iv AES nonce for encryption, must be 16 bytes long.
     * @return Encrypted data.
     */
    public byte[] encryptWithKey(byte[] data, byte[] key, byte[] iv) throws CipherException {
        byte[] result;
        synchronized (lock) {
            try {
                // From here on cbcEncrypt also uses this key and IV. The decrypt cipher keeps its
                // earlier key until it is re-initialised.
                ivSpec = new IvParameterSpec(iv);
                aesKey = new SecretKeySpec(key, "AES");
                reinitEncrypt();
                result = encryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    reinitEncrypt();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
        return result;
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
