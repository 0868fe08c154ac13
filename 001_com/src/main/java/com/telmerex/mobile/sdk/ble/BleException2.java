package com.telmerex.mobile.sdk.ble;

/**
 * Thrown when a BLE characteristic cannot be set up.
 */
public class BleException2 extends Exception {
    public BleException2(String message) {
        super(message);
    }

    public BleException2(String message, Throwable cause) {
        super(message, cause);
    }
}
