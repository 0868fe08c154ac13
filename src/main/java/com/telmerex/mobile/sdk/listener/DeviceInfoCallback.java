package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Receives the outcome of a device info update (RegistrationRequest).
 */
public interface DeviceInfoCallback {
    void onStatus(SdkStatus2 status);
}
