package com.telmerex.mobile.sdk.api.types;

/**
 * The phone's BLE role towards a reader.
 */
public enum BleRole {
    PERIPHERAL,
    CENTRAL
}
