package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Keeps the one remote device the GATT server serves. Requests come on binder threads and
 * connection changes on the server's handler thread, so every access is synchronized.
 */
public final class BleDeviceTracker {

    private BleDevice connectedDevice;

    public synchronized BleDevice getConnectedDevice() {
        return connectedDevice;
    }

    public synchronized void setConnectedDevice(BleDevice device) {
        connectedDevice = device;
    }

    public synchronized void setConnectedBluetoothDevice(BluetoothDevice device) {
        connectedDevice = new BleDevice(device);
    }

    public synchronized void clearConnectedDevice() {
        connectedDevice = null;
    }

    /**
     * @return the UUID of the connected device, or null when none is connected
     */
    public synchronized UUID getConnectedDeviceId() {
        return connectedDevice == null ? null : connectedDevice.getId();
    }
}
