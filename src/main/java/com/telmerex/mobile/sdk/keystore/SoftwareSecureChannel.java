/*
 * Keeps key parts for each key id using a software cipher helper rather than the Android Keystore,
 * for the NO_PROTECTION and SW_PROTECTION categories. connect checks the category and usage,
 * records them and creates the CryptoHelper that exchange and update depend on. Both of those
 * first XOR the caller's 32-byte inputData in place with a fixed table, chosen by category, usage
 * and key id through transformByProtection. The result is passed in the helper's iv slot: exchange
 * makes, keeps and encrypts with a random 32-byte part, while update decrypts a part and keeps it.
 * getKeyPart returns a kept part by id.
 */
package com.telmerex.mobile.sdk.keystore;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.channel.SdkException2;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.crypto2.CryptoHelper;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

public class SoftwareSecureChannel extends KeyStoreScBase {
    /**
     * Plain parts by key id; connect does not clear it, so parts survive a reconnect.
     */
    private SparseArray<byte[]> keyBlocks = new SparseArray();
    /**
     * Usage recorded by connect; it selects between the CORE and READER_PLUGIN table sets.
     */
    private KeystoreUsage mode;
    /**
     * Created anew on each connect and null until then, so exchange and update need a prior
     * connect.
     */
    private CryptoHelper cryptoHelper;

    public SoftwareSecureChannel() {
        super.setKeyStoreTag("KeyStoreSc23");
    }

    // The permuteWithTable* methods XOR the 32-byte buffer in place with table bytes, each in its own fixed index order.
    private byte[] permuteWithTableA(byte[] bytes, byte[] table) {
        // Every index 0 to 31 of bytes is written exactly once and each write reads only its own
        // byte, so step order does not matter and applying the same table twice restores the
        // input. The caller's array is changed and returned; input shorter than 32 bytes throws
        // ArrayIndexOutOfBoundsException, and bytes past 31 are left alone. Example: byte 0 ends
        // as bytes[0] ^ table[19].
        byte[] v1 = bytes;
        bytes[1] = (byte) (v1[1] ^ table[29]);
        v1[25] = (byte) (v1[25] ^ table[11]);
        v1[17] = (byte) (v1[17] ^ table[5]);
        v1[23] = (byte) (v1[23] ^ table[31]);
        v1[14] = (byte) (v1[14] ^ table[6]);
        v1[18] = (byte) (v1[18] ^ table[3]);
        v1[6] = (byte) (v1[6] ^ table[21]);
        v1[27] = (byte) (v1[27] ^ table[30]);
        v1[15] = (byte) (v1[15] ^ table[15]);
        v1[12] = (byte) (v1[12] ^ table[24]);
        v1[31] = (byte) (v1[31] ^ table[26]);
        v1[26] = (byte) (v1[26] ^ table[27]);
        v1[7] = (byte) (v1[7] ^ table[9]);
        v1[22] = (byte) (v1[22] ^ table[23]);
        v1[4] = (byte) (v1[4] ^ table[10]);
        v1[24] = (byte) (v1[24] ^ table[2]);
        v1[20] = (byte) (v1[20] ^ table[7]);
        v1[21] = (byte) (v1[21] ^ table[1]);
        v1[2] = (byte) (v1[2] ^ table[14]);
        v1[16] = (byte) (v1[16] ^ table[0]);
        v1[28] = (byte) (v1[28] ^ table[16]);
        v1[10] = (byte) (v1[10] ^ table[17]);
        v1[11] = (byte) (v1[11] ^ table[25]);
        v1[3] = (byte) (v1[3] ^ table[13]);
        v1[5] = (byte) (v1[5] ^ table[18]);
        v1[9] = (byte) (v1[9] ^ table[8]);
        v1[29] = (byte) (v1[29] ^ table[20]);
        v1[8] = (byte) (v1[8] ^ table[12]);
        v1[19] = (byte) (v1[19] ^ table[4]);
        v1[13] = (byte) (v1[13] ^ table[22]);
        v1[0] = (byte) (v1[0] ^ table[19]);
        v1[30] = (byte) (v1[30] ^ table[28]);
        return v1;
    }

