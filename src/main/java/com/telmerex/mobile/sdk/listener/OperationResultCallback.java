package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Receives the outcome of a last operation result report (StatusHandler).
 */
public interface OperationResultCallback {
    void onOperationResult(SdkStatus2 status);
}
