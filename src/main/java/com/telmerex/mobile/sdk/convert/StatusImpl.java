/*
 * Holds an error and reason pair as a public status value; ErrorMapper builds it, and success is
 * judged from the error alone.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/**
 * The implementation class for [TelmerexMobileSdkStatus]
 *
 */

public final class StatusImpl implements TelmerexMobileSdkStatus {
    private TelmerexMobileSdkError error;
    private TelmerexMobileSdkErrorReason reason;

    public StatusImpl(final TelmerexMobileSdkError error, final TelmerexMobileSdkErrorReason reason) {
        this.error = error;
        this.reason = reason;
    }

    @Override
    public TelmerexMobileSdkError getError() {
        return error;
    }

    @Override
    public TelmerexMobileSdkErrorReason getReason() {
        return reason;
    }

    /**
     * True only when error is exactly TelmerexMobileSdkError.OK; a null error or any other value
     * gives false, whatever the reason holds.
     */
    @Override
    public boolean isSuccess() {
        if (error == TelmerexMobileSdkError.OK) {
            return true;
        }
        return false;
    }

    /**
     * Concatenation prints "null" for a missing error or reason instead of throwing.
     */
    @Override
    public String toString() {
        return "Example Kit status, status: " + error + " " + reason;
    }
}
