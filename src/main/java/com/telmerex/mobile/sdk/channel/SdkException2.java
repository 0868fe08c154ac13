package com.telmerex.mobile.sdk.channel;

/**
 * Thrown by a card session (key store) when an operation on it fails.
 */
public class SdkException2 extends Exception {
    public SdkException2(String message) {
        super(message);
    }

    public SdkException2(Throwable cause) {
        super(cause);
    }

    public SdkException2(String message, Throwable cause) {
        super(message, cause);
    }
}
