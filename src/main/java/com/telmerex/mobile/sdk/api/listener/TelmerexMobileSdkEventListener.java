/*
 * Reports SDK activation and deactivation on an RF interface, and state changes of the interfaces
 * themselves.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;

/**
 * Events about the RF interfaces of the SDK.
 */
public interface TelmerexMobileSdkEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * The long value is passed together with the addressing mode in force, and the deactivation
     * event takes the same pair.
     */
    void sdkActivatedEvent(long lcProjectFileIdOrHeaderHash, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface);

    void sdkDeactivatedEvent(long lcProjectFileIdOrHeaderHash, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface);

    /**
     * The state is one of RfInterfaceState, for example NOT_SUPPORTED or HARDWARE_ENABLED.
     */
    void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState rfInterfaceState);
}
