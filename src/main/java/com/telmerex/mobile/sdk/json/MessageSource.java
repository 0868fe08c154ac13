package com.telmerex.mobile.sdk.json;

/**
 * The source of a pending LC message, read with valueOf from the stored model2.MessageType name.
 */
public enum MessageSource {
    UNKNOWN, HOST, MOB;

    /**
     * The value sent to the backend: the constant's name.
     */
    public String getValue() {
        return name();
    }
}
