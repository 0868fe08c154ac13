/*
 * Enumerates the interface a plugin is reached through, each constant holding a small int code.
 * toString picks the label by that code, and because 0x00 shares the default branch, UNKNOWN
 * prints the same text as any unlisted code.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginInterfaceSource {

    UNKNOWN(0x00),
    BLE_PERIPHERAL(0x01),
    BLE_CENTRAL(0x02),
    HCE(0x03),
    LC(0x04);

    private int value;

    private PluginInterfaceSource(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (value) {

        case 0x01:
            return "Plugin Interface Source BLE Peripheral";

        case 0x02:
            return "Plugin Interface Source BLE Central";

        case 0x03:
            return "Plugin Interface Source Hce";

        case 0x04:
            return "Plugin Interface Source LC";

        case 0x00:
        default:
            return "Unknown Plugin Interface Source";

        }
    }
}
