/*
 * Lists the error kinds a plugin connection can report, each with an int code that toString maps
 * to readable text; PluginException builds its message from that text.
 */
package com.telmerex.mobile.sdk.plugin;

/**
 * Errors of a plugin connection.
 * @hide
 */
public enum ConnectionError {
    GeneralError(0),       // 0x000
    Timeout(1),            // 0x001
    InterfaceOverload(2),  // 0x002
    AbortedByApp(3);       // 0x003
    private final int code;

    private ConnectionError(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Each declared code has a case; the default branch covers a code without one.
        switch (this.code) {
            case 0:
                return "General Error";
            case 1:
                return "Timeout";
            case 2:
                return "Interface Overload";
            case 3:
                return "Aborted by App";
            default:
                return "Unknown Plugin Connection Error " + code;
        }
    }
}
