package com.telmerex.mobile.sdk.filestore;

/**
 * A stored key file or the store behind it could not be read or written.
 */
public class FileFormatException extends Exception {
    public FileFormatException(String message) {
        super(message);
    }

    public FileFormatException(Throwable cause) {
        super(cause);
    }

    public FileFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
