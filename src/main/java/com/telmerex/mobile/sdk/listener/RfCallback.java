package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Receives the outcome of a file synchronisation (SyncTask).
 */
public interface RfCallback {
    void onStatus(SdkStatus2 status);
}
