package com.telmerex.mobile.sdk.apdu;

/**
 * A TLV stream is missing or malformed.
 */
public class TlvException extends Exception {

    public TlvException(String message) {
        super(message);
    }

    public TlvException(Throwable cause) {
        super(cause);
    }
}
