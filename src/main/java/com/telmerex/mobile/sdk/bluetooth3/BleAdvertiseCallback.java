/*
 * Starts and stops connectable BLE advertising of one service UUID and turns the platform's start
 * callbacks into AdvertiseListener events. configure must run first, since it sets the adapter,
 * listener, UUID and power level and resets the state. Two flags under one lock track a request in
 * flight (pending) and a running advertisement (advertising). startAdvertising sets pending,
 * onStartSuccess or onStartFailure clear it and set advertising, and stopAdvertising clears both.
 * Listener calls are made while the lock is held.
 */
package com.telmerex.mobile.sdk.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.UUID;

public class BleAdvertiseCallback extends AdvertiseCallback {

	private BluetoothAdapter adapter = null;
	private AdvertiseListener listener = null;
	private boolean disabled = false;
	/**
	 * True from a successful or already-started start until stopAdvertising runs; configure resets
	 * it.
	 */
	private boolean advertising;
	/**
	 * True from the moment a start request is claimed until its callback, a thrown start or
	 * stopAdvertising clears it; a second start is ignored meanwhile.
	 */
	private boolean pending;
	private UUID serviceUuid;
	private int txPowerLevel;
	private final Object lock = new Object();


	public void configure(BluetoothAdapter adapter, AdvertiseListener listener, boolean disabled, UUID serviceUuid, int txPowerLevel) {

		this.adapter = adapter;
		this.listener = listener;
		// When disabled, start and stop return at once without touching the advertiser.
		this.disabled = disabled;
		advertising = false;
		pending = false;
		this.serviceUuid = serviceUuid;
		this.txPowerLevel = txPowerLevel;
	}

	/**
	 * Needs API 21 or newer, a configured adapter, and hardware that supports multiple
	 * advertisements.
	 */
	public boolean isSupported() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			return false;
		}

		final BluetoothAdapter adapter = this.adapter;

		if (adapter == null) {

			return false;
		}

		if (!adapter.isMultipleAdvertisementSupported()) {

			return false;
		}

		return true;
	}

	/**
	 * Only the next startAdvertising reads this value, so an advertisement already running keeps
	 * its old level.
	 */
	public void setTxPowerLevel(int txPowerLevel) {

		this.txPowerLevel = txPowerLevel;
	}

	// The peripheral mode is on unless configure switched it off.
	public boolean isActive() {

		return !disabled;
	}

	public void startAdvertising() {

		if (disabled) {

			return;
		}

		final BluetoothAdapter adapter = this.adapter;

		if (adapter == null) {

			return;
		}

		final BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();

		if (advertiser == null) {

			return;
		}

		synchronized (lock) {

			if (pending) {

				return;
			}

			if (advertising) {

				return;
			}

			// pending is set before the request, so its callback can clear it.
			pending = true;
		}

		final AdvertiseData.Builder advBuilder = new AdvertiseData.Builder();
		final AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setConnectable(true);
		settingsBuilder.setTxPowerLevel(txPowerLevel);

		// A timeout of 0 keeps advertising until stopAdvertising is called.
		settingsBuilder.setTimeout(0);

		advBuilder.addServiceUuid(new ParcelUuid(serviceUuid));
		advBuilder.setIncludeTxPowerLevel(true);

		try {

			// The outcome is not known when this returns; it arrives later in onStartSuccess or
			// onStartFailure.
			advertiser.startAdvertising(settingsBuilder.build(), advBuilder.build(), this);
		}
		catch (final Exception ex) {

			// If start throws, stop is still attempted and its errors are ignored. pending is
			// cleared again, so a later call can retry.
			try {

				advertiser.stopAdvertising(this);
			}
			catch (final Exception ex2) {
			}

			synchronized (lock) {

				pending = false;
			}

			return;
		}

	}

	public void stopAdvertising() {

		if (disabled) {

			return;
		}

		final BluetoothAdapter adapter = this.adapter;

		if (adapter == null) {

			return;
		}

		final BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();

		if (advertiser != null) {

			try {

				advertiser.stopAdvertising(this);
			}
			catch (final Exception ex) {
			}
		}

		synchronized (lock) {

			final boolean temp = advertising;
			pending = false;
			advertising = false;

			// The listener hears of a stop only if advertising had begun, so stopping an idle or
			// still-pending advertiser stays silent.
			if (temp) {

				listener.onAdvertisingStopped();
			}
		}
	}


	// =======================================================================
	// ADVERTISE SETTINGS CALLBACK
	// =======================================================================

	@Override
	public void onStartSuccess(AdvertiseSettings settings) {

		// Both flags change together under the lock, so startAdvertising never sees one updated
		// without the other.
		synchronized (lock) {

			pending = false;
			advertising = true;

			listener.onAdvertisingResult(true);
		}
	}

	@Override
	public void onStartFailure(int errorCode) {

		synchronized (lock) {

			pending = false;

			// An advertising that is already running counts as a successful start.

			if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {

				advertising = true;

				listener.onAdvertisingResult(true);
			} else {

				advertising = false;

				listener.onAdvertisingResult(false);
			}
		}
	}
}
