package com.telmerex.mobile.sdk.api.types;

/**
 * Result of an SDK operation: the failed operation (or OK) and the reason.
 */
public interface TelmerexMobileSdkStatus {

    TelmerexMobileSdkError getError();

    TelmerexMobileSdkErrorReason getReason();

    boolean isSuccess();
}
