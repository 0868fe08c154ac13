package com.telmerex.mobile.sdk.filestore;

/**
 * A stored key file is missing or its record could not be reached.
 */
public class FileAccessException extends FileFormatException {
    public FileAccessException(String message) {
        super(message);
    }

    public FileAccessException(Throwable cause) {
        super(cause);
    }

    public FileAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
