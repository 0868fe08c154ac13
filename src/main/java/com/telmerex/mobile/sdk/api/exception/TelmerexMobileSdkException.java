package com.telmerex.mobile.sdk.api.exception;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/**
 * Thrown by the SDK manager when a call fails. The status tells what failed and why.
 */
public class TelmerexMobileSdkException extends Exception {

    private final TelmerexMobileSdkStatus status;

    public TelmerexMobileSdkException(TelmerexMobileSdkStatus status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public TelmerexMobileSdkStatus getStatus() {
        return status;
    }
}
