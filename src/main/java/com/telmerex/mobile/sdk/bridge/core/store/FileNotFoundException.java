package com.telmerex.mobile.sdk.bridge.core.store;

/**
 * The card store holds no file of that name.
 */
public class FileNotFoundException extends StorageException {
    public FileNotFoundException(String message) {
        super(message);
    }
}
