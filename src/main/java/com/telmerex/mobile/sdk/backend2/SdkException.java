package com.telmerex.mobile.sdk.backend2;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown by the HTTP backend layer; carries the status built from the transport or backend error.
 */
public class SdkException extends SdkException2 {
    public SdkException(SdkStatus2 status) {
        super(status);
    }

    public SdkException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
