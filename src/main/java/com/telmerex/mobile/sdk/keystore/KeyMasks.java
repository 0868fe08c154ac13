package com.telmerex.mobile.sdk.keystore;

/**
 * 16-byte masks that SecureChannelNone applies to key parts, per key slot. Blanked values, as in
 * KeyTables.
 */
abstract class KeyMasks {
    static final byte[] CORE_MASK_1 = new byte[16];
    static final byte[] CORE_MASK_2 = new byte[16];
    static final byte[] CORE_MASK_3 = new byte[16];
    static final byte[] CORE_MASK_4 = new byte[16];
    static final byte[] CORE_MASK_5 = new byte[16];
    static final byte[] CORE_MASK_6 = new byte[16];
    static final byte[] CORE_MASK_7 = new byte[16];
    static final byte[] READER_MASK_10 = new byte[16];
    static final byte[] READER_MASK_11 = new byte[16];
}
