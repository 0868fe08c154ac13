/*
 * Abstract base for core-layer SDK exceptions. Both constructors hand the status, and optionally a
 * cause, to SdkException2, and getStatus returns that stored status unchanged.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

public abstract class AbstractCoreException extends SdkException2 {
    public AbstractCoreException(SdkStatus2 status) {
        super(status);
    }

    public AbstractCoreException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
