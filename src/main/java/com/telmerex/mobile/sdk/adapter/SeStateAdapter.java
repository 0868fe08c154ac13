/*
 * Keeps one flag saying whether a registration request is in progress, and relays registration
 * results to the session. The flag is raised only through setActive. start checks the flag and
 * refuses while it is set. It is lowered by a successful initiate result, or by an initiate
 * failure reported with success true. Session errors in onRegisterDone are rethrown as
 * CallbackException carrying the session's status.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.listener.HceControl;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SdkStatus2.StatusCode;

/**
 * Tracks an ongoing backend registration request and forwards state
 * updates to the session.
 */
public class SeStateAdapter implements HceControl {

    private final Callback session;
    private boolean ongoing;

    public SeStateAdapter(Callback session) {
        this.session = session;
        ongoing = false;
    }


    @Override
    public void setActive(boolean active) {
        ongoing = active;
    }

    /**
     * @throws CallbackException if backend call is already started
     */
    @Override
    public void start() throws CallbackException {
        // start never raises the flag itself, so it only refuses after someone has called
        // setActive(true).
        if (!ongoing) {
            return;
        }
        final String message = "Ongoing initiateRegistrationWithBackend request";
        ErrorReason reason = new ErrorReason(1, message);
        SdkStatus2 status = new SdkStatus2(StatusCode.GENERAL_ERROR, reason);
        throw new CallbackException(status);
    }

    @Override
    public void onInitiateRegistrationDone(SdkStatus2 state, String message) {
        setActive(false);
        session.setPendingRegistration(state, message);
    }

    @Override
    public void onInitiateRegistrationFailed(SdkStatus2 state, boolean success) {
        // With success false the flag stays set, so start keeps refusing until setActive(false) or
        // onInitiateRegistrationDone runs.
        if (success) {
            setActive(false);
        }
        session.clearPendingRegistration(state);
    }

    @Override
    public void onRegisterDone(SdkStatus2 state, String message) throws CallbackException {
        try {
            session.finishRegistration(state, message);
        } catch (CoreException e) {
            throw new CallbackException(e.getStatus(), e);
        }
    }

    @Override
    public void onRegisterFailed(SdkStatus2 state) {
        session.notifyRegistrationError(state);
    }

    @Override
    public void onUnregisterDone(SdkStatus2 state) {
        session.finishUnregistration(state);
    }
}
