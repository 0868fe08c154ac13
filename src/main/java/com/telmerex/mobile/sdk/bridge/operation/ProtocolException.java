package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.common.plugin.types.ResultCode;

/**
 * A message could not be handed to a reader interface (its queue is full).
 */
public class ProtocolException extends Exception {

    private final ResultCode resultCode;

    public ProtocolException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
