package com.telmerex.mobile.sdk.common.plugin.types;

/**
 * Result codes of the bridge replies, written as the "code" of the status (the nested "reason"
 * of an sdkStatus). Codes 1 to 4 are those OperationHandler answers the LC with; the interface,
 * file and queue codes are the plugin's (config.ResultCode).
 */
public enum ResultCode {
    OK(0x00),
    GENERAL_ERROR(0x01),
    UNKNOWN_OPERATION(0x02),
    WRONG_API_VERSION(0x03),
    INVALID_PARAMETER(0x04),
    ACTIVATE_INTERFACE_ERROR(0x0A),
    DEACTIVATE_INTERFACE_ERROR(0x0B),
    FILE_NOT_FOUND(0x1E),
    LC_MESSAGE_QUEUE_FULL(0x28),
    LC_SERVICE0_QUEUE_FULL(0x32);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
