/*
 * Bundles several AES tools that share this object's state. One ECB key serves encryptEcb,
 * encryptCbc and decryptCbc. A pair of PKCS5 CBC ciphers is keyed through setKeys or the WithKey
 * methods. A CMAC runs on CmacEngine, and SHA-256 hashing is also offered. generateSessionKeys
 * XORs a card random and a phone random into a temporary ECB key, then ECB-encrypts two generation
 * blocks with it. applySessionKey loads those results into the CMAC and ECB slots, so it depends
 * on generateSessionKeys having run first; both calls replace the ECB key that the other methods
 * use.
 */
package com.telmerex.mobile.sdk.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AesCrypto class provides AES ECB and AES CBC encryption/decryption,
 * CMAC and SHA-256 utilities.
 */
public final class AesCrypto {
    /**
     * Read by encryptEcb, encryptCbc and decryptCbc, which refuse to run while it is still null.
     */
    private SecretKeySpec ecbKeySpec = null;
    /**
     * sessionIvSpec and sessionKeySpec are used whenever either PKCS5 cipher is re-initialised;
     * setKeys and both WithKey methods overwrite them.
     */
    private IvParameterSpec sessionIvSpec;
    private SecretKeySpec sessionKeySpec;
    private IvParameterSpec ivSpec = null;
    private Cipher cbcCipher;
    private Cipher ecbCipher;

    /**
     * There is one cipher per direction, so each can stay initialised with the session key and IV
     * between calls.
     */
    private Cipher pkcs5DecryptCipher;
    private Cipher pkcs5EncryptCipher;

    /**
     * Kept so that cmacUpdateWithIv can restart the CMAC with a new IV but the same key.
     */
    private SecretKeySpec cmacKeySpec = null;

    private MessageDigest digest;
    /**
     * lock serialises the four PKCS5 methods, setKeys and hash; the ECB, CBC and CMAC methods are
     * not guarded by it.
     */
    private final Object lock = new Object();

    private byte[] iv;
    private byte[] key;

    /**
     * Written by generateSessionKeys and read by applySessionKey; both stay null until the first
     * derivation.
     */
    private byte[] sessionEncKey;
    private byte[] sessionMacKey;

    private CmacEngine cmacEngine;

    /**
     * A provider failure of any kind becomes a CipherException, so a constructed object has all of
     * its ciphers, the CMAC engine and the digest.
     */
    public AesCrypto() throws CipherException {
        try {
            ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
            cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
            cmacEngine = new CmacEngine();

            pkcs5EncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            pkcs5DecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CipherException("Error during Crypto Lib init", e);
        } catch (Exception e) {
            throw new CipherException("Error during Crypto Lib init", e);
        }
    }

    public static byte[] randomBytes(final int length) throws CipherException {
        // Only zero is rejected here. A new SecureRandom is created on every call.
        if (length == 0) {
            throw new CipherException("Wrong length");
        }
        byte[] response = new byte[length];
        try {
            SecureRandom random = new SecureRandom();
            random.nextBytes(response);

        } catch (Exception e) {
            throw new CipherException("Error during random generator", e);
        }

        return response;
    }

