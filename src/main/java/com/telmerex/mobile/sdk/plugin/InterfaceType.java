/*
 * Identifies the radio interface a plugin call concerns, BLE peripheral, BLE central or NFC-HCE,
 * with a readable name from toString.
 */
package com.telmerex.mobile.sdk.plugin;

/**
 * @hide
 */
public enum InterfaceType {
    BLE_Peripheral(0),
    BLE_Central(1),
    NFC_HCE(2),
    /**
     * Code 1000 sits apart from the 0 to 2 range, so it differs from this constant's ordinal, 3.
     */
    BLE_Unknown(1000);

    private final int value;

    private InterfaceType(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (this.value) {
            case 0:
                return "BLE peripheral interface";
            case 1:
                return "BLE central interface";
            case 2:
                return "NFC-HCE interface";
            case 1000:
                return "Unknown BLE interface";
            default:
                return "Unknown Interface " + this.value;
        }
    }
}
