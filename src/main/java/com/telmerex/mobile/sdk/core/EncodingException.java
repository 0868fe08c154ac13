/*
 * Exception thrown by the conversion helpers when encoding or decoding fails; it extends
 * SdkException2 directly and stores only a status and an optional cause.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

public class EncodingException extends SdkException2 {
    public EncodingException(SdkStatus2 status) {
        super(status);
    }

    public EncodingException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
