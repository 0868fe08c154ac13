package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.filecontract.FileSession;
import com.telmerex.mobile.sdk.model.CallbackException;

import org.json.JSONArray;

/**
 * Forwards SE transaction calls to the session.
 */
public class SeRecordAdapter implements FileSession {

    /**
     * Commit, rollback and export are delegated one to one; nothing is buffered here.
     */
    private final Callback session;

    public SeRecordAdapter(Callback session) {
        this.session = session;
    }

    /**
     * Commit pending changes to the SE
     *
     * @throws CallbackException in case we are not able to perform the commit
     */
    @Override
    public void commit() throws CallbackException {
        try {
            session.clearPendingLcMessages();
        } catch (CoreException e) {
            // Only the status of the SdkException2 is carried over; the exception itself is not
            // attached as cause.
            throw new CallbackException(e.getStatus());
        }
    }

    /**
     * Rollback the transaction
     *
     * @throws CallbackException in case of transaction rollback errors
     */
    @Override
    public void rollback() throws CallbackException {
        try {
            session.markLcMessagesPending();
        } catch (CoreException e) {
            throw new CallbackException(e.getStatus());
        }
    }

    /**
     * @return JSONArray with pending changes
     * @throws CallbackException in case we are not able to get the pending changes
     */
    @Override
    public JSONArray exportChanges() throws CallbackException {
        try {
            return session.getPendingLcMessages();
        } catch (CoreException e) {
            throw new CallbackException(e.getStatus());
        }
    }
}
