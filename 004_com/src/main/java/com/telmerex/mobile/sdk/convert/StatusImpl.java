package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;

/**
 * The implementation class for [SdkStatus]
 *
 */

public final class StatusImpl implements SdkStatus {
    private SdkError error;
    private SdkErrorReason reason;

    public StatusImpl(final SdkError error, final SdkErrorReason reason) {
        this.error = error;
        this.reason = reason;
    }

    @Override
    public SdkError getError() {
        return error;
    }

    @Override
    public SdkErrorReason getReason() {
        return reason;
    }

    @Override
    public boolean isSuccess() {
        if (error == SdkError.OK) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Example Kit status, status: " + error + " " + reason;
    }
}
