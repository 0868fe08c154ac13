/*
 * Provides a keystore channel for security category NONE that keeps one CryptoHelper per key slot
 * in memory. connect must run first: it accepts only SecurityCategory2.NONE, records the key usage
 * and creates the slot table. update then unmasks a key part for a slot permitted by that usage
 * and registers a CryptoHelper under the slot, and writeFile and readFile look that helper up to
 * CBC-encrypt or decrypt a SecureData payload. transmit, getKeyPart, store and exchange throw on
 * every call.
 */
package com.telmerex.mobile.sdk.keystore;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.channel.SdkException2;
import com.telmerex.mobile.sdk.crypto2.CryptoHelper;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

import lombok.SneakyThrows;

public class SecureChannelNone extends KeyStoreScBase {
    /**
     * Set by connect and read by update to choose the allowed slots and the unmasking routine;
     * while it is null, update fails with "Unknown Keystore Usage".
     */
    private KeystoreUsage keyUsage;
    /**
     * Raw SparseArray from slot number to CryptoHelper, so lookups are cast. It is created only in
     * connect, so update, writeFile or readFile before connect hit a null table, and the
     * NullPointerException is wrapped in SdkException2.
     */
    private SparseArray entries;

    public SecureChannelNone() {
        setKeyStoreTag("KeyStoreSc1");
    }

    /**
     * Lombok's SneakyThrows lets the checked SdkException2 escape although the signature declares
     * none; initEngine runs before the level check, so it runs even when the level is then
     * rejected.
     */
    @SneakyThrows
    @Override
    public void connect(SecurityCategory2 level, KeystoreUsage keyUsage) {
        super.initEngine();
        if (level != SecurityCategory2.NONE) {
            throw new SdkException2("Only SC None is supported");
        } else {
            this.protectionLevel = level;
            try {
                this.keyUsage = keyUsage;
                // Each connect replaces the table, discarding every helper registered by earlier
                // update calls.
                entries = new SparseArray(0xa);
                return;
            } catch (Exception exception) {
                throw new SdkException2(exception);
            }
        }
    }

    /**
     * transmit
     * <p>
     * Not supported in SC None.
     *
     * @param cmd the command
     * @param buf the buffer
     * @return the response
     */
    @Override
    public byte[] transmit(int cmd, byte[] buf) throws SdkException2 {
        // No command channel exists in this mode, so callers must not rely on transmit,
        // getKeyPart, store or exchange here.
        throw (new SdkException2("Not Implemented in SC None"));
        }

    /**
     * get key part
     * <p>
     * Not supported in SC None.
     *
     * @param slot key number
     * @return key part
     */
    @Override
    protected byte[] getKeyPart(int slot) throws SdkException2 {
        throw (new SdkException2("Not Implemented in SC None"));
    }

    /**
     * store
     * <p>
     * Not supported in SC None.
     *
     * @param file       file number
     * @param applicaton applicaton number
     * @param buf        command
     */
    @Override
    public void store(int file, byte[] applicaton, byte[] buf) throws SdkException2 {
        throw new SdkException2("Not Implemented in SC None");
    }

    /**
     * Exchange
     * <p>
     * Not supported in SC None.
     *
     * @param file       file number
     * @param applicaton applicaton number
     * @param buf        command
     * @return response
     */
    @Override
    public byte[] exchange(int file, byte[] applicaton, byte[] buf) throws SdkException2 {
        throw new SdkException2("Not Implemented in SC None");
    }