    private void initDecryptCipher() throws InvalidKeyException, InvalidAlgorithmParameterException {
        pkcs5DecryptCipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, sessionIvSpec);
    }

    private void initEncryptCipher() throws InvalidKeyException, InvalidAlgorithmParameterException {
        pkcs5EncryptCipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, sessionIvSpec);
    }

    private void initCmac(final SecretKeySpec key, final IvParameterSpec iv)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cmacEngine.init(key, iv);
    }

    private void checkBlock(CryptoAlgorithms.Algorithm algorithmType, int length) throws CipherException {
        // Only AES-128 is accepted. length & 0x0F is the remainder mod 16: 20 gives 4 and is
        // rejected, while 32 gives 0 and passes. A length of 0 passes this test but fails the
        // minimum-size check below.
        if (algorithmType == CryptoAlgorithms.Algorithm.eAlgo_AES128) {
            if ((length & 0x0F) != 0)
                throw new CipherException("Data is not block aligned");

            if (length < 16) {
                throw new CipherException("Be at least as large as the minimum block size");
            }
        } else {
            throw new CipherException("Not supported Algorithm");
        }
    }

    /**
     * XORs Y into X in place and returns X itself, so the caller's array is changed; CmacEngine
     * uses it on every block. Unequal lengths, or any length other than 16, leave X untouched and
     * return an empty array.
     */
    static byte[] xorBlocks(byte[] X, byte[] Y) {
        if (X.length == Y.length) {
            if (X.length == 16) {
                X[0] = (byte) (X[0] ^ Y[0]);
                X[1] = (byte) (X[1] ^ Y[1]);
                X[2] = (byte) (X[2] ^ Y[2]);
                X[3] = (byte) (X[3] ^ Y[3]);
                X[4] = (byte) (X[4] ^ Y[4]);
                X[5] = (byte) (X[5] ^ Y[5]);
                X[6] = (byte) (X[6] ^ Y[6]);
                X[7] = (byte) (X[7] ^ Y[7]);
                X[8] = (byte) (X[8] ^ Y[8]);
                X[9] = (byte) (X[9] ^ Y[9]);
                X[10] = (byte) (X[10] ^ Y[10]);
                X[11] = (byte) (X[11] ^ Y[11]);
                X[12] = (byte) (X[12] ^ Y[12]);
                X[13] = (byte) (X[13] ^ Y[13]);
                X[14] = (byte) (X[14] ^ Y[14]);
                X[15] = (byte) (X[15] ^ Y[15]);
                return X;
            }
        }
        return new byte[0];
    }

    public final byte[] hash(final byte[] data) throws CipherException {
        // reset drops any leftover input before the one-shot digest, and the lock stops two
        // threads from mixing their input in the shared MessageDigest.
        if (data != null) {
            synchronized (lock) {
                digest.reset();
                return digest.digest(data);
            }
        } else
            throw new CipherException("Data must not be null");
    }

    public void setCmacKey(final byte[] key, final byte[] iv) throws CipherException {
        if (cmacEngine == null) {
            throw new CipherException("CMAC engine not ready");
        }

        if (key.length != 16) {
            throw new CipherException("Wrong key length");
        }

        try {
            cmacKeySpec = new SecretKeySpec(key, "AES");
            // A null iv makes CmacEngine start the chain from a zero block.
            if (iv == null) {
                ivSpec = null;
            } else {
                ivSpec = new IvParameterSpec(iv);
            }
            // Re-initialising discards any data buffered by earlier updates and recomputes both
            // subkeys.
            initCmac(cmacKeySpec, ivSpec);
        } catch (IllegalArgumentException e) {
            throw new CipherException("Wrong key", e);
        } catch (InvalidKeyException e) {
            throw new CipherException("Wrong key", e);
        } catch (Exception e) {
            throw new CipherException("Crypto Lib Error", e);
        }
    }

    public void cmacUpdateWithIv(final byte[] input, final int length, final byte[] iv) throws CipherException {
        if (cmacEngine == null) {
            throw new CipherException("CMAC engine not ready");
        }
        try {
            // Reuses the key from setCmacKey; if that was never called, the null key fails and
            // comes back as a CipherException. Restarting also drops any unfinished earlier input.
            initCmac(cmacKeySpec, new IvParameterSpec(iv));
            cmacUpdate(input, length);
        } catch (Exception e) {
            throw new CipherException("Crypto Lib Error", e);
        }
    }

    public void cmacUpdate(final byte[] input, final int length) throws CipherException {
        if (cmacEngine == null) {
            throw new CipherException("CMAC engine not ready");
        }
        try {
            // Only the first length bytes of input are fed in. A length above input.length makes
            // arraycopy throw, which is reported as a CipherException. Zero feeds an empty array,
            // which leaves the buffer unchanged.
            byte[] output = new byte[length];
            if (length > 0) {
                System.arraycopy(input, 0, output, 0, length);
            }
            cmacEngine.update(output);
        } catch (Exception e) {
            throw new CipherException("Crypto Lib Error", e);
        }
    }

    public byte[] cmacFinish() throws CipherException {
        byte[] cmac;

        if (cmacEngine == null) {
            throw new CipherException("CMAC engine not ready");
        }

        try {
            // The engine keeps the finished tag as its chaining value, so further updates without
            // a new setCmacKey or cmacUpdateWithIv carry on from it.
            cmac = cmacEngine.finish();
        } catch (Exception e) {
            throw new CipherException("Crypto Lib Error", e);
        }
        return cmac;
    }

    public void setKeys(final byte[] iv, final byte[] key) throws CipherException {
        synchronized (lock) {
            // The clones keep later changes to the caller's arrays from altering the stored iv and
            // key.
            this.iv = iv.clone();
            this.key = key.clone();

            try {
                sessionKeySpec = new SecretKeySpec(this.key, "AES");
                sessionIvSpec = new IvParameterSpec(this.iv);
                // Both directions are initialised together. encryptPkcs5 and decryptPkcs5 only
                // succeed after setKeys, or after a WithKey call for that direction.
                initDecryptCipher();
                initEncryptCipher();
            } catch (Exception e) {
                throw new CipherException(e);
            }
        }
    }

    public byte[] decryptPkcs5(final byte[] encrypted) {
        synchronized (lock) {
            try {
                // After doFinal, the Cipher returns to its state just after init, so every call
                // uses the same key and IV. On failure, the cipher is re-initialised from the
                // session specs before sneakyThrow rethrows the error undeclared.
                return pkcs5DecryptCipher.doFinal(encrypted);
            } catch (Exception e) {
                try {
                    initDecryptCipher();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
    }

    public byte[] encryptPkcs5(final byte[] cleared) {
        synchronized (lock) {
            try {
                // Same reset and recovery as decryptPkcs5, applied to the encrypting cipher.
                return pkcs5EncryptCipher.doFinal(cleared);
            } catch (Exception e) {
                try {
                    initEncryptCipher();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
    }

    public byte[] decryptWithKey(final byte[] encrypted, final byte[] key, final byte[] iv) throws CipherException {
        synchronized (lock) {
            try {
                // Overwrites the shared session specs. The next re-initialisation of either PKCS5
                // cipher, such as in encryptPkcs5's failure path, therefore uses this key and IV
                // rather than the ones from setKeys.
                sessionIvSpec = new IvParameterSpec(iv);
                sessionKeySpec = new SecretKeySpec(key, "AES");

                initDecryptCipher();
                return pkcs5DecryptCipher.doFinal(encrypted);
            } catch (Exception e) {
                try {
                    initDecryptCipher();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
    }

    public byte[] encryptWithKey(final byte[] cleared, final byte[] key, final byte[] iv) throws CipherException {
        synchronized (lock) {
            try {
                // Only the encrypting cipher is re-initialised here; the decrypting one keeps its
                // earlier key until its own next init.
                sessionIvSpec = new IvParameterSpec(iv);
                sessionKeySpec = new SecretKeySpec(key, "AES");
                initEncryptCipher();
                return pkcs5EncryptCipher.doFinal(cleared);
            } catch (Exception e) {
                try {
                    initEncryptCipher();
                } catch (Exception e1) {
                    throw sneakyThrow(new CipherException(e));
                }
                throw sneakyThrow(new CipherException(e));
            }
        }
    }

    public void applySessionKey(byte[] iv) throws CipherException {
        // The derived enc key becomes the CMAC key, and the derived MAC key replaces the ECB key
        // set by setEcbKey.
        setCmacKey(this.sessionEncKey, iv);
        setEcbKey(this.sessionMacKey);
    }

    public void generateSessionKeys(byte[] randomCard, byte[] randomPhone
            , byte[] sessionEncKeyGen, byte[] sessionMacKeyGen) throws CipherException {
        // Both randoms need at least 16 bytes, and only the first 16 are mixed. Both generation
        // inputs must be whole 16-byte blocks. After this call, encryptEcb and the CBC methods use
        // the XOR result as their key.
        byte maci[] = new byte[16];
        for (int i = 0; i < 16; i++) {
            maci[i] = (byte) (randomCard[i] ^ randomPhone[i]);
        }
        try {
            setEcbKey(maci);
            this.sessionEncKey = encryptEcb(sessionEncKeyGen);
            this.sessionMacKey = encryptEcb(sessionMacKeyGen);
        } catch (com.telmerex.mobile.sdk.crypto.CipherException e) {
            throw new com.telmerex.mobile.sdk.crypto.CipherException("Error while generating session keys", e);
        }
    }

    public void clearSessionKeys() {
        // Zeroes the stored bytes in place and keeps the arrays referenced; ecbKeySpec and the
        // CMAC key are left as they are.
        if (this.sessionEncKey != null) {
            Arrays.fill(this.sessionEncKey, (byte) 0);
        }
        if (this.sessionMacKey != null) {
            Arrays.fill(this.sessionMacKey, (byte) 0);
        }
    }

    public void setEcbKey(final byte[] key) throws CipherException {
        if (key.length != 16) {
            throw new CipherException("Wrong key length");
        }

        try {
            ecbKeySpec = new SecretKeySpec(key, "AES");
        } catch (IllegalArgumentException e) {
            throw new CipherException("Wrong key", e);
        } catch (Exception e) {
            throw new CipherException("Crypto Lib Error", e);
        }
    }

    public final byte[] encryptEcb(final byte[] data) throws CipherException {
        if (ecbKeySpec == null)
            throw new CipherException("No such key");
        if (ecbCipher == null)
            throw new CipherException("ECB Algorithm not ready");
        try {
            // NoPadding needs whole 16-byte blocks, so checkBlock rejects other lengths before the
            // cipher sees them.
            checkBlock(CryptoAlgorithms.Algorithm.eAlgo_AES128, data.length);
            // Re-initialised on every call, because setEcbKey may have swapped the key in the
            // meantime.
            ecbCipher.init(Cipher.ENCRYPT_MODE, ecbKeySpec);
            return ecbCipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new CipherException("Invalid key", e);
        } catch (IllegalBlockSizeException e) {
            throw new CipherException("Wrong Block size", e);
        } catch (BadPaddingException e) {
            throw new CipherException("Wrong or missing padding", e);
        } catch (IllegalStateException e) {
            throw new CipherException("Wrong state, not initialized for encryption or decryption", e);
        } catch (Exception e) {
            throw new CipherException("Crypto Lib Error", e);
        }
    }

    public final byte[] decryptCbc(final byte[] data, final byte[] iv) throws CipherException {
        if (ecbKeySpec == null)
            throw new CipherException("No such key");
        if (cbcCipher == null)
            throw new CipherException("CBC Algorithm not ready");
        try {
            checkBlock(CryptoAlgorithms.Algorithm.eAlgo_AES128, data.length);
            // The CBC methods use the ECB key slot rather than the session specs. The IV is given
            // per call, and nothing is chained between calls.
            cbcCipher.init(Cipher.DECRYPT_MODE, ecbKeySpec, new IvParameterSpec(iv));
            return cbcCipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new CipherException("Invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CipherException("Wrong IV", e);
        } catch (IllegalBlockSizeException e) {
            throw new CipherException("Wrong block size", e);
        } catch (BadPaddingException e) {
            throw new CipherException("Wrong or missing padding", e);
        } catch (Exception e) {
            throw new CipherException("Crypt Lib Error", e);
        }
    }

    public final byte[] encryptCbc(final byte[] data, final byte[] iv) throws CipherException {
        if (ecbKeySpec == null)
            throw new CipherException("No such key");
        if (cbcCipher == null)
            throw new CipherException("CBC Algorithm not ready");
        try {
            checkBlock(CryptoAlgorithms.Algorithm.eAlgo_AES128, data.length);
            // Only the listed checked exceptions are wrapped here; a runtime error, such as one
            // caused by a null iv, propagates unchanged.
            cbcCipher.init(Cipher.ENCRYPT_MODE, ecbKeySpec, new IvParameterSpec(iv));
            return cbcCipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new CipherException("Invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CipherException("Wrong IV", e);
        } catch (IllegalBlockSizeException e) {
            throw new CipherException("Wrong Block size", e);
        } catch (BadPaddingException e) {
            throw new CipherException("Wrong or missing padding", e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, so CipherException can leave methods
        // that do not declare it.
        throw (T) thrown;
    }
}
