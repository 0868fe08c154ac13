/*
 * Drives Android's BLE scanner and advertiser for the BleDiscovery interface. Two platform
 * callbacks, built once in the constructor, forward scan results, scan failures and advertising
 * outcomes to the BleEventListener. They also adjust the scanning and advertising flags that
 * decide whether later stop calls reach the platform. advertising and startPending are shared
 * between callers and the advertise callback and are changed only while holding lock. restartScan
 * replays the UUID list saved by the last startScan and returns false before one has been made.
 */
package com.telmerex.mobile.sdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;

import com.telmerex.mobile.sdk.ble.BleConfig.BlePowerLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements BLE advertising and scanning functions.
 */
@TargetApi(21)
public class BleDiscoveryImpl implements BleDiscovery {

    private static final BleLog logger = BleLog.getInstance();

    private final BleAdapterProvider bleAdapter;
    private final BleEventListener listener;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so construction must
     * happen on a thread that has one.
     */
    private final Handler handler = new Handler();

    private ScanCallback scanCallback;
    private AdvertiseCallback advertiseCallback;

    private ArrayList<UUID> scanUuids;
    /**
     * True after startScan issues a request or when the platform reports that a scan is already
     * running; stopScan does nothing while it is false.
     */
    private boolean scanning;

    private ArrayList<UUID> advertiseUuids;
    private boolean advertising;

    private final Object lock;
    private boolean startPending;

