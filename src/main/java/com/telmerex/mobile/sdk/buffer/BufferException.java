package com.telmerex.mobile.sdk.buffer;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when the LC message buffer cannot be read or written.
 */
public class BufferException extends SdkException2 {
    public BufferException(SdkStatus2 status) {
        super(status);
    }

    public BufferException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
