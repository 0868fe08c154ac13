package com.telmerex.mobile.sdk.ble;

/**
 * The logger handle shared by the BLE classes.
 */
final class BleLog {
    private static final BleLog INSTANCE = new BleLog();

    static BleLog getInstance() {
        return INSTANCE;
    }
}
