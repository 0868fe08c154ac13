/*
 * Names the interface a plugin event came over, with a readable label for each value.
 */
package com.telmerex.mobile.sdk.plugintypes;

public enum PluginInterfaceSource {

    UNKNOWN(0),

    BLE(1),

    HCE(2);

    /**
     * These numbers differ from RfInterface, where BLE_PERIPHERAL is 0 and NFC_HCE is 1, so match
     * the two enums by name.
     */
    private int value;

    private PluginInterfaceSource(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "Unknown Plugin Interface Source";
            case 1:
                return "Plugin Interface Source Ble";
            case 2:
                return "Plugin Interface Source Hce";
            default:
                return "Unknown Plugin Interface Source";
        }
    }
}
