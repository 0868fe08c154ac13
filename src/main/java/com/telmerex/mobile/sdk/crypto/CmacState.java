package com.telmerex.mobile.sdk.crypto;

/**
 * Working state of one CMAC computation: the pending block, its fill level and the two subkeys.
 */
final class CmacState {
    byte[] buffer = new byte[16];
    int bufferOffset;
    byte[] subkey1 = new byte[16];
    byte[] subkey2 = new byte[16];
}
