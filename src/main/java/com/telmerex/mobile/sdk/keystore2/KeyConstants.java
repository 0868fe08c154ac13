package com.telmerex.mobile.sdk.keystore2;

/**
 * 16-byte masks that KeyStoreChannel applies to imported keys, per key id. Blanked values, as in
 * keystore/KeyTables.
 */
abstract class KeyConstants {
    static final byte[] CORE_MASK_1 = new byte[16];
    static final byte[] CORE_MASK_2 = new byte[16];
    static final byte[] CORE_MASK_3 = new byte[16];
    static final byte[] CORE_MASK_4 = new byte[16];
    static final byte[] CORE_MASK_5 = new byte[16];
    static final byte[] CORE_MASK_6 = new byte[16];
    static final byte[] CORE_MASK_7 = new byte[16];
    static final byte[] PLUGIN_MASK_10 = new byte[16];
    static final byte[] PLUGIN_MASK_11 = new byte[16];
}
