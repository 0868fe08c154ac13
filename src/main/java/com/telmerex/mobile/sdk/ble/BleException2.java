package com.telmerex.mobile.sdk.ble;

/**
 * The BLE library's exception: a characteristic cannot be set up, or a service or GATT server
 * operation fails (the GATT server's own exceptions extend it).
 */
public class BleException2 extends Exception {
    public BleException2(String message) {
        super(message);
    }

    public BleException2(String message, Throwable cause) {
        super(message, cause);
    }
}
