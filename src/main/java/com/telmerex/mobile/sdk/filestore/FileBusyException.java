package com.telmerex.mobile.sdk.filestore;

/**
 * The file store is in use by an RF session; the operation may be retried.
 */
public class FileBusyException extends FileFormatException {
    public FileBusyException(String message) {
        super(message);
    }

    public FileBusyException(Throwable cause) {
        super(cause);
    }
}
