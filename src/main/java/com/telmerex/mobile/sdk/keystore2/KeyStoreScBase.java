package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.crypto.AesCrypto;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.provider.SecureChannel;
import com.telmerex.mobile.sdk.provider.SecureChannelException;

import lombok.SneakyThrows;

/**
 * Common part of the reader-plugin key stores, the SecureChannel twin of keystore/KeyStoreScBase:
 * records are encrypted with a block key derived from the record hash and the key part that the
 * subclass holds for the key id.
 */
public abstract class KeyStoreScBase implements SecureChannel {
    private static String moduleName = "KeyStoreScBase";

    SecurityCategory2 keyStore;
    private AesCrypto cipher;

    /**
     * Must run before process, encrypt or decrypt, which all use cipher.
     */
    void initCipher() throws SecureChannelException {
        try {
            cipher = new AesCrypto();
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    protected void setModuleName(String moduleName) {
        KeyStoreScBase.moduleName = moduleName;
    }

    /**
     * The key part held for the key id.
     */
    protected abstract byte[] makeBlock(int keyId) throws SecureChannelException;

    @Override
    public byte[] getIdentifier() {
        // Each call draws 16 new random bytes.
        return randomBytes(16);
    }

    @Override
    public byte[] process(byte[] data) throws SecureChannelException {
        try {
            return cipher.hash(data);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void encrypt(int keyId, SecureData data) throws SecureChannelException {
        try {
            data.setData(cipher.encryptWithKey(data.getSecret(), deriveBlock(keyId, data), data.getNonce()));
        } catch (CipherException e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void decrypt(int keyId, SecureData data) throws SecureChannelException {
        try {
            data.setData(cipher.decryptWithKey(data.getSecret(), deriveBlock(keyId, data), data.getNonce()));
        } catch (CipherException e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Block key is the first 16 bytes of SHA-256(hash followed by key part).
     */
    private byte[] deriveBlock(int keyId, SecureData data) throws SecureChannelException, CipherException {
        byte[] hash = data.getHash();
        byte[] keyPart = makeBlock(keyId);
        byte[] input = new byte[hash.length + keyPart.length];
        System.arraycopy(hash, 0, input, 0, hash.length);
        System.arraycopy(keyPart, 0, input, hash.length, keyPart.length);
        byte[] block = new byte[16];
        System.arraycopy(cipher.hash(input), 0, block, 0, 16);
        return block;
    }

    @SneakyThrows
    protected byte[] randomBytes(int length) {
        try {
            return AesCrypto.randomBytes(length);
        } catch (CipherException e) {
            throw new SecureChannelException(e);
        }
    }
}
