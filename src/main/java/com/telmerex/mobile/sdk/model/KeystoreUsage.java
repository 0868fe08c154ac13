/*
 * Defines two keystore usages, each holding an int code that toString turns into a readable label.
 */
package com.telmerex.mobile.sdk.model;

public enum KeystoreUsage {
    CORE(1),
    READER_PLUGIN(2);

    private int code;

    KeystoreUsage(int code) {
        this.code = code;
    }

    /**
     * Returns the stringified KeystoreUsage object.
     *
     * @return The stringified KeystoreUsage object.
     */
    @Override
    public String toString() {
        // Switches on the stored code, not on the constant itself; with the two current constants
        // the default label is never reached.
        switch (this.code) {
            case 1:
                return "Keystore Usage for CORE";
            case 2:
                return "Keystore Usage for TELMEREX Reader Plugin";
            default:
                return "Unknown Keystore Usage";
        }
    }
}
