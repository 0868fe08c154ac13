package com.telmerex.mobile.sdk.model2;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when an SdkFile cannot be converted or stored.
 */
public class SdkFileException extends SdkException2 {
    public SdkFileException(SdkStatus2 status) {
        super(status);
    }

    public SdkFileException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
