/*
 * Core exception that carries a status plus its own message text. The text is kept in a
 * package-visible field instead of being passed to the superclass, and getStatus returns the
 * parent's status.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.model.SdkStatus2;

public class CoreException extends AbstractCoreException {
    String message = null;

    public CoreException(SdkStatus2 status, String message) {
        super(status);
        this.message = message;
    }

    public CoreException(SdkStatus2 status, String message, Throwable throwable) {
        super(status, throwable);
        this.message = message;
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
