package com.telmerex.mobile.sdk.filecontract;

import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.model.CallbackException;

import java.util.List;

/**
 * Version, state and history access for one file. Every call except getVersion reports failures as
 * CallbackException, so reading the version cannot fail.
 */
public interface FileAccess {

    /**
     * Sets the version of the file.
     *
     * @param version the new version to be set
     * @throws CallbackException on any failure
     */
    void setVersion(long version) throws CallbackException;

    /**
     * Gets the version of the file.
     *
     * @return the version
     */
    long getVersion();

    /**
     * Sets a new state of the file.
     *
     * @param state the new file state
     * @throws CallbackException on any failure
     */
    void setState(DataPackage state) throws CallbackException;

    /**
     * Gets the change history of the file.
     *
     * @return the history
     * @throws CallbackException on any failure
     */
    List getHistory() throws CallbackException;
}
