/*
 * Checked exception thrown by SecureChannel operations, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.provider;

/**
 * A key store (secure channel) operation failed.
 */
public class SecureChannelException extends Exception {
    public SecureChannelException(String message) {
        super(message);
    }

    /**
     * The detail message becomes the cause's toString(), or null when the cause is null.
     */
    public SecureChannelException(Throwable cause) {
        super(cause);
    }

    public SecureChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
