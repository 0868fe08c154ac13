/*
 * Two callbacks that each receive an SdkStatus2 result for a file add or remove request.
 */
package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.SdkStatus2;

public interface HceStateListener {
    void onRequestAddFileDone(SdkStatus2 status);

    void onRequestRemoveFileDone(SdkStatus2 status);
}
