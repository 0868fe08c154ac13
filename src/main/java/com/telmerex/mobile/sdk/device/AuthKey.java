package com.telmerex.mobile.sdk.device;

/**
 * The key mode of an LC message sent to a reader (core side of config.MessageMode).
 */
public enum AuthKey {
    UNKNOWN, PLAIN, ENCRYPTED_MACED_FILE_KEYS
}