    private byte[] permuteWithTableB(byte[] bytes, byte[] table) {
        // Same scheme in another index order; each of the 32 buffer bytes and 32 table entries is
        // used once, e.g. byte 0 becomes bytes[0] ^ table[30].
        byte[] v1 = bytes;
        bytes[30] = (byte) (v1[30] ^ table[29]);
        v1[25] = (byte) (v1[25] ^ table[27]);
        v1[26] = (byte) (v1[26] ^ table[7]);
        v1[19] = (byte) (v1[19] ^ table[4]);
        v1[15] = (byte) (v1[15] ^ table[22]);
        v1[5] = (byte) (v1[5] ^ table[5]);
        v1[1] = (byte) (v1[1] ^ table[25]);
        v1[20] = (byte) (v1[20] ^ table[11]);
        v1[6] = (byte) (v1[6] ^ table[31]);
        v1[27] = (byte) (v1[27] ^ table[0]);
        v1[3] = (byte) (v1[3] ^ table[1]);
        v1[11] = (byte) (v1[11] ^ table[26]);
        v1[13] = (byte) (v1[13] ^ table[28]);
        v1[24] = (byte) (v1[24] ^ table[10]);
        v1[0] = (byte) (v1[0] ^ table[30]);
        v1[7] = (byte) (v1[7] ^ table[21]);
        v1[8] = (byte) (v1[8] ^ table[13]);
        v1[10] = (byte) (v1[10] ^ table[16]);
        v1[29] = (byte) (v1[29] ^ table[18]);
        v1[12] = (byte) (v1[12] ^ table[9]);
        v1[9] = (byte) (v1[9] ^ table[15]);
        v1[4] = (byte) (v1[4] ^ table[3]);
        v1[2] = (byte) (v1[2] ^ table[23]);
        v1[31] = (byte) (v1[31] ^ table[20]);
        v1[14] = (byte) (v1[14] ^ table[6]);
        v1[22] = (byte) (v1[22] ^ table[14]);
        v1[23] = (byte) (v1[23] ^ table[2]);
        v1[16] = (byte) (v1[16] ^ table[17]);
        v1[21] = (byte) (v1[21] ^ table[12]);
        v1[28] = (byte) (v1[28] ^ table[19]);
        v1[17] = (byte) (v1[17] ^ table[8]);
        v1[18] = (byte) (v1[18] ^ table[24]);
        return v1;
    }

    private byte[] permuteWithTableC(byte[] bytes, byte[] table) {
        // Again each buffer byte and table entry is used exactly once; byte 0 becomes bytes[0] ^
        // table[8].
        byte[] v1 = bytes;
        bytes[4] = (byte) (v1[4] ^ table[19]);
        v1[12] = (byte) (v1[12] ^ table[28]);
        v1[16] = (byte) (v1[16] ^ table[13]);
        v1[9] = (byte) (v1[9] ^ table[18]);
        v1[14] = (byte) (v1[14] ^ table[14]);
        v1[27] = (byte) (v1[27] ^ table[23]);
        v1[21] = (byte) (v1[21] ^ table[12]);
        v1[3] = (byte) (v1[3] ^ table[10]);
        v1[0] = (byte) (v1[0] ^ table[8]);
        v1[28] = (byte) (v1[28] ^ table[11]);
        v1[6] = (byte) (v1[6] ^ table[20]);
        v1[26] = (byte) (v1[26] ^ table[21]);
        v1[17] = (byte) (v1[17] ^ table[5]);
        v1[2] = (byte) (v1[2] ^ table[4]);
        v1[29] = (byte) (v1[29] ^ table[29]);
        v1[19] = (byte) (v1[19] ^ table[17]);
        v1[20] = (byte) (v1[20] ^ table[27]);
        v1[23] = (byte) (v1[23] ^ table[24]);
        v1[5] = (byte) (v1[5] ^ table[25]);
        v1[13] = (byte) (v1[13] ^ table[15]);
        v1[22] = (byte) (v1[22] ^ table[6]);
        v1[24] = (byte) (v1[24] ^ table[7]);
        v1[25] = (byte) (v1[25] ^ table[26]);
        v1[15] = (byte) (v1[15] ^ table[16]);
        v1[1] = (byte) (v1[1] ^ table[9]);
        v1[10] = (byte) (v1[10] ^ table[2]);
        v1[7] = (byte) (v1[7] ^ table[31]);
        v1[11] = (byte) (v1[11] ^ table[3]);
        v1[8] = (byte) (v1[8] ^ table[30]);
        v1[18] = (byte) (v1[18] ^ table[1]);
        v1[30] = (byte) (v1[30] ^ table[22]);
        v1[31] = (byte) (v1[31] ^ table[0]);
        return v1;
    }

