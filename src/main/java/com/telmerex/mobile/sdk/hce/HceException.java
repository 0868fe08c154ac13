/*
 * Checked exception for failed HceLib calls; the cause-only constructor takes the cause's toString
 * as its message.
 */
package com.telmerex.mobile.sdk.hce;

/**
 * Failure of an HceLib call.
 */
public class HceException extends Exception {

    public HceException(String message) {
        super(message);
    }

    public HceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HceException(Throwable cause) {
        super(cause);
    }
}
