/*
 * Implements a software secure channel that supports only security category NONE. init clears the
 * base state, records the keystore usage and creates an empty table of AES ciphers keyed by key
 * id. importKey unmasks a 16-byte key with a fixed mask chosen by usage and id, then stores a
 * cipher built from that key and the given IV. encrypt and decrypt look up that cipher by id and
 * write their output into the SecureData. Calls must run in the order init, importKey, then
 * encrypt or decrypt, while transmit, makeBlock, store and wrapKey always throw.
 */
package com.telmerex.mobile.sdk.keystore2;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto.AesCrypto;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.provider.SecureChannelException;

import lombok.SneakyThrows;

public class KeyStoreChannel extends KeyStoreScBase {
    /**
     * Maps each imported key id to its cipher; it stays null until init runs.
     */
    private SparseArray<AesCrypto> cryptos;
    /**
     * Selects which ids importKey accepts: CORE takes 1 to 7 and READER_PLUGIN takes 10 and 11.
     */
    private KeystoreUsage keystoreUsage;

    public KeyStoreChannel() {
        setModuleName("KeyStoreSc1");
    }

    // Unmasks a 16-byte core key in place; returns an empty array on a length mismatch.
    private byte[] unmaskCoreKey(byte[] key, byte[] mask) {
        // Both arrays must be exactly 16 bytes. For example, a 32-byte key with a 32-byte mask
        // passes the first test but fails the second, so the result is the empty array, which
        // importKey passes on to AesCrypto.setKeys.
        if (key.length != mask.length || key.length != 16) {
            return new byte[0];
        }
        // The caller's array is changed and returned, so after the call the masked buffer holds
        // the unmasked key. A key byte is not always paired with the mask byte at the same index.
        key[11] = (byte) (key[11] ^ mask[11]);
        key[3] = (byte) (key[3] ^ mask[3]);
        key[14] = (byte) (key[14] ^ mask[4]);
        key[4] = (byte) (key[4] ^ mask[5]);
        key[2] = (byte) (key[2] ^ mask[6]);
        key[0] = (byte) (key[0] ^ mask[7]);
        key[8] = (byte) (key[8] ^ mask[12]);
        key[0] = (byte) (key[0] ^ mask[0]);
        key[1] = (byte) (key[1] ^ mask[1]);
        key[15] = (byte) (key[15] ^ mask[2]);
        key[13] = (byte) (key[13] ^ mask[13]);
        key[3] = (byte) (key[3] ^ mask[14]);
        key[2] = (byte) (key[2] ^ mask[15]);
        key[9] = (byte) (key[9] ^ mask[9]);
        key[8] = (byte) (key[8] ^ mask[8]);
        key[10] = (byte) (key[10] ^ mask[10]);
        return key;
    }

    // Unmasks a 16-byte reader plugin key in place; returns an empty array on a length mismatch.
    private byte[] unmaskPluginKey(byte[] key, byte[] mask) {
        // Same length rule as unmaskCoreKey, with its own pairing of key and mask positions.
        if (key.length != mask.length || key.length != 16) {
            return new byte[0];
        }
        key[13] = (byte) (key[13] ^ mask[6]);
        key[7] = (byte) (key[7] ^ mask[11]);
        key[10] = (byte) (key[10] ^ mask[9]);
        key[6] = (byte) (key[6] ^ mask[7]);
        key[4] = (byte) (key[4] ^ mask[9]);
        key[14] = (byte) (key[14] ^ mask[5]);
        key[14] = (byte) (key[14] ^ mask[5]);
        key[14] = (byte) (key[14] ^ mask[11]);
        key[11] = (byte) (key[11] ^ mask[14]);
        key[15] = (byte) (key[15] ^ mask[10]);
        key[2] = (byte) (key[2] ^ mask[15]);
        key[9] = (byte) (key[9] ^ mask[0]);
        key[9] = (byte) (key[9] ^ mask[4]);
        key[4] = (byte) (key[4] ^ mask[2]);
        key[14] = (byte) (key[14] ^ mask[1]);
        key[10] = (byte) (key[10] ^ mask[5]);
        return key;
    }

