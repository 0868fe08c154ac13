package com.telmerex.mobile.sdk.ble3;

/**
 * Enumeration class for the Bluetooth adapter state as BleManager sees it.
 * 
 */
public enum AdapterState {
    Unknown, On, Off, TurningOn, TurningOff, NotSupported, NotAuthorized
}
