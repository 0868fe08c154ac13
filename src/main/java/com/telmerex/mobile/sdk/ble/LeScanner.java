/*
 * Scans for Bluetooth LE devices through the adapter provider and passes on only those whose
 * parsed advertised service UUID is in the filter list. Start and stop are posted to a Handler, so
 * the scanning flag changes only when each posted task runs. Advertising is not supported here and
 * throws.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.telmerex.mobile.sdk.ble.BleConfig.BlePowerLevel;

import java.util.ArrayList;
import java.util.UUID;

public class LeScanner implements BluetoothAdapter.LeScanCallback, BleDiscovery {
    private final static BleLog log = BleLog.getInstance();

    private final BleAdapterProvider adapterMonitor;
    private final AdvertisingDataParser parser;
    private final BleEventListener resultListener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the scanner, so scan
     * start and stop run on that thread.
     */
    private final Handler handler = new Handler();
    private ArrayList<UUID> filterUuids;
    private boolean scanning = false;

    public LeScanner(BleAdapterProvider adapterMonitor, final BleEventListener resultListener) {
        this.adapterMonitor = adapterMonitor;
        this.parser = new AdvertisingDataParser();
        this.resultListener = resultListener;
    }

    @Override
    public boolean startScan(final ArrayList<UUID> uuids) {
        if (handler == null)
            return false;

        // The filter is stored before the posted start runs, so onLeScan can use it once results
        // arrive, and restartScan reuses it.
        filterUuids = uuids;

        handler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {

                adapterMonitor.startLeScan(LeScanner.this);
                scanning = true;
            }
        });

        return true;
    }

    @Override
    public boolean stopScan() {
        if (handler == null)
            return false;

        // scanning turns true only after the posted start task has run; until then this returns
        // false and posts nothing.
        if (!scanning)
            return false;

        handler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {

                adapterMonitor.stopLeScan(LeScanner.this);
                scanning = false;
            }
        });

        return true;
    }

    @Override
    public boolean restartScan() {
        if (filterUuids == null)
            return false;

        // Both tasks go to the same handler queue, so the stop runs before the new start.
        stopScan();
        return startScan(filterUuids);
    }

    @Override
    public boolean startAdvertising(final ArrayList<UUID> uuids, BlePowerLevel powerLevel) {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public boolean stopAdvertising() {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] advData) {
        // Results that arrive before any startScan have no filter and are dropped.
        if (filterUuids == null)
            return;

        if (parser == null)
            return;

        if (resultListener == null)
            return;

        parser.parse(advData);
        if (!parser.isValid())
            return;

        // An empty filter list drops every result.
        if (!filterUuids.contains(parser.getServiceUuid()))
            return;

        resultListener.onDeviceDiscovered(device, rssi, advData);
    }
}
