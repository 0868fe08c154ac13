package com.telmerex.mobile.sdk.model;

/**
 * Thrown when a file name cannot be parsed, encoded or decoded. Unchecked: callers catch it
 * around ShtFilename calls (getFilename, toBytes, toJson) that throw it without declaring it.
 */
public class FileNameException extends RuntimeException {
    public FileNameException(String message) {
        super(message);
    }

    public FileNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileNameException(Throwable cause) {
        super(cause);
    }
}
