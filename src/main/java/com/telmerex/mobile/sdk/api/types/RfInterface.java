package com.telmerex.mobile.sdk.api.types;

/**
 * The RfInterface specifies which interface is used for a certain event.
 */
public enum RfInterface {

    /**
     * BLE (the phone as peripheral) is 0 here but 1 in PluginInterfaceSource, so map by name, not value.
     */
    BLE_PERIPHERAL(0),
    NFC_HCE(1),
    BLE_CENTRAL(2);

    /**
     * BLE towards a door reader: the phone advertises and serves the reader as peripheral.
     */
    public static final RfInterface BLE = BLE_PERIPHERAL;

    private int mValue;

    private RfInterface(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

}
