/*
 * Callbacks for file lifecycle changes, each carrying an SdkStatus; the rejected and failed
 * callbacks also carry a fid.
 */
package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.model3.SdkStatus;

public interface FileStateListener {

    void notifyFileCreated(SdkStatus status);

    /**
     * The only callback here allowed to throw CoreException.
     */
    void notifyFileRejected(SdkStatus status, String fid) throws CoreException;

    void notifyFileFailed(SdkStatus status, String fid);

    void notifyFileActivated(SdkStatus status);

    void notifyFileDeactivated(SdkStatus status);

    void notifyFileRemoved(SdkStatus status);

}
