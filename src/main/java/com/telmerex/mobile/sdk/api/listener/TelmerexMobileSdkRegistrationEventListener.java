package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/**
 * With this listener you get information regarding the backend registration of the SDK.
 *
 */
public interface TelmerexMobileSdkRegistrationEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * This method is called after a backend registration has been started.
     * 
     * @param status Result of backend registration start
     */
    void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus status);

    /**
     * This method is called after a backend registration has finished.
     * 
     * @param status Result of backend registration finish
     */
    void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus status);

    /** 
      * This method is called after a backend unregister call has been processed.  
      * 
      * @param status The status object with possible success or error information 
      */ 
    void backendUnregisterDoneEvent(TelmerexMobileSdkStatus status);
    
}
