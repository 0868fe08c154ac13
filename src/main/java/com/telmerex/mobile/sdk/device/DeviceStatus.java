package com.telmerex.mobile.sdk.device;

/**
 * The state of an RF interface as the core reports it.
 */
public enum DeviceStatus {
    UNKNOWN, NOT_SUPPORTED, NOT_HW_ENABLED, HW_ENABLED, ACTIVATED, DEACTIVATED, OTHER
}
