package com.telmerex.mobile.sdk.config;

/**
 * The key mode of an LC message on the plugin side.
 */
public enum MessageMode {
    PLAIN, ENCRYPTED_MACED_FILE_KEYS
}
