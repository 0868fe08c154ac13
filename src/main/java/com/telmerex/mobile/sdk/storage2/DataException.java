package com.telmerex.mobile.sdk.storage2;

/**
 * Thrown when stored data or a folder is not in the expected state.
 */
public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
