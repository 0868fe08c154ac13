package com.telmerex.mobile.sdk.filecontract;

import com.telmerex.mobile.sdk.model.CallbackException;

import org.json.JSONArray;

/**
 * A handle on pending file changes: commit keeps them, rollback drops only what is not yet
 * committed, and exportChanges returns them as JSON.
 */
public interface FileSession {

    /**
     * Commits the current state of the file.
     *
     * @throws CallbackException on any failure
     */
    void commit() throws CallbackException;

    /**
     * Discards the changes that were not committed yet.
     *
     * @throws CallbackException on any failure
     */
    void rollback() throws CallbackException;

    /**
     * Returns the changes of the file.
     *
     * @return the file changes
     * @throws CallbackException on any failure
     */
    JSONArray exportChanges() throws CallbackException;
}
