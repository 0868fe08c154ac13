package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.listener.OperationResultCallback;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Forwards the result of a last operation report to the session.
 */
public class SeNotifyAdapter implements OperationResultCallback {

    private final Callback session;

    public SeNotifyAdapter(Callback session) {
        this.session = session;
    }

    @Override
    public void onOperationResult(SdkStatus2 status) {
        session.ignoreError(status);
    }
}