    @Override
    @SneakyThrows
    public void init(SecurityCategory2 securityCategory, KeystoreUsage keystoreUsage) {
        // Reset runs before the category check, so a rejected category still clears earlier state.
        super.initCipher();
        if (securityCategory != SecurityCategory2.NONE) {
            throw new SecureChannelException("Only SC None is supported");
        }
        // Records the accepted category in the keyStore field inherited from the base class.
        this.keyStore = securityCategory;
        try {
            this.keystoreUsage = keystoreUsage;
            // The cipher table exists only after init. Calling encrypt, decrypt or importKey
            // earlier fails with a wrapped exception.
            this.cryptos = new SparseArray<>(10);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * This operation and the three after it have no implementation for category NONE and throw on
     * every call.
     */
    @Override
    public byte[] transmit(int keyID, byte[] challenge) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    protected byte[] makeBlock(int keyID) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    public void store(int keyID, byte[] encrypted, byte[] padding) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    public byte[] wrapKey(int keyID, byte[] encrypted, byte[] key) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    // Unmasks the key for the given id according to the keystore usage and registers a cipher for it.
    @Override
    @SneakyThrows
    public void importKey(int keyId, byte[] encrypted, byte[] iv, byte[] maskedKey) {
        byte[] key;
        byte[] unmasked;
        try {
            // When init has not run, keystoreUsage is null and matches neither branch. The call
            // then fails with "Unknown Keystore Usage", wrapped by the catch below.
            if (this.keystoreUsage == KeystoreUsage.CORE) {
                switch (keyId) {
                    case 1:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_1);
                        break;
                    case 2:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_2);
                        break;
                    case 3:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_3);
                        break;
                    case 4:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_4);
                        break;
                    case 5:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_5);
                        break;
                    case 6:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_6);
                        break;
                    case 7:
                        unmasked = unmaskCoreKey(maskedKey, KeyConstants.CORE_MASK_7);
                        break;
                    default:
                        // Exceptions thrown inside the try, including this one, are caught below
                        // and wrapped in a second SecureChannelException, so callers see the
                        // message as a cause.
                        throw new SecureChannelException("Unknown ID");
                }
                key = unmasked;
            } else if (this.keystoreUsage != KeystoreUsage.READER_PLUGIN) {
                throw new SecureChannelException("Unknown Keystore Usage");
            } else {
                // Reader plugin usage accepts only ids 10 and 11, each with its own mask.
                if (keyId != 10) {
                    if (keyId == 11) {
                        key = unmaskPluginKey(maskedKey, KeyConstants.PLUGIN_MASK_11);
                    } else {
                        throw new SecureChannelException("Unknown ID");
                    }
                } else {
                    key = unmaskPluginKey(maskedKey, KeyConstants.PLUGIN_MASK_10);
                }
            }
            // The IV goes to AesCrypto unchecked; only the key length is tested, during unmasking.
            AesCrypto aesCrypto = new AesCrypto();
            aesCrypto.setKeys(iv, key);
            // SparseArray.append also accepts ids out of order. Importing the same id again
            // replaces its cipher.
            this.cryptos.append(keyId, aesCrypto);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    @SneakyThrows
    public void encrypt(int keyId, SecureData secureData) {
        try {
            // An id with no imported key gives a null cipher here. The resulting exception is
            // wrapped as SecureChannelException, and the same holds for decrypt.
            secureData.setData(this.cryptos.get(keyId).encryptPkcs5(secureData.getSecret()));
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    @SneakyThrows
    public void decrypt(int keyId, SecureData secureData) {
        try {
            // Decryption errors from a wrong key or bad padding surface through the same wrapping
            // as a missing cipher.
            secureData.setData(this.cryptos.get(keyId).decryptPkcs5(secureData.getSecret()));
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public boolean isReady() {
        // Returns true even before init, although encrypt and decrypt fail until init and
        // importKey have run.
        return true;
    }

    @Override
    public boolean isHardwareBacked() {
        // Keys live only in the process, in the cipher table.
        return false;
    }

    @Override
    public byte[] generateNonce() {
        // Always 16 bytes.
        return randomBytes(16);
    }
}
