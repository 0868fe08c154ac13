package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * Called when a reader asks for a password.
 */
public interface TelmerexMobileSdkPasswordEventListener extends TelmerexMobileSdkBaseEventListener {

    void readerPasswordRequestEvent(byte[] data, RfInterface rfInterface);
}
