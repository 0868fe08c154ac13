package com.telmerex.mobile.sdk.api.types;

/**
 * How the SDK's keys are protected on this device.
 */
public enum SecurityCategory {
    NONE,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION
}
