package com.telmerex.mobile.sdk.config;

/**
 * The state of an RF interface as the plugin reports it.
 */
public enum InterfaceState {
    InterfaceStateUnknown, InterfaceStateInitDone, InterfaceStateDisabled, InterfaceStateEnabled, InterfaceStateConnected, InterfaceStateDisconnected, InterfaceStateErrorNotSupported, InterfaceStateErrorNotActivated, InterfaceStateErrorGeneral
}
