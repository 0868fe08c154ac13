package com.telmerex.mobile.sdk.api.types;

/**
 * How an LC message travels between phone and reader.
 */
public enum LcMessageMode {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
