/*
 * Relays the add-file and remove-file completion callbacks directly to the session, passing each
 * status through unchanged.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.listener.HceStateListener;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Forwards state events to the session.
 */
public class SeEventAdapter implements HceStateListener {

    private final Callback session;

    public SeEventAdapter(Callback session) {
        this.session = session;
    }

    /**
     * No state is kept here; each event becomes one session call on the caller's thread.
     */
    @Override
    public void onRequestAddFileDone(SdkStatus2 status) {
        session.notifyRequestAddFileDone(status);
    }

    @Override
    public void onRequestRemoveFileDone(SdkStatus2 status) {
        session.notifyRequestRemoveFileDone(status);
    }
}
