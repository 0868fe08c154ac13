package com.telmerex.mobile.sdk.channel;

/**
 * The RF interface over which an LC message travels.
 */
public enum ChannelType {
    BLE,
    HCE,
    UNKNOWN
}
