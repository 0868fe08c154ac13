package com.telmerex.mobile.sdk.database2;

/**
 * A failure of the plugin's SQLite store. Unchecked: the stores throw it from methods that declare nothing.
 */
public class StorageException extends RuntimeException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
