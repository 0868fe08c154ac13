package com.telmerex.mobile.sdk.ble3;

/**
 * Enumeration class for the BLE library events reported per interface to the BleListener.
 * 
 */
public enum LibEvent {
    Unknown, InitDone, Idle, Advertising, Scanning, NotActivated, NotSupported, NotAuthorized, GeneralError
}
