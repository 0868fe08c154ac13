package com.telmerex.mobile.sdk.api.types;

/**
 * Operation mode a found reader announces.
 */
public enum ReaderOperationMode {
    CONNECTABLE,
    SLEEP
}
