package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Failure of a ReaderChannel call, carrying the status to report.
 */
public class PluginException extends SdkException2 {

    public PluginException(SdkStatus2 status) {
        super(status);
    }
}
