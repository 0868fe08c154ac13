/*
 * Keeps per-source 32-byte secrets for a software key store. init checks the protection category
 * and usage domain and creates an AesCrypto engine; wrapKey makes a fresh secret and encrypts it;
 * importKey decrypts one; makeBlock hands a stored secret back by its source number. Before
 * encrypting or decrypting, the caller's key material is XOR-masked with one of eighteen fixed
 * tables, chosen by category, domain and source number. Secrets live in the entries map keyed by
 * source or key type, so a later wrap or import for the same number replaces the earlier one. init
 * must run before the other methods, because it sets the category, domain and engine they read.
 */
package com.telmerex.mobile.sdk.keystore2;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto.AesCrypto;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.provider.SecureChannelException;

import lombok.SneakyThrows;

/**
 * The software key store runs inside the mobile environment.
 * 
 */
public class SoftwareKeyStore extends KeyStoreScBase {

    /**
     * Created in init and null until then, so cryptoWrap and cryptoUnwrap only work after init.
     */
    private AesCrypto engine;
    /**
     * Usage domain saved by init; together with the inherited keyStore category it selects the
     * masking table.
     */
    private KeystoreUsage domain;
    /**
     * Secrets by source number or key type; each put replaces any earlier secret stored under the
     * same number.
     */
    private SparseArray entries = new SparseArray();

    public SoftwareKeyStore() {
        super();
        this.setModuleName("KeyStoreSc23");
    }

    /**
     * Selects the correct key for the source.
     * 
     * @param source
     * @param key
     * @return unique and masked key
     */
    @SneakyThrows
    private byte[] transformByProtection(final int source, final byte[] key) {

        // check the protection type
        if (keyStore == SecurityCategory2.NO_PROTECTION) {
            // For example, category NO_PROTECTION, domain CORE and source 3 lead to TABLE_C
            // through xorScrambleOne.
            return applyNoProtectionTable(source, key);
        }
        // Any other category, including one that was never set because init was not called, falls
        // through to the exception below.
        if (keyStore == SecurityCategory2.SW_PROTECTION) {
            return applySwProtectionTable(source, key);
        }
        // this should not be reached
        throw new SecureChannelException("Error");
    }

    /**
     * Scrambles the given key with values coming from table A to I,
     * depending on the source
     * 
     * @param source
     * @param key
     * @return The masked key
     * @throws SecureChannelException
     */
    private byte[] applyNoProtectionTable(final int source, final byte[] key) throws SecureChannelException {

        // No Protection Table | Core
        if (domain == KeystoreUsage.CORE) {
            // Core sources are 1 to 7, each with its own table; a Reader Plugin number such as 10
            // is rejected here.
            switch (source) {
                case 1:
                    return xorScrambleOne(key, ScramblingTables.TABLE_A);
                case 2:
                    return xorScrambleOne(key, ScramblingTables.TABLE_B);
                case 3:
                    return xorScrambleOne(key, ScramblingTables.TABLE_C);
                case 4:
                    return xorScrambleOne(key, ScramblingTables.TABLE_D);
                case 5:
                    return xorScrambleOne(key, ScramblingTables.TABLE_E);
                case 6:
                    return xorScrambleOne(key, ScramblingTables.TABLE_F);
                case 7:
                    return xorScrambleOne(key, ScramblingTables.TABLE_G);
                default:
                    throw new SecureChannelException("Error");
            }
        }
        // No Protection Table | Reader Plugin
        if (domain == KeystoreUsage.READER_PLUGIN) {
            // Reader Plugin sources are only 10 and 11, and they use the second permutation rather
            // than the first.
            switch (source) {
                case 10:
                    return xorScrambleTwo(key, ScramblingTables.TABLE_H);
                case 11:
                    return xorScrambleTwo(key, ScramblingTables.TABLE_I);
                default:
                    throw new SecureChannelException("Error");
            }
        }

        // this should not be reached
        throw new SecureChannelException("Error");
    }

    /**
     * Same layout as applyNoProtectionTable but with tables J to R and the third and fourth
     * permutations, so one source number gets a different mask in each category.
     */
    private byte[] applySwProtectionTable(final int source, final byte[] key) throws SecureChannelException {

        // SW Protection Table | Core
        if (domain == KeystoreUsage.CORE) {
            switch (source) {
                case 1:
                    return xorScrambleThree(key, ScramblingTables.TABLE_J);
                case 2:
                    return xorScrambleThree(key, ScramblingTables.TABLE_K);
                case 3:
                    return xorScrambleThree(key, ScramblingTables.TABLE_L);
                case 4:
                    return xorScrambleThree(key, ScramblingTables.TABLE_M);
                case 5:
                    return xorScrambleThree(key, ScramblingTables.TABLE_N);
                case 6:
                    return xorScrambleThree(key, ScramblingTables.TABLE_O);
                case 7:
                    return xorScrambleThree(key, ScramblingTables.TABLE_P);
                default:
                    throw new SecureChannelException("Error");
            }
        }
        // SW Protection Table | Reader Plugin
        if (domain == KeystoreUsage.READER_PLUGIN) {
            switch (source) {
                case 10:
                    return xorScrambleFour(key, ScramblingTables.TABLE_Q);
                case 11:
                    return xorScrambleFour(key, ScramblingTables.TABLE_R);
                default:
                    throw new SecureChannelException("Error");
            }
        }
        // this should not be reached
        throw new SecureChannelException("Error");
    }

