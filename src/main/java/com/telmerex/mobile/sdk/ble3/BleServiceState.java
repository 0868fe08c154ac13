/*
 * Names the states of the Bluetooth service, each carrying an integer 0 to 4 that toString uses to
 * build a descriptive label.
 */
package com.telmerex.mobile.sdk.ble3;

/**
 * Enumeration class for Bluetooth service state.
 * 
 */
public enum BleServiceState {
    Init(0), PreEnabled(1), PreEnabled_No_BLE(2), Enabled(3), Disabled(4);

    private int state;

    private BleServiceState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Maps the stored number to a label; PreEnabled_No_BLE, number 2, yields BLE Service State
        // Pre Enabled No BLE.
        switch (this.state) {
            case 0:
                return "BLE Service State Init";
            case 1:
                return "BLE Service State Pre Enabled";
            case 2:
                return "BLE Service State Pre Enabled No BLE";
            case 3:
                return "BLE Service State Enabled";
            case 4:
                return "BLE Service State Disabled";
            default:
                return "Unknown Service State " + state;
        }
    }
}
