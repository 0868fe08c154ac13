/*
 * Enumerates plugin security categories with codes 0x01 through 0x05 and no zero entry, so NONE
 * maps to 0x01. toString switches on the stored code to give each constant a readable label, and
 * the default branch covers any other code.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginSecurityCategory {

    NONE(0x01),
    NO_PROTECTION(0x02),
    SW_PROTECTION(0x03),
    OS_PROTECTION(0x04),
    HW_PROTECTION(0x05);

    private int value;

    private PluginSecurityCategory(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (value) {
        case 0x01:
            return "Plugin Security Category None";

        case 0x02:
            return "Plugin Security Category No Protection";

        case 0x03:
            return "Plugin Security Category SW Protection";

        case 0x04:
            return "Plugin Security Category OS Protection";

        case 0x05:
            return "Plugin Security Category HW Protection";

        default:
            return "Unknown Plugin Security Category";
        }
    }

}
