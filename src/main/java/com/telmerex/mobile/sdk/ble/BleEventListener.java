/*
 * Receives BLE scan and advertising outcomes. Scan results carry the device, its RSSI and raw
 * bytes; failures carry Android's integer error code.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Receives the scan and advertising results of the discovery classes.
 */
public interface BleEventListener {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] advertisingData);

    void onScanFailed(int errorCode);

    /**
     * The settings are those the platform actually applied, which can differ from the requested
     * ones.
     */
    void onAdvertisingStarted(AdvertiseSettings settingsInEffect);

    void onAdvertisingFailed(int errorCode);
}