    /**
     * Based on an XOR scrambling table B this method scrambles the given key
     * byte[].
     * 
     * @param key
     * @param b
     * @return masked key
     */
    private byte[] xorScrambleOne(final byte[] key, final byte[] b) {

        // Each key index from 0 to 31 is XORed exactly once with a distinct table index. The key
        // array is changed in place and returned, so the caller's buffer ends up masked too. Both
        // arrays need at least 32 bytes, or an ArrayIndexOutOfBoundsException follows. Because XOR
        // undoes itself, masking twice with the same table restores the key: with key[1] = 0x0F
        // and b[29] = 0xF0, one pass gives 0xFF and a second gives 0x0F again.
        key[1] ^= b[29];
        key[25] ^= b[11];
        key[17] ^= b[5];
        key[23] ^= b[31];
        key[14] ^= b[6];
        key[18] ^= b[3];
        key[6] ^= b[21];
        key[27] ^= b[30];
        key[15] ^= b[15];
        key[12] ^= b[24];
        key[31] ^= b[26];
        key[26] ^= b[27];
        key[7] ^= b[9];
        key[22] ^= b[23];
        key[4] ^= b[10];
        key[24] ^= b[2];
        key[20] ^= b[7];
        key[21] ^= b[1];
        key[2] ^= b[14];
        key[16] ^= b[0];
        key[28] ^= b[16];
        key[10] ^= b[17];
        key[11] ^= b[25];
        key[3] ^= b[13];
        key[5] ^= b[18];
        key[9] ^= b[8];
        key[29] ^= b[20];
        key[8] ^= b[12];
        key[19] ^= b[4];
        key[13] ^= b[22];
        key[0] ^= b[19];
        key[30] ^= b[28];

        return key;
    }

    /**
     * Based on an XOR scrambling table K this method scrambles the given key
     * byte[].
     * 
     * @param key
     * @param k
     * @return masked key
     */
    private byte[] xorScrambleTwo(final byte[] key, final byte[] k) {

        // Same in-place scheme as xorScrambleOne, with a different pairing of key and table
        // positions; indices reach 31, so both arrays need 32 bytes.
        key[30] ^= k[29];
        key[25] ^= k[27];
        key[26] ^= k[7];
        key[19] ^= k[4];
        key[15] ^= k[22];
        key[5] ^= k[5];
        key[1] ^= k[25];
        key[20] ^= k[11];
        key[6] ^= k[31];
        key[27] ^= k[0];
        key[3] ^= k[1];
        key[11] ^= k[26];
        key[13] ^= k[28];
        key[24] ^= k[10];
        key[0] ^= k[30];
        key[7] ^= k[21];
        key[8] ^= k[13];
        key[10] ^= k[16];
        key[29] ^= k[18];
        key[12] ^= k[9];
        key[9] ^= k[15];
        key[4] ^= k[3];
        key[2] ^= k[23];
        key[31] ^= k[20];
        key[14] ^= k[6];
        key[22] ^= k[14];
        key[23] ^= k[2];
        key[16] ^= k[17];
        key[21] ^= k[12];
        key[28] ^= k[19];
        key[17] ^= k[8];
        key[18] ^= k[24];

        return key;
    }

    private byte[] xorScrambleThree(final byte[] key, final byte[] j) {

        // Third pairing of key and table positions, used for SW_PROTECTION with the Core domain;
        // it also works in place.
        key[4] ^= j[19];
        key[12] ^= j[28];
        key[16] ^= j[13];
        key[9] ^= j[18];
        key[14] ^= j[14];
        key[27] ^= j[23];
        key[21] ^= j[12];
        key[3] ^= j[10];
        key[0] ^= j[8];
        key[28] ^= j[11];
        key[6] ^= j[20];
        key[26] ^= j[21];
        key[17] ^= j[5];
        key[2] ^= j[4];
        key[29] ^= j[29];
        key[19] ^= j[17];
        key[20] ^= j[27];
        key[23] ^= j[24];
        key[5] ^= j[25];
        key[13] ^= j[15];
        key[22] ^= j[6];
        key[24] ^= j[7];
        key[25] ^= j[26];
        key[15] ^= j[16];
        key[1] ^= j[9];
        key[10] ^= j[2];
        key[7] ^= j[31];
        key[11] ^= j[3];
        key[8] ^= j[30];
        key[18] ^= j[1];
        key[30] ^= j[22];
        key[31] ^= j[0];

        return key;
    }