    /**
     * update
     * <p>
     * Unmasks the key part for the given slot and stores a crypto entry for it.
     *
     * @param slot         key number
     * @param publicKeyPem the publicKeyPem
     * @param cryptogram   the cryptogram
     * @param keyPart      the keypart
     */
    @SneakyThrows
    @Override
    public void update(int slot, byte[] publicKeyPem, byte[] cryptogram, byte[] keyPart) {
        // CORE usage accepts slots 1 to 7 through xorKeyA, and READER_PLUGIN accepts 10 and 11
        // through xorKeyB. Any other slot or usage throws, and the catch wraps that SdkException2
        // in another one; for example, slot 10 under CORE fails with "Unknown ID".
        KeystoreUsage keyUsage;
        byte[] sessionKey;
        CryptoHelper crypto;
        try {
            if ((keyUsage = this.keyUsage) == KeystoreUsage.CORE) {
                switch (slot) {
                    case 1:
                        // The xor helpers modify keyPart in place, so the caller's array holds the
                        // unmasked key afterwards. A key part that is not exactly 16 bytes yields
                        // an empty array, which goes to setKeys instead of raising an error here.
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_1);
                        break;
                    case 2:
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_2);
                        break;
                    case 3:
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_3);
                        break;
                    case 4:
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_4);
                        break;
                    case 5:
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_5);
                        break;
                    case 6:
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_6);
                        break;
                    case 7:
                        sessionKey = xorKeyA(keyPart, KeyMasks.CORE_MASK_7);
                        break;
                    default:
                        throw new SdkException2("Unknown ID");
                }
            } else if (keyUsage == KeystoreUsage.READER_PLUGIN) {
                switch (slot) {
                    case 10:
                        sessionKey = xorKeyB(keyPart, KeyMasks.READER_MASK_10);
                        break;
                    case 11:
                        sessionKey = xorKeyB(keyPart, KeyMasks.READER_MASK_11);
                        break;
                    default:
                        throw new SdkException2("Unknown ID");
                }
            } else {
                throw new SdkException2("Unknown Keystore Usage");
            }
            crypto = new CryptoHelper();
            crypto.setKeys(cryptogram, sessionKey);
            // SparseArray.append falls back to put for an existing key, so a second update for the
            // same slot replaces the earlier helper.
            entries.append(slot, crypto);
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    @Override
    public byte[] getAnswer() {
        // Each call returns 16 new bytes from the base class's randomBytes, so no answer is
        // cached.
        return randomBytes(16);
    }

    @SneakyThrows
    @Override
    public void writeFile(int slot, SecureData data) {
        CryptoHelper crypto;
        try {
            // A slot never passed to update returns null here; the resulting NullPointerException
            // is caught and rethrown as SdkException2. The input is read from getSecret and the
            // ciphertext is stored with setData.
            crypto = (CryptoHelper) entries.get(slot);
            data.setData(crypto.cbcEncrypt(data.getSecret()));
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    @SneakyThrows
    @Override
    public void readFile(int slot, SecureData data) {
        CryptoHelper crypto;
        try {
            crypto = (CryptoHelper) entries.get(slot);
            // Mirrors writeFile: the input comes from getSecret and the plaintext replaces the
            // data via setData.
            data.setData(crypto.cbcDecrypt(data.getSecret()));
        } catch (Exception e) {
            throw new SdkException2(e);
        }
    }

    /**
     * Both flags are constants and do not depend on whether connect has run.
     */
    @Override
    public boolean isSecured() {
        return true;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    // Unmasks a 16-byte key part in place with a core mask
    private byte[] xorKeyA(byte[] pa, byte[] b) {
        // Both arrays must be exactly 16 bytes; on a mismatch an empty array is returned and pa is
        // left untouched.
        if (pa.length != b.length)
            return new byte[0];
        if (pa.length != 16)
            return new byte[0];
        // Each of the 16 mask bytes is used once but at a scattered target: pa[0] takes b[7] and
        // b[0], and pa[14] takes b[4], while key bytes 5, 6, 7 and 12 stay as they are. Worked
        // example: pa[11] = 0x0F and b[11] = 0x05 give 0x0A. Since XOR is its own inverse,
        // applying the same mask again restores the input.
        pa[11] = (byte) (pa[11] ^ b[11]);
        pa[3] = (byte) (pa[3] ^ b[3]);
        pa[14] = (byte) (pa[14] ^ b[4]);
        pa[4] = (byte) (pa[4] ^ b[5]);
        pa[2] = (byte) (pa[2] ^ b[6]);
        pa[0] = (byte) (pa[0] ^ b[7]);
        pa[8] = (byte) (pa[8] ^ b[12]);
        pa[0] = (byte) (pa[0] ^ b[0]);
        pa[1] = (byte) (pa[1] ^ b[1]);
        pa[15] = (byte) (pa[15] ^ b[2]);
        pa[13] = (byte) (pa[13] ^ b[13]);
        pa[3] = (byte) (pa[3] ^ b[14]);
        pa[2] = (byte) (pa[2] ^ b[15]);
        pa[9] = (byte) (pa[9] ^ b[9]);
        pa[8] = (byte) (pa[8] ^ b[8]);
        pa[10] = (byte) (pa[10] ^ b[10]);

        return pa;
    }

    // Unmasks a 16-byte key part in place with a reader plugin mask
    private byte[] xorKeyB(byte[] pa, byte[] b) {
        // Same length rule as xorKeyA: anything other than two 16-byte arrays gives an empty array
        // with pa unchanged.
        if (pa.length != b.length)
            return new byte[0];
        if (pa.length != 16)
            return new byte[0];
        // This mapping differs from xorKeyA: for example pa[13] takes b[6] and pa[9] takes b[0]
        // and b[4], so a core mask and a reader mask cannot be swapped between the two routines.
        pa[13] = (byte) (pa[13] ^ b[6]);
        pa[7] = (byte) (pa[7] ^ b[11]);
        pa[10] = (byte) (pa[10] ^ b[9]);
        pa[4] = (byte) (pa[4] ^ b[9]);
        pa[14] = (byte) (pa[14] ^ b[5]);
        pa[14] = (byte) (pa[14] ^ b[5]);
        pa[14] = (byte) (pa[14] ^ b[11]);
        pa[11] = (byte) (pa[11] ^ b[14]);
        pa[15] = (byte) (pa[15] ^ b[10]);
        pa[2] = (byte) (pa[2] ^ b[15]);
        pa[9] = (byte) (pa[9] ^ b[0]);
        pa[4] = (byte) (pa[4] ^ b[2]);
        pa[14] = (byte) (pa[14] ^ b[1]);
        pa[10] = (byte) (pa[10] ^ b[5]);
        pa[6] = (byte) (pa[6] ^ b[7]);
        pa[9] = (byte) (pa[9] ^ b[4]);

        return pa;
    }
}
