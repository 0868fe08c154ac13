package com.telmerex.mobile.sdk.control;

/**
 * Result codes of the LC file operations (OperationDispatcher), written as "code" in the status
 * of each JSON response.
 */
public enum ResultCode {
    SUCCESS(0),
    GENERAL_ERROR(1),
    UNKNOWN_OPERATION(2),
    INVALID_PARAMETER(3),
    WRONG_API_VERSION(4),
    FILE_NOT_FOUND(5),
    FILE_LOCKED_FOR_WRITING(6),
    FILE_SAVE_ERROR(7),
    FILE_WRONG_PRECONDITION(8),
    INVALID_MAIN_OR_SUBFILE_USAGE(9);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
