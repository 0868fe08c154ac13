package com.telmerex.mobile.sdk.service;

/**
 * Failure of the Android NFC / card emulation layer in NfcConnectivity.
 */
public class HceNativeException extends Exception {

    public HceNativeException(String message) {
        super(message);
    }

    public HceNativeException(Throwable cause) {
        super(cause);
    }
}
