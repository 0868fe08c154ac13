package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Receives the outcome of an LC message upload (MessagesHandler).
 */
public interface LcMessageCallback {
    void onLcMessageResult(SdkStatus2 status);
}
