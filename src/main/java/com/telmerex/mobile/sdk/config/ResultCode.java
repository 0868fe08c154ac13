/*
 * Maps numeric result codes to named outcomes and back. getValue exposes the code stored with each
 * constant, and fromCode turns an int into a constant through an explicit switch.
 */
package com.telmerex.mobile.sdk.config;

public enum ResultCode {

    OK(0x00),

    GENERAL_ERROR(0x01),

    ACTIVATE_INTERFACE_ERROR(0x0A),
    DEACTIVATE_INTERFACE_ERROR(0x0B),
    INTERFACE_OVERLOAD(0x0C),

    CONNECTION_FAILED_TIMEOUT(0x14),
    CONNECTION_FAILED_ABORTED_BY_APP(0x15),

    FILE_NOT_FOUND(0x1E),

    LC_MESSAGE_QUEUE_FULL(0x28),
    LC_SERVICE0_QUEUE_FULL(0x32),
    ;


    private int value;

    private ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code not listed, such as 0x02 or a negative number, falls through to GENERAL_ERROR, as
     * does 0x01 itself. fromCode(x.getValue()) therefore returns x for every declared constant.
     */
    public static ResultCode fromCode(int code) {
        switch (code) {
            case 0x00:
                return OK;
            case 0x0A:
                return ACTIVATE_INTERFACE_ERROR;
            case 0x0B:
                return DEACTIVATE_INTERFACE_ERROR;
            case 0x0C:
                return INTERFACE_OVERLOAD;
            case 0x14:
                return CONNECTION_FAILED_TIMEOUT;
            case 0x15:
                return CONNECTION_FAILED_ABORTED_BY_APP;
            case 0x1E:
                return FILE_NOT_FOUND;
            case 0x28:
                return LC_MESSAGE_QUEUE_FULL;
            case 0x32:
                return LC_SERVICE0_QUEUE_FULL;
            case 0x01:
            default:
                return GENERAL_ERROR;
        }
    }
}
