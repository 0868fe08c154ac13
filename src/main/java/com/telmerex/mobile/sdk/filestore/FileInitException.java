package com.telmerex.mobile.sdk.filestore;

/**
 * The file object store could not be opened.
 */
public class FileInitException extends Exception {
    public FileInitException(String message) {
        super(message);
    }

    public FileInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
