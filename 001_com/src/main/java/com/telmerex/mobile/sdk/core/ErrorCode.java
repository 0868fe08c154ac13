/*
 * Gives each SDK error kind a fixed integer code, which getCode reads; fromCode maps an integer
 * back to its constant.
 */
package com.telmerex.mobile.sdk.core;

public enum ErrorCode {

    OK(0),
    GENERAL_ERROR(1),
    WRONG_PARAMETER(2),
    NOT_STARTED(3),
    WRONG_FILE_STATE(20),
    FILE_NOT_FOUND(21),
    FILE_INVALID(22),
    FILE_CONVERSION_ERROR(23),
    SDK_NOT_REGISTERED(30),
    INTERFACE_NOT_REGISTERED(31),
    LC_MESSAGE_TO_BACKEND_QUEUE_FULL(40),
    INVALID_STORAGE_DATA(60);

    /**
     * Codes are sparse: 0 to 3, 20 to 23, 30, 31, 40 and 60. They cannot serve as array indices
     * and do not match the constants' ordinals.
     */
    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Every defined code round-trips through getCode and fromCode. Any other value, such as 5 or
     * -1, falls to GENERAL_ERROR and cannot be told apart from a real code 1.
     */
    public static ErrorCode fromCode(int errorCode) {
        switch (errorCode) {
            case 0:
                return OK;
            case 1:
                return GENERAL_ERROR;
            case 2:
                return WRONG_PARAMETER;
            case 3:
                return NOT_STARTED;
            case 20:
                return WRONG_FILE_STATE;
            case 21:
                return FILE_NOT_FOUND;
            case 22:
                return FILE_INVALID;
            case 23:
                return FILE_CONVERSION_ERROR;
            case 30:
                return SDK_NOT_REGISTERED;
            case 31:
                return INTERFACE_NOT_REGISTERED;
            case 40:
                return LC_MESSAGE_TO_BACKEND_QUEUE_FULL;
            case 60:
                return INVALID_STORAGE_DATA;
            default:
                return GENERAL_ERROR;
        }
    }
}
