package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.listener.DeviceInfoCallback;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Forwards the result of a device info update to the session.
 */
public class SeInfoAdapter implements DeviceInfoCallback {

    private final Callback session;

    public SeInfoAdapter(Callback session) {
        this.session = session;
    }

    @Override
    public void onStatus(SdkStatus2 status) {
        session.mergeDeviceInfo(status);
    }
}
