/*
 * Receives the raw Bluetooth device whenever a connection opens or closes.
 */
package com.telmerex.mobile.sdk.gatt;

import android.bluetooth.BluetoothDevice;

public interface ConnectionListener {
    void onDeviceConnected(BluetoothDevice device);
    void onDeviceDisconnected(BluetoothDevice device);
}
