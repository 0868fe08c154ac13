/*
 * Callbacks through which the BLE layer reports to its user: service registration, adapter and
 * role state changes, discovered devices, session lifecycle and data exchange. Only onDataReceived
 * returns a value, which becomes the reply to the remote side.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.ble3.BleConnectionError;
import com.telmerex.mobile.sdk.ble3.LibEvent;
import com.telmerex.mobile.sdk.plugin.InterfaceType;

import java.util.UUID;

public interface BleListener
{
    void onServiceRemoved(BleService service);
    void onServiceAdded(BleService service, boolean added);
    void onStateChanged(InterfaceType interfaceType, LibEvent state);
    void onDeviceDiscovered(InterfaceType interfaceType, SparseArray<byte[]> manufacturerData, boolean isTelmerexDevice, long timestampMillis, int rssi, int txPowerLevel, UUID serviceId, BluetoothDevice device);
    void onSessionStarted(UUID serviceId, InterfaceType interfaceType);
    void onSessionEnded(UUID serviceId, InterfaceType interfaceType);
    void onSessionError(UUID serviceId, InterfaceType interfaceType, BleConnectionError error, String message);
    /**
     * The returned bytes become the response stored for the session; BleManager.handleWrite fails
     * the write when this returns null.
     */
    byte[] onDataReceived(BleService service, byte[] command, UUID sessionId);
    void onTransferEnded(BleService service, byte[] response, UUID sessionId);
}
