package com.telmerex.mobile.sdk.storage3;

import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * A failure of a record store, carrying its status. Unchecked: the stores throw it from methods
 * that declare nothing.
 */
public class StorageException extends RuntimeException {
    private final SdkStatus2 error;

    public StorageException(SdkStatus2 error) {
        this.error = error;
    }

    public SdkStatus2 getError() {
        return error;
    }
}
