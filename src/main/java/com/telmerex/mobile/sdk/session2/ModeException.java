package com.telmerex.mobile.sdk.session2;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when an RF interface mode cannot be changed.
 */
public class ModeException extends SdkException2 {
    public ModeException(SdkStatus2 status) {
        super(status);
    }

    public ModeException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
