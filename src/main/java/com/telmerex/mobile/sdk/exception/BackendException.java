package com.telmerex.mobile.sdk.exception;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when a backend request fails; the status tells why.
 */
public class BackendException extends SdkException2 {
    public BackendException(SdkStatus2 status) {
        super(status);
    }

    public BackendException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
