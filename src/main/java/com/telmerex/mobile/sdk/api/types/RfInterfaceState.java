package com.telmerex.mobile.sdk.api.types;

/**
 * State of an RF interface, reported by sdkRfInterfaceChangeEvent.
 */
public enum RfInterfaceState {
    UNKNOWN,
    ACTIVATED,
    DEACTIVATED,
    NOT_SUPPORTED,
    HARDWARE_ENABLED,
    NOT_HARDWARE_ENABLED
}
