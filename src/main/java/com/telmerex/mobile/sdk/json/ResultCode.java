/*
 * Maps result codes between numbers and named constants. getCode returns the number each constant
 * was built with, and fromCode maps the nine listed numbers back to their constants.
 */
package com.telmerex.mobile.sdk.json;

public enum ResultCode {
    OK(0),
    GENERAL_ERROR(1),
    INVALID_BACKEND_PARAMETERS(10),
    UNKNOWN_OPERATION(20),
    INVALID_RESPONSE(21),
    HTTP_NETWORK_PROBLEM(30),
    HTTP_TIMEOUT(31),
    HTTP_SSL_PROBLEM(32),
    HTTP_SSL_PINNING(33);

    private int code;

    private ResultCode(int code) {
        this.code = code;
    }

    /**
     * Any unlisted number, such as 2 or -1, falls back to GENERAL_ERROR, so it cannot be told
     * apart from code 1.
     */
    public static ResultCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 1:
                return GENERAL_ERROR;
            case 10:
                return INVALID_BACKEND_PARAMETERS;
            case 20:
                return UNKNOWN_OPERATION;
            case 21:
                return INVALID_RESPONSE;
            case 30:
                return HTTP_NETWORK_PROBLEM;
            case 31:
                return HTTP_TIMEOUT;
            case 32:
                return HTTP_SSL_PROBLEM;
            case 33:
                return HTTP_SSL_PINNING;
            default:
                break;
        }

        return GENERAL_ERROR;
    }

    public int getCode() {
        return code;
    }
}