    private byte[] permuteWithTableD(byte[] bytes, byte[] table) {
        // Again each buffer byte and table entry is used exactly once; byte 0 becomes bytes[0] ^
        // table[16].
        byte[] v1 = bytes;
        bytes[18] = (byte) (v1[18] ^ table[11]);
        v1[9] = (byte) (v1[9] ^ table[27]);
        v1[5] = (byte) (v1[5] ^ table[24]);
        v1[3] = (byte) (v1[3] ^ table[26]);
        v1[26] = (byte) (v1[26] ^ table[0]);
        v1[2] = (byte) (v1[2] ^ table[29]);
        v1[16] = (byte) (v1[16] ^ table[5]);
        v1[30] = (byte) (v1[30] ^ table[25]);
        v1[21] = (byte) (v1[21] ^ table[21]);
        v1[23] = (byte) (v1[23] ^ table[14]);
        v1[14] = (byte) (v1[14] ^ table[2]);
        v1[0] = (byte) (v1[0] ^ table[16]);
        v1[7] = (byte) (v1[7] ^ table[18]);
        v1[8] = (byte) (v1[8] ^ table[23]);
        v1[24] = (byte) (v1[24] ^ table[30]);
        v1[20] = (byte) (v1[20] ^ table[1]);
        v1[11] = (byte) (v1[11] ^ table[12]);
        v1[13] = (byte) (v1[13] ^ table[8]);
        v1[27] = (byte) (v1[27] ^ table[7]);
        v1[19] = (byte) (v1[19] ^ table[19]);
        v1[17] = (byte) (v1[17] ^ table[6]);
        v1[31] = (byte) (v1[31] ^ table[15]);
        v1[15] = (byte) (v1[15] ^ table[13]);
        v1[29] = (byte) (v1[29] ^ table[31]);
        v1[25] = (byte) (v1[25] ^ table[20]);
        v1[4] = (byte) (v1[4] ^ table[28]);
        v1[12] = (byte) (v1[12] ^ table[9]);
        v1[10] = (byte) (v1[10] ^ table[10]);
        v1[6] = (byte) (v1[6] ^ table[22]);
        v1[22] = (byte) (v1[22] ^ table[3]);
        v1[28] = (byte) (v1[28] ^ table[4]);
        v1[1] = (byte) (v1[1] ^ table[17]);
        return v1;
    }

    private byte[] transformByProtection(int keyId, byte[] inputData) throws SdkException2 {
        // NO_PROTECTION selects the first table set and SW_PROTECTION the second; any other value
        // of protectionLevel throws.
        if (this.protectionLevel == SecurityCategory2.NO_PROTECTION) {
            return this.transformTableSet1(keyId, inputData);
        } else if (this.protectionLevel != SecurityCategory2.SW_PROTECTION) {
            throw new SdkException2("Error");
        }

        return this.transformTableSet2(keyId, inputData);
    }

    private byte[] transformTableSet1(int keyId, byte[] inputData) throws SdkException2 {
        byte[] table;
        // CORE accepts key ids 1 to 7, each with its own table, and READER_PLUGIN accepts 10 and
        // 11; any other id throws. Example: keyId 3 under CORE picks keyTableC and
        // permuteWithTableA.
        if (this.mode == KeystoreUsage.CORE) {
            switch (keyId) {
                case 1: {
                    table = KeyTables.keyTableA;
                    break;
                }
                case 2: {
                    table = KeyTables.keyTableB;
                    break;
                }
                case 3: {
                    table = KeyTables.keyTableC;
                    break;
                }
                case 4: {
                    table = KeyTables.keyTableD;
                    break;
                }
                case 5: {
                    table = KeyTables.keyTableE;
                    break;
                }
                case 6: {
                    table = KeyTables.keyTableF;
                    break;
                }
                case 7: {
                    table = KeyTables.keyTableG;
                    break;
                }
                default: {
                    throw new SdkException2("Error");
                }
            }

            return this.permuteWithTableA(inputData, table);
        } else if (this.mode == KeystoreUsage.READER_PLUGIN) {
            switch (keyId) {
                case 10: {
                    table = KeyTables.keyTableH;
                    break;
                }
                case 11: {
                    table = KeyTables.keyTableI;
                    break;
                }
                default: {
                    throw new SdkException2("Error");
                }
            }

            return this.permuteWithTableB(inputData, table);
        }

        // Reached when mode is neither usage, for instance still null because connect has not run.
        throw new SdkException2("Error");
    }

    private byte[] transformTableSet2(int keyId, byte[] inputData) throws SdkException2 {
        byte[] table;
        // Mirrors transformTableSet1 with its own tables and orders: keyId 3 under CORE picks
        // keyTableL and permuteWithTableC, keyId 11 under READER_PLUGIN picks keyTableR and
        // permuteWithTableD.
        if (this.mode == KeystoreUsage.CORE) {
            switch (keyId) {
                case 1: {
                    table = KeyTables.keyTableJ;
                    break;
                }
                case 2: {
                    table = KeyTables.keyTableK;
                    break;
                }
                case 3: {
                    table = KeyTables.keyTableL;
                    break;
                }
                case 4: {
                    table = KeyTables.keyTableM;
                    break;
                }
                case 5: {
                    table = KeyTables.keyTableN;
                    break;
                }
                case 6: {
                    table = KeyTables.keyTableO;
                    break;
                }
                case 7: {
                    table = KeyTables.keyTableP;
                    break;
                }
                default: {
                    throw new SdkException2("Error");
                }
            }

            return this.permuteWithTableC(inputData, table);
        } else if (this.mode == KeystoreUsage.READER_PLUGIN) {
            switch (keyId) {
                case 10: {
                    table = KeyTables.keyTableQ;
                    break;
                }
                case 11: {
                    table = KeyTables.keyTableR;
                    break;
                }
                default: {
                    throw new SdkException2("Error");
                }
            }

            return this.permuteWithTableD(inputData, table);
        }

        throw new SdkException2("Error");
    }

