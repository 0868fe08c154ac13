package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.filecontract.FileAccess;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.model.CallbackException;

import java.util.List;

/**
 * Forwards SE file access calls to the session.
 */
public class SeAdapter implements FileAccess {

    /**
     * Every call is delegated to this session; this class keeps no state of its own.
     */
    private final Callback session;

    public SeAdapter(Callback session) {
        this.session = session;
    }

    /**
     * Update the SE stored version
     *
     * @param version current version of the SE
     * @throws CallbackException in case the session rejects the update
     */
    @Override
    public void setVersion(long version) throws CallbackException {
        // SdkException2 is rethrown as CallbackException with the same status, so FileAccess
        // callers see one exception type; the original stays attached as cause.
        try {
            session.setMetadataVersion(version);
        } catch (CoreException e) {
            throw new CallbackException(e.getStatus(), e);
        }
    }

    /**
     * Retrieve the stored SE version
     *
     * @return stored version
     */
    @Override
    public long getVersion() {
        return session.getMetadataVersion();
    }

    /**
     * Save State to SE
     *
     * @param state the current state of the SE
     * @throws CallbackException in case not able to update SE state
     */
    @Override
    public void setState(DataPackage state) throws CallbackException {
        try {
            session.handleFileUpdate(state);
        } catch (CoreException e) {
            throw new CallbackException(e.getStatus(), e);
        }
    }

    /**
     * Retrieve history
     *
     * @return history list
     * @throws CallbackException in case accessing the history failed
     */
    @Override
    public List getHistory() throws CallbackException {
        try {
            return session.getMigrationInfo();
        } catch (CoreException e) {
            throw new CallbackException(e.getStatus(), e);
        }
    }
}
