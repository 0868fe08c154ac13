package com.telmerex.mobile.sdk.bridge.core.store;

/**
 * The card store could not read, parse or write a file.
 */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
