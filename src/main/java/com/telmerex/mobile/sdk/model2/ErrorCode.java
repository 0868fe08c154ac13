package com.telmerex.mobile.sdk.model2;

public enum ErrorCode {

    OK(0x00), // everything is OK, no error

    // generic errors
    GENERAL_ERROR(0x01), // there is a general error
    INVALID_BACKEND_PARAMETERS(0x0A), // some backend parameters are missing or are invalid

    // parsing errors
    UNKNOWN_OPERATION(0x14), // operation is not known/implemented
    INVALID_RESPONSE(0x15), // received response message is invalid

    // http related errors
    HTTP_NETWORK_PROBLEM(0x1E), // a network problem occurred
    HTTP_TIMEOUT(0x1F), // an http timeout occurred
    HTTP_SSL_PROBLEM(0x20), // an ssl problem occured
    HTTP_SSL_PINNING(0x21), // ssl pinning failed
    ;


    private int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Any code without a case, including negative ones, maps to GENERAL_ERROR, so this never
     * returns null.
     */
    public static ErrorCode fromCode(int code) {
        // A new constant needs a case here too, or its code reads back as GENERAL_ERROR.
        switch (code) {
            case 0x00:
                return OK;

            case 0x01:
                return GENERAL_ERROR;

            case 0x0A:
                return INVALID_BACKEND_PARAMETERS;

            case 0x14:
                return UNKNOWN_OPERATION;

            case 0x15:
                return INVALID_RESPONSE;

            case 0x1E:
                return HTTP_NETWORK_PROBLEM;

            case 0x1F:
                return HTTP_TIMEOUT;

            case 0x20:
                return HTTP_SSL_PROBLEM;

            case 0x21:
                return HTTP_SSL_PINNING;

            default:
                return GENERAL_ERROR;
        }
    }

}
