/*
 * Adapts the RfCallback listener to the session, passing each status unchanged to
 * Callback.onNeonFilesSynchronized.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.listener.RfCallback;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Forwards the end of a file synchronisation to the session.
 */
public class SeSessionAdapter implements RfCallback {

    /**
     * Set once in the constructor and never checked for null, so a null session throws at the
     * first onStatus.
     */
    private final Callback session;

    public SeSessionAdapter(Callback session) {
        this.session = session;
    }

    @Override
    public void onStatus(SdkStatus2 status) {
        session.onNeonFilesSynchronized(status);
    }
}
