package com.telmerex.mobile.sdk.model2;

/**
 * Who wrote an LC message: the host (reader) or the mobile app.
 */
public enum MessageType {
    HOST, MOB
}