    private byte[] encryptWithCipher(byte[] keyData, byte[] iv, byte[] inputData) throws SdkException2 {
        try {
            // CipherException is wrapped so that callers only have to handle SdkException2.
            return this.cryptoHelper.encryptWithKey(keyData, iv, inputData);
        }
        catch(CipherException e) {
            throw new SdkException2(e);
        }
    }

    private byte[] decryptWithCipher(byte[] encryptedData, byte[] iv, byte[] keyData) throws SdkException2 {
        try {
            // Arguments are passed on in the order received: encryptedData, then iv, then keyData.
            return this.cryptoHelper.decryptWithKey(encryptedData, iv, keyData);
        }
        catch(CipherException e) {
            throw new SdkException2(e);
        }
    }

    @Override
    public void connect(SecurityCategory2 securityCategory, KeystoreUsage keystoreUsage) throws SdkException2 {
        // initEngine runs before validation, so it happens even when the arguments are then
        // rejected.
        super.initEngine();
        if (securityCategory != SecurityCategory2.NO_PROTECTION && securityCategory != SecurityCategory2.SW_PROTECTION) {
            throw new SdkException2("Only SC No_Protection and Sw_Protection are allowed");
        }

        if (keystoreUsage != KeystoreUsage.CORE && keystoreUsage != KeystoreUsage.READER_PLUGIN) {
            throw new SdkException2("Error");
        }
        else {
            // Fields are assigned only after both checks pass, so a rejected call leaves the
            // previous category and usage in place.
            this.protectionLevel = securityCategory;
            this.mode = keystoreUsage;

            try {
                // Each connect creates a new CryptoHelper. Its CipherException is replaced by an
                // SdkException2 that does not carry the cause.
                this.cryptoHelper = new CryptoHelper();
            }
            catch(CipherException e) {
                throw new SdkException2("Error");
            }
        }
    }

    @Override
    public byte[] transmit(int keyId, byte[] transmitData) throws SdkException2 {
        throw new SdkException2("Not Implemented in SC No Protection and SW");
    }

    @Override
    public void store(int keyId, byte[] transmitData, byte[] keyData) throws SdkException2 {
        throw new SdkException2("Not Implemented in SC No Protection and SW");
    }

    @Override
    public byte[] exchange(int keyId, byte[] encryptedData, byte[] inputData) throws SdkException2 {
        byte[] randomKey = this.randomBytes(32);
        // The new part replaces any earlier one for keyId before the transform, so it stays stored
        // even if the transform or encryption then throws.
        this.keyBlocks.put(keyId, randomKey);
        // inputData is XORed in place, so the caller's array is altered; an unknown keyId throws
        // here after the part was already stored.
        inputData = this.transformByProtection(keyId, inputData);
        // The random part fills the keyData slot, the transformed inputData the iv slot and
        // encryptedData the data slot.
        return this.encryptWithCipher(randomKey, inputData, encryptedData);
    }

    @Override
    public void update(int keyId, byte[] encryptedData, byte[] keyBlock, byte[] inputData) throws SdkException2 {
        // Same transform as in exchange, so matching keyId and inputData produce the same value
        // there and here.
        inputData = this.transformByProtection(keyId, inputData);
        // encryptedData, transformed inputData and keyBlock fill the encryptedData, iv and keyData
        // slots; the result replaces any part for keyId, and nothing is stored if decryption
        // fails.
        byte[] decryptedKey = this.decryptWithCipher(encryptedData, inputData, keyBlock);
        this.keyBlocks.put(keyId, decryptedKey);
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public boolean isOpen() {
        // Both flags report false whatever the state.
        return false;
    }

    @Override
    public byte[] getAnswer() {
        // A fresh random 32-byte array on each call; it is not stored and leaves keyBlocks
        // untouched.
        return this.randomBytes(32);
    }

    @Override
    protected byte[] getKeyPart(int keyId) throws SdkException2 {
        // Returns the stored array itself; an id with no part from exchange or update throws.
        byte[] retVal = this.keyBlocks.get(keyId);
        if (retVal != null) {
            return retVal;
        }

        throw new SdkException2("Error");
    }
}
