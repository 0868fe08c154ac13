package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/**
 * This event listener should be used for synchronize events.
 *
 */
public interface TelmerexMobileSdkSynchronizeEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
      * This method is called when a backend synchronization has been started.
      */
    void backendSynchronizeStartEvent();


    /**
      * This method is called after the backend synchronization has finished.
      * 
      * @param status The status object with possible success or error information
      */
    void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus status);
    
}
