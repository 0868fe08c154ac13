package com.telmerex.mobile.sdk.plugin;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Failure of a SecureElementManager call, carrying the status to report.
 */
public class PluginFault extends SdkException2 {

    public PluginFault(SdkStatus2 status) {
        super(status);
    }

    public PluginFault(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
