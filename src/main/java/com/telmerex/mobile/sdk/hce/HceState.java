package com.telmerex.mobile.sdk.hce;

/**
 * States of the HCE layer, reported by NfcConnectivity through HceEventListener.onHceStateChanged.
 */
public enum HceState {
    HceStateInit,
    HceStateInitDone,
    HceStateUnknown,
    HceStateIdle,
    HceStateNotActive,
    HceStateActive,
    HceStateConnected,
    HceStateDisconnected,
    HceStateErrorNotSupported,
    HceStateErrorGeneral
}
