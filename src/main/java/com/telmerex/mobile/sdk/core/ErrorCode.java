/*
 * Fixed numeric error codes placed into core error statuses, in the bands 0 to 3, 20 to 24, 30 to
 * 33, 40, 60 and 70. getCode gives each constant's number, and fromCode maps a number back to its
 * constant.
 */
package com.telmerex.mobile.sdk.core;

public enum ErrorCode {
    OK(0), GENERAL_ERROR(1), WRONG_PARAMETER(2), NOT_STARTED(3),

    WRONG_FILE_STATE(20), FILE_NOT_FOUND(21), FILE_INVALID(22),
    FILE_CONVERSION_ERROR(23), READER_FOUND_REPORT_INVALID(24),

    SDK_NOT_REGISTERED(30), INTERFACE_NOT_REGISTERED(31),
    INTERFACE_NOT_ACTIVE(32), INTERFACE_NOT_HW_ENABLED(33),

    LC_MESSAGE_TO_BACKEND_QUEUE_FULL(40),

    INVALID_STORAGE_DATA(60), DEVICE_STORAGE_FULL(70);
    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Maps a number back with an explicit case per defined code. Any number without a case, such
     * as 5 or -1, falls to GENERAL_ERROR, so fromCode(1) and fromCode(5) return the same constant.
     */
    public static ErrorCode fromCode(int code) {
        switch(code) {
            case 0: return OK;
            case 1: return GENERAL_ERROR;
            case 2: return WRONG_PARAMETER;
            case 3: return NOT_STARTED;
            case 20: return WRONG_FILE_STATE;
            case 21: return FILE_NOT_FOUND;
            case 22: return FILE_INVALID;
            case 23: return FILE_CONVERSION_ERROR;
            case 24: return READER_FOUND_REPORT_INVALID;
            case 30: return SDK_NOT_REGISTERED;
            case 31: return INTERFACE_NOT_REGISTERED;
            case 32: return INTERFACE_NOT_ACTIVE;
            case 33: return INTERFACE_NOT_HW_ENABLED;
            case 40: return LC_MESSAGE_TO_BACKEND_QUEUE_FULL;
            case 60: return INVALID_STORAGE_DATA;
            case 70: return DEVICE_STORAGE_FULL;
            default: return GENERAL_ERROR;
        }
    }

    public int getCode() {
        return code;
    }
}
