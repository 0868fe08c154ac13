package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when a file operation of the file manager fails.
 */
public class FileException extends SdkException2 {
    public FileException(SdkStatus2 status) {
        super(status);
    }

    public FileException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
