/*
 * Holds eighteen static 32-byte tables, visible only inside this package, that other code reads by
 * name; the class is abstract and declares no constructor or methods, so it serves only as a
 * holder for these arrays.
 */
package com.telmerex.mobile.sdk.keystore2;

/**
 * 32-byte tables that SoftwareKeyStore applies to key blobs, per protection level and key id.
 * Blanked values, as in keystore/KeyTables.
 */
abstract class ScramblingTables {
    /**
     * final fixes only the array reference, so any code in the package can still overwrite a
     * table's bytes, and every reader then sees the change.
     */
    static final byte[] TABLE_A = new byte[32];
    static final byte[] TABLE_B = new byte[32];
    static final byte[] TABLE_C = new byte[32];
    static final byte[] TABLE_D = new byte[32];
    static final byte[] TABLE_E = new byte[32];
    static final byte[] TABLE_F = new byte[32];
    static final byte[] TABLE_G = new byte[32];
    static final byte[] TABLE_H = new byte[32];
    static final byte[] TABLE_I = new byte[32];
    static final byte[] TABLE_J = new byte[32];
    static final byte[] TABLE_K = new byte[32];
    static final byte[] TABLE_L = new byte[32];
    static final byte[] TABLE_M = new byte[32];
    static final byte[] TABLE_N = new byte[32];
    static final byte[] TABLE_O = new byte[32];
    static final byte[] TABLE_P = new byte[32];
    static final byte[] TABLE_Q = new byte[32];
    static final byte[] TABLE_R = new byte[32];
}
