/*
 * Declares the callbacks that report when a reader session is created, lost, or fails with an
 * error and detail text.
 */
package com.telmerex.mobile.sdk.bluetooth;

import com.telmerex.mobile.sdk.ble3.BleConnectionError;
import com.telmerex.mobile.sdk.bluetooth2.ReaderDevice;

public interface ConnectionListener {
    void onSessionCreated(ReaderDevice arg1);

    void onSessionLost(ReaderDevice arg1);

    void onSessionFailed(ReaderDevice arg1, BleConnectionError arg2, String arg3);
}
