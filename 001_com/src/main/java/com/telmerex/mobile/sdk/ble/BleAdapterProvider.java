package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

/**
 * Gives the discovery classes access to the Bluetooth adapter.
 */
public interface BleAdapterProvider {
    BluetoothLeAdvertiser getAdvertiser();

    BluetoothLeScanner getScanner();

    void startLeScan(BluetoothAdapter.LeScanCallback callback);

    void stopLeScan(BluetoothAdapter.LeScanCallback callback);
}
