/*
 * Runs a low-latency BLE scan filtered to two service UUIDs and forwards each matching
 * advertisement to a ScanListener. configure must be called first. startScan and stopScan guard
 * the scanning flag under one lock and call the internal helpers, which talk to the platform
 * scanner. Each start that reaches the scanner is timestamped in scanAttempts, which
 * stopScanInternal trims to the newest four, so isRateLimited can tell whether the oldest kept
 * attempt is under 20 seconds old. Each result tells the listener whether the device advertised
 * the secondary UUID.
 */
package com.telmerex.mobile.sdk.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanCallback extends ScanCallback {

	private BluetoothAdapter adapter = null;
	private ScanListener listener = null;
	private boolean disabled = false;
	private boolean scanning = false;
	private UUID serviceUuid;
	private UUID secondaryServiceUuid;
	private ParcelUuid serviceParcelUuid;

	private final Object lock = new Object();
	/**
	 * Start timestamps, oldest first; the list grows on each start that reaches the scanner and is
	 * trimmed only in stopScanInternal.
	 */
	private final List scanAttempts = new ArrayList(5);

	static class ScanAttempt {

		long timestampMillis = 0;

		public ScanAttempt(long timestampMillis) {

			this.timestampMillis = timestampMillis;
		}

		public long getTimestampMillis() {

			return timestampMillis;
		}
	}


	// =======================================================================
	// PRIVATE
	// =======================================================================

	private boolean startScanInternal() {

		// Java monitors are reentrant, so taking lock here again while startScan already holds it
		// does not block.
		synchronized (lock) {

			// When disabled through configure, no scan is started and the call still
			// reports success.
			if (disabled) {

				return true;
			}

			final BluetoothAdapter adapter = this.adapter;

			if (adapter == null) {

				return false;
			}

			final BluetoothLeScanner btScanner = adapter.getBluetoothLeScanner();

			if (btScanner == null) {

				return false;
			}

			final ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(0)
					.build();

			final List<ScanFilter> filters = new ArrayList<>(2);

			final ScanFilter primaryFilter = new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(serviceUuid))
					.build();

			final ScanFilter secondaryFilter = new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(secondaryServiceUuid))
					.build();

			filters.add(primaryFilter);
			filters.add(secondaryFilter);

			// The attempt is recorded before startScan, so a start that throws still counts toward
			// the rate limit.
			final ScanAttempt attempt = new ScanAttempt(System.currentTimeMillis());
			scanAttempts.add(attempt);

			try {

				btScanner.startScan(filters, settings, this);
			}
			catch (final Exception ex) {

				return false;
			}
		}

		return true;
	}

	private boolean stopScanInternal() {

		synchronized (lock) {

			if (disabled) {

				return true;
			}

			final BluetoothAdapter adapter = this.adapter;

			if (adapter == null) {

				return false;
			}

			final BluetoothLeScanner btScanner = adapter.getBluetoothLeScanner();

			if (btScanner != null) {

				try {

					btScanner.stopScan(this);
				}
				catch (final Exception ex) {
				}

				// Keeps the four newest timestamps; the list is left as it is when no scanner is
				// available.
				while (scanAttempts.size() > 4) {

					scanAttempts.remove(0);
				}
			}

			return true;
		}
	}

	// =======================================================================
	// PUBLIC
	// =======================================================================

	public void configure(BluetoothAdapter adapter, ScanListener listener, boolean disabled, UUID serviceUuid, UUID secondaryServiceUuid) {

		this.adapter = adapter;
		this.listener = listener;
		this.disabled = disabled;
		scanning = false;
		this.serviceUuid = serviceUuid;
		this.secondaryServiceUuid = secondaryServiceUuid;
		// Built once from the secondary UUID, so onScanResult compares against a ready ParcelUuid.
		serviceParcelUuid = new ParcelUuid(this.secondaryServiceUuid);
	}

	public boolean isSupported() {

		return true;
	}

	// The central mode is on unless configure switched it off.
	public boolean isActive() {

		return !disabled;
	}

	/**
	 * With four or more attempts, compares the oldest kept one against now. Attempts at 0, 5, 10
	 * and 15 s checked at 18 s give a delta of 18000 ms, below 20000, so the result is true;
	 * checked at 21 s it is false.
	 */
	public boolean isRateLimited() {

		if (scanAttempts.size() < 4) {

			return false;
		}

		final long timeoutTimestamp = ((ScanAttempt) scanAttempts.get(0)).getTimestampMillis();
		final long currentTimestamp = System.currentTimeMillis();

		final long delta = currentTimestamp - timeoutTimestamp;

		return (delta < 20000);
	}

	public void startScan() {

		synchronized (lock) {

			if (scanning) {

				return;
			}

			// scanning follows the helper's result, so a failed start lets the next startScan try
			// again.
			boolean result = startScanInternal();

			scanning = result;

			listener.onScanStarted(result);
		}
	}

	public void stopScan() {

		synchronized (lock) {

			// Does nothing unless a start succeeded, so the listener gets no stop event for an
			// idle scanner.
			if (scanning) {

				boolean result = stopScanInternal();

				listener.onScanStopped(result);

				scanning = false;
			}
		}
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {

		// Results without a scan record, or without service UUIDs, are dropped without telling the
		// listener.
		if (result.getScanRecord() == null) {

			return;
		}

		final SparseArray data = result.getScanRecord().getManufacturerSpecificData();
		final int txPowerLevel = result.getScanRecord().getTxPowerLevel();
		final List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

		if (uuids == null) {

			return;
		}

		// True when the record does not list the secondary UUID, including records that list
		// neither UUID.
		final boolean isPrimaryService = (!uuids.contains(serviceParcelUuid));
		final long timeMs = System.currentTimeMillis();

		listener.onDeviceFound(result.getDevice(), isPrimaryService, data, result.getRssi(), txPowerLevel, timeMs);
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
	}

	@Override
	public void onScanFailed(int i) {

		// A failure is reported as a failed start only when a scan was thought to be running; the
		// flag is cleared either way.
		if (scanning) {

			listener.onScanStarted(false);
		}

		scanning = false;
	}
}
