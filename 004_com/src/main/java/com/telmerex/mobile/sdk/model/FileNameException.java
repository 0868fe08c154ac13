package com.telmerex.mobile.sdk.model;

/**
 * Thrown when a file name cannot be parsed, encoded or decoded.
 */
public class FileNameException extends Exception {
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
