package com.telmerex.mobile.sdk.api.types;

/**
 * The RfInterface specifies which interface is used for a certain event.
 */
public enum RfInterface {

    /**
     * BLE is 0 here but 1 in PluginInterfaceSource, so map by name, not value.
     */
    BLE(0),
    NFC_HCE(1);

    private int mValue;

    private RfInterface(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

}
