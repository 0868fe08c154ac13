package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import com.telmerex.mobile.sdk.ble.BleTypes.BleAdapterState;

/**
 * Gives the discovery classes and the GATT server access to the Bluetooth adapter.
 */
public interface BleAdapterProvider {
    BluetoothLeAdvertiser getAdvertiser();

    BluetoothLeScanner getScanner();

    void startLeScan(BluetoothAdapter.LeScanCallback callback);

    void stopLeScan(BluetoothAdapter.LeScanCallback callback);

    BleAdapterState getAdapterState();
}
