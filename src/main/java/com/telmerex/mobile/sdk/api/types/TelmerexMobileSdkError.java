package com.telmerex.mobile.sdk.api.types;

/**
 * The operation a TelmerexMobileSdkStatus reports on; OK when it succeeded.
 */
public enum TelmerexMobileSdkError {
    OK,
    GENERAL_ERROR,
    REGISTRATION_FAILED,
    UNREGISTER_FAILED,
    SYNCHRONIZE_FAILED,
    REQUEST_ADD_FILE_FAILED,
    REQUEST_REMOVE_FILE_FAILED,
    SET_NEON_FILE_ACTIVE_FAILED,
    SET_RF_INTERFACE_ACTIVE_FAILED,
    LC_MESSAGE_SEND_FAILED,
    LC_MESSAGE_TO_BACKEND_FAILED,
    PASSWORD_SEND_FAILED,
    CONNECT_TO_READER_FAILED
}
