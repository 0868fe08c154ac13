package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.plugin2.FileStoreException;

/**
 * The plugin configuration or file store could not be read or written.
 */
public class DatabaseException extends FileStoreException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(SdkStatus2 status) {
        super(String.valueOf(status));
    }
}
