package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown by the backend callbacks (adapters, handlers) with the status of the failure.
 */
public class CallbackException extends SdkException2 {
    public CallbackException(SdkStatus2 status) {
        super(status);
    }

    public CallbackException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
