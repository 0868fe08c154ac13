package com.telmerex.mobile.sdk.device;

/**
 * The RF interface a file or message goes through (core side of config.PluginInterfaceSource).
 */
public enum TransportType {
    UNKNOWN, BLE_CENTRAL, BLE_PERIPHERAL, HCE
}
