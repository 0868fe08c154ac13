/*
 * Carries a ResultCode alongside the message, so a caller can answer with the code that explains
 * the refusal.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.config.ResultCode;

/**
 * A ConnectionContext queue or buffer refused the data.
 */
public class ContextException extends Exception {

    /**
     * This is config.ResultCode, not this package's own ResultCode enum.
     */
    private final ResultCode resultCode;

    public ContextException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
