package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.common.plugin.types.ResultCode;

/**
 * A failed SDK request, with the result code of its reply.
 */
public class InterfaceException extends Exception {

    private final ResultCode resultCode;

    public InterfaceException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
