package com.telmerex.mobile.sdk.api.types;

/**
 * Transmit power of BLE advertising.
 */
public enum BleOutputPower {
    HIGH,
    MEDIUM,
    LOW,
    ULTRALOW
}
