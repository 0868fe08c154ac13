package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.listener.LcMessageCallback;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Forwards the end of an LC message upload to the session.
 */
public class SeConfigAdapter implements LcMessageCallback {

    private final Callback session;

    public SeConfigAdapter(Callback session) {
        this.session = session;
    }

    @Override
    public void onLcMessageResult(SdkStatus2 status) {
        session.onLcMessagesSynchronized(status);
    }
}