    /**
     * Constructor.
     *
     * @param bleAdapter ble adapter
     * @param listener receiver of scan and advertising events
     */
    public BleDiscoveryImpl(BleAdapterProvider bleAdapter,
                            BleEventListener listener) {

        this.scanCallback = null;
        this.advertiseCallback = null;

        this.scanning = false;
        this.advertising = false;

        this.bleAdapter = bleAdapter;
        this.listener = listener;

        this.lock = new Object();
        this.startPending = false;

        this.scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (BleDiscoveryImpl.this.listener != null) {
                    // Each match is passed on at once with its device, its signal strength and the
                    // raw advertising bytes, which is the format AdvertisingDataParser.parse
                    // reads.
                    BleDiscoveryImpl.this.listener.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }

            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are not forwarded. startScan sets a report delay of 0, which
                // delivers results one at a time through onScanResult instead.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // A scan that is already running can still be stopped, so the flag is set for
                // stopScan; every failure code is also reported to the listener.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    BleDiscoveryImpl.this.scanning = true;
                }
                if (BleDiscoveryImpl.this.listener != null) {
                    BleDiscoveryImpl.this.listener.onScanFailed(errorCode);
                }
            }

        };

        this.advertiseCallback = new AdvertiseCallback() {

            @Override
            public void onStartSuccess(AdvertiseSettings advertiseSettingsInEffect) {
                super.onStartSuccess(advertiseSettingsInEffect);
                synchronized (BleDiscoveryImpl.this.lock) {
                    BleDiscoveryImpl.this.startPending = false;
                }
                if (BleDiscoveryImpl.this.listener != null) {
                    BleDiscoveryImpl.this.listener.onAdvertisingStarted(advertiseSettingsInEffect);
                }
            }

            @Override
            public void onStartFailure(int errorCode) {

                super.onStartFailure(errorCode);
                synchronized (BleDiscoveryImpl.this.lock) {
                    BleDiscoveryImpl.this.startPending = false;
                    BleDiscoveryImpl.this.advertising = false;
                    // Already started and codes above ADVERTISE_FAILED_FEATURE_UNSUPPORTED keep
                    // advertising marked as running.
                    // Every other code clears it, so startAdvertising can be called again.
                    if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                        BleDiscoveryImpl.this.advertising = true;
                    }
                    if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        BleDiscoveryImpl.this.advertising = false;
                    }
                    // FEATURE_UNSUPPORTED is the highest code the platform defines, so only codes
                    // outside that set reach this branch. For DATA_TOO_LARGE the flag ends false,
                    // so a new start is allowed.
                    if (errorCode > ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                        BleDiscoveryImpl.this.advertising = true;
                    }
                }

                // The flags are updated before this point, so the state stays consistent even when
                // there is no listener.
                if (BleDiscoveryImpl.this.listener == null) {

                    return;
                }
                BleDiscoveryImpl.this.listener.onAdvertisingFailed(errorCode);
            }

        };

    }

    // ------------------------------------------------------
    //   Scanning
    // ------------------------------------------------------

    @Override
    public boolean startScan(final ArrayList<UUID> serviceUuids) {

        if (handler == null) {

            return false;
        }

        // Saved before the scanner check, so restartScan can retry later. The caller's list is
        // kept by reference, so changing it afterwards changes what restartScan scans for.
        this.scanUuids = serviceUuids;

        BluetoothLeScanner scanner = this.bleAdapter.getScanner();
        if (scanner == null) {
            return false;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        List<ScanFilter> filters = new ArrayList<ScanFilter>(1);

        // Only the first UUID becomes a filter and any others are ignored. An empty list leaves
        // the filter list empty, so every advertising device is reported.
        if ( !serviceUuids.isEmpty()) {
            filters.add(
                    new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(this.scanUuids.get(0)))
                            .build()
            );
        }

        // Failures arrive later through onScanFailed, so a true result here only means the request
        // was issued.
        scanner.startScan(filters, settings, scanCallback);
        this.scanning = true;
        return true;
    }

    @Override
    public boolean stopScan() {

        BluetoothLeScanner scanner = this.bleAdapter.getScanner();
        if (scanner == null) {

            return false;
        }

        if ( ! this.scanning) { return false; }

        scanner.stopScan(this.scanCallback);
        this.scanning = false;
        return true;
    }

    /**
     * Stop current scan and start a new one.
     */
    @Override
    public boolean restartScan() {

       if (this.scanUuids==null) {
           return false;
       }

        // Its result is ignored, so a restart also works when no scan was running.
        this.stopScan();

        return this.startScan(this.scanUuids);
    }

    // ------------------------------------------------------
    //   Advertising
    // ------------------------------------------------------

    @Override
    public boolean startAdvertising(ArrayList<UUID> serviceUuids, BlePowerLevel powerLevel) {

        BluetoothLeAdvertiser advertiser = this.bleAdapter.getAdvertiser();
        if (advertiser == null) {
            return false;
        }

        // Return early if advertising is already considered running
        synchronized (this.lock) {
            // startPending and advertising are set under the same lock before the start call, so
            // a callback that arrives early is not overwritten.
            if (this.advertising) { return false; }
            this.startPending = true;
            this.advertising = true;
        }

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

        this.advertiseUuids = serviceUuids;

        AdvertiseSettings.Builder settingBuilder = new AdvertiseSettings.Builder();
        settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingBuilder.setConnectable(true);
        settingBuilder.setTxPowerLevel(powerLevel.getLevel());
        // A timeout of 0 keeps advertising going until stopAdvertising is called.
        settingBuilder.setTimeout(0);

        for (UUID u: this.advertiseUuids) {

            dataBuilder.addServiceUuid(new ParcelUuid(u));


        }

        // The TX power field takes 3 of the 31 legacy advertising bytes, and a 128-bit UUID list
        // takes 2 bytes plus 16 per UUID. One UUID fits, but two need 34 bytes for the list alone,
        // and the platform reports the overflow through onStartFailure.
        dataBuilder.setIncludeTxPowerLevel(true);

        // advertising is already true at this point. The outcome arrives later on
        // advertiseCallback, which clears startPending in either case.
        advertiser.startAdvertising(settingBuilder.build(), dataBuilder.build(), this.advertiseCallback);

        return true;
    }

    @Override
    public boolean stopAdvertising() {

        BluetoothLeAdvertiser advertiser = this.bleAdapter.getAdvertiser();
        synchronized (this.lock) {
            // State is cleared before the advertiser check below, so a later startAdvertising is
            // not refused even when no advertiser is available.
            if ( ! this.advertising) { return false; }
            // A start that is still pending is stopped as well.
            this.startPending = false;
            this.advertising = false;
        }
        if (advertiser == null) {

            return false;
        }

        advertiser.stopAdvertising(advertiseCallback);

        return true;
    }

}
