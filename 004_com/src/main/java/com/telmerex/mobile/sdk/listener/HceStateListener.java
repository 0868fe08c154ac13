package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.SdkStatus2;

public interface HceStateListener {
    void onStateChanged(SdkStatus2 msgType);

    void onStateReset(SdkStatus2 msgType);
}
