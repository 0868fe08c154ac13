/*
 * Names the ways a Bluetooth connection can fail, each tied to a fixed integer code that toString
 * turns into a readable label.
 */
package com.telmerex.mobile.sdk.ble3;

/**
 * Enumeration class for Bluetooth connection error codes.
 * 
 */
public enum BleConnectionError {
    Timeout(0), AbortByApp(1), GeneralError(2);

    private final int code;

    BleConnectionError(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Picks the label by the stored code, so AbortByApp, code 1, prints as Abort by app.
        switch (this.code) {
            case 0:
                return "Timeout";
            case 1:
                return "Abort by app";
            case 2:
                return "General error";
            default:
                return "Unknown Ble Connection error: " + code;
        }
    }
}
