/*
 * Checked exception for failed cryptographic operations, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.crypto;

/**
 * Thrown when a cryptographic operation fails.
 */
public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Throwable takes the cause's toString as the message here, or null when the cause is null.
     */
    public CipherException(Throwable cause) {
        super(cause);
    }
}
