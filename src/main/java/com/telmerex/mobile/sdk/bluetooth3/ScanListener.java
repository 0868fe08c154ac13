/*
 * Receives scan start and stop outcomes and each found device with its advertisement data, signal
 * strength, power level and time.
 */
package com.telmerex.mobile.sdk.bluetooth3;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

public interface ScanListener {

	void onScanStarted(boolean success);

	void onScanStopped(boolean success);

	void onDeviceFound(
			BluetoothDevice device,
			boolean isPrimaryService,
			SparseArray<byte[]> data,
			int rssi,
			int txPowerLevel,
			long timestampMillis
	);
}
