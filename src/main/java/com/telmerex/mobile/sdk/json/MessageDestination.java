package com.telmerex.mobile.sdk.json;

/**
 * The destination of a pending LC message, read with valueOf from the stored model2.MessageOrigin name.
 */
public enum MessageDestination {
    UNKNOWN, LCPROJ, LCMOB;

    /**
     * The value sent to the backend: the constant's name.
     */
    public String getValue() {
        return name();
    }
}
