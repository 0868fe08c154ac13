/*
 * Checked exception that PluginManager raises when opening, keying or listing its plugin tables
 * fails.
 */
package com.telmerex.mobile.sdk.plugin2;

/**
 * The plugin's key-file record store failed.
 */
public class FileStoreException extends Exception {
    public FileStoreException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString.
     */
    public FileStoreException(Throwable cause) {
        super(cause);
    }

    public FileStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