    private byte[] xorScrambleFour(final byte[] key, final byte[] r) {

        // Fourth pairing, used for SW_PROTECTION with the Reader Plugin domain; it also works in
        // place.
        key[18] ^= r[11];
        key[9] ^= r[27];
        key[5] ^= r[24];
        key[3] ^= r[26];
        key[26] ^= r[0];
        key[2] ^= r[29];
        key[16] ^= r[5];
        key[30] ^= r[25];
        key[21] ^= r[21];
        key[23] ^= r[14];
        key[14] ^= r[2];
        key[0] ^= r[16];
        key[7] ^= r[18];
        key[8] ^= r[23];
        key[24] ^= r[30];
        key[20] ^= r[1];
        key[11] ^= r[12];
        key[13] ^= r[8];
        key[27] ^= r[7];
        key[19] ^= r[19];
        key[17] ^= r[6];
        key[31] ^= r[15];
        key[15] ^= r[13];
        key[29] ^= r[31];
        key[25] ^= r[20];
        key[4] ^= r[28];
        key[12] ^= r[9];
        key[10] ^= r[10];
        key[6] ^= r[22];
        key[22] ^= r[3];
        key[28] ^= r[4];
        key[1] ^= r[17];

        return key;
    }

    @SneakyThrows
    private byte[] cryptoWrap(byte[] data, byte[] key, byte[] iv) {
        try {
            // Any CipherException becomes a SecureChannelException, which @SneakyThrows lets
            // escape without a throws clause.
            return engine.encryptWithKey(data, key, iv);
        } catch (CipherException e) {
            throw new SecureChannelException(e);
        }
    }

    @SneakyThrows
    private byte[] cryptoUnwrap(byte[] cipherText, byte[] key, byte[] iv) {
        try {
            // Same conversion as cryptoWrap; a wrong key or IV surfaces only as the exception the
            // engine raises.
            return engine.decryptWithKey(cipherText, key, iv);
        } catch (CipherException e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Initialize the software keystore.
     */
    @Override
    public void init(final SecurityCategory2 protection, final KeystoreUsage domain) throws SecureChannelException {
        // initCipher runs before the checks below, so it is called even when the arguments are
        // then rejected.
        super.initCipher();

        // check security category
        if (protection != SecurityCategory2.NO_PROTECTION
                && protection != SecurityCategory2.SW_PROTECTION) {
            // A null category fails both comparisons and is rejected here as well.
            throw new SecureChannelException("Only SC No_Protection and Sw_Protection are allowed");
        }

        // security mode usage
        if (domain != KeystoreUsage.CORE && domain != KeystoreUsage.READER_PLUGIN) {
            // A null domain is likewise rejected, so the table selection later always sees CORE or
            // READER_PLUGIN.
            throw new SecureChannelException("Error");
        }

        // store values
        this.keyStore = protection;
        this.domain = domain;

        try {
            // A CipherException while building the engine is reported as a plain Error, without
            // its cause.
            engine = new AesCrypto();
        } catch (CipherException e) {
            throw new SecureChannelException("Error");
        }
    }

    /**
     * Not Supported
     */
    @Override
    public byte[] transmit(final int source, final byte[] data) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC No Protection and SW");
    }

    /**
     * Not Supported
     */
    @Override
    public void store(final int target, final byte[] encNonce, final byte[] content) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC No Protection and SW");
    }

    @Override
    public byte[] wrapKey(int keyType, byte[] iv, byte[] keyBlob) {
        // The parameter named iv is used as the IV and keyBlob as the key material to mask, and
        // keyBlob is masked in place. The new secret is stored before encryption, so it stays
        // stored even if masking or encryption then throws.
        byte[] newKeyBlob = randomBytes(32);
        entries.put(keyType, newKeyBlob);

        return cryptoWrap(
                newKeyBlob,
                transformByProtection(keyType, keyBlob),
                iv
        );
    }

    @Override
    public void importKey(int keyType, byte[] keyBlob, byte[] iv, byte[] keyBlobClear) {
        // Decrypts keyBlob with the masked keyBlobClear and iv; keyBlobClear is masked in place.
        // The decrypted secret replaces any earlier entry for keyType, and makeBlock returns it
        // afterwards.
        byte[] secret = cryptoUnwrap(
                keyBlob,
                transformByProtection(keyType, keyBlobClear),
                iv
        );
        entries.put(keyType, secret);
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
        return false;
    }

    @Override
    public byte[] generateNonce() {
        // Returns a fresh 32-byte value from randomBytes and keeps no copy of it in entries.
        return randomBytes(32);
    }

    @Override
    @SneakyThrows
    protected byte[] makeBlock(int source) {
        // Returns the stored array itself rather than a copy; a source with no wrapped or imported
        // secret throws instead.
        byte[] block = (byte[]) entries.get(source);
        if (block != null)
            return block;

        throw new SecureChannelException("Error");
    }
}
