/*
 * Encrypts and decrypts SecureData with a 16-byte key derived for each card: the first 16 bytes of
 * SHA-256 over the data's hash followed by a key part that the subclass supplies. writeFile and
 * readFile both use deriveBlock and the CryptoHelper that initEngine creates. initEngine must run
 * before these methods or wrap, because the helper field is null until then. getCardInfo reports
 * protection from emulator detection and, on API 23 or later, a keystore probe.
 */
package com.telmerex.mobile.sdk.keystore;

import android.os.Build;

import com.telmerex.mobile.sdk.channel.CardSession;
import com.telmerex.mobile.sdk.channel.SdkException2;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.crypto2.CryptoHelper;
import com.telmerex.mobile.sdk.model.EmulatorDetector;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

import lombok.SneakyThrows;

public abstract class KeyStoreScBase implements CardSession {
    /**
     * This field is static, so setKeyStoreTag on any instance changes the tag for every subclass.
     */
    private static String keyStoreTag = "KeyStoreScBase";

    SecurityCategory2 protectionLevel;
    private CryptoHelper cipher;

    void initEngine() throws SdkException2 {
        try {
            cipher = new CryptoHelper();
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    @Override
    public byte[] getSessionKey() {
        // Each call returns 16 new random bytes, and nothing is stored.
        return randomBytes(16);
    }

    @Override
    public byte[] wrap(byte[] cardData) throws SdkException2 {
        try {
            // Returns the 32-byte SHA-256 digest of cardData.
            return cipher.sha256(cardData);
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    /**
     * Sets the Key Store Tag.
     *
     * @param keyStoreTag the tag
     */
    protected void setKeyStoreTag(String keyStoreTag) {
        KeyStoreScBase.keyStoreTag = keyStoreTag;
    }

    /**
     * Get key part - Key Store Part.
     *
     * @param card The card
     * @return The key part
     */
    protected abstract byte[] getKeyPart(int card) throws SdkException2;

    @Override
    public void writeFile(int card, SecureData data) throws SdkException2 {
        try {
            byte[] block = deriveBlock(card, data);
            // The derived block is the key and the data's nonce is the nonce; the result replaces
            // the data's data field.
            data.setData(cipher.encryptWithKey(data.getSecret(), block,
                    data.getNonce()));
        } catch (CipherException e) {
            throw new SdkException2(e);
        }
    }

    @Override
    public void readFile(int card, SecureData data) throws SdkException2 {
        try {
            byte[] block = deriveBlock(card, data);
            // Decryption only matches writeFile if the card and the data's hash are the same,
            // because both feed deriveBlock.
            data.setData(cipher.decryptWithKey(data.getSecret(), block,
                    data.getNonce()));
        } catch (CipherException e) {
            throw new SdkException2(e);
        }
    }

    /**
     * For example, a 32-byte hash and a 16-byte key part make a 48-byte input, which hashes to 32
     * bytes and is cut to 16.
     */
    private byte[] deriveBlock(int card, SecureData data) throws SdkException2 {
        try {
            // input is hash + key part
            byte[] hash = data.getHash();
            byte[] keyPart = getKeyPart(card);
            // Only CipherException is wrapped, so a null hash or key part fails here as a
            // NullPointerException.
            byte[] input = new byte[hash.length + keyPart.length];
            System.arraycopy(hash, 0, input, 0, hash.length);
            System.arraycopy(keyPart, 0, input, hash.length, keyPart.length);

            // now hash the combined input
            byte[] output = cipher.sha256(input);
            // and use first 16 bytes
            byte[] block = new byte[16];
            // Only the first half of the 32-byte digest is kept.
            System.arraycopy(output, 0, block, 0, 16);
            return block;
        } catch (CipherException e) {
            throw new SdkException2(e);
        }
    }

    @Override
    public SecurityCategory2 getCardInfo() {
        boolean emulator = EmulatorDetector.isEmulator();
        // An emulator stays at NO_PROTECTION and is never probed; a device starts at
        // SW_PROTECTION.
        SecurityCategory2 securityCategory = emulator ? SecurityCategory2.NO_PROTECTION
                : SecurityCategory2.SW_PROTECTION;
        if (Build.VERSION.SDK_INT >= 23 && !emulator) {
            try {
                KeyStoreSecureChannel keyStoreChannel = new KeyStoreSecureChannel();
                // A probe result replaces the software default, and a failed probe keeps it.
                securityCategory = keyStoreChannel.detectSecurityLevel();
            } catch (SdkException2 e) {
                // no hardware support, keep software protection
            }
        }
        return securityCategory;
    }

    /**
     * Get Random Bytes from CryptoHelper.
     *
     * @param length The length
     * @return the random bytes
     */
    @SneakyThrows
    protected byte[] randomBytes(int length) {
        // @SneakyThrows lets the checked SdkException2 escape without a throws clause.
        try {
            return CryptoHelper.randomBytes(length);
        } catch (CipherException e) {
            throw new SdkException2(e);
        }
    }
}
