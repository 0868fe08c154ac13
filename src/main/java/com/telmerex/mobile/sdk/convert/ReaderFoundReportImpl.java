/*
 * Carries one reader discovery result: operation mode, designator, signal strength, transmit
 * power, time, reader UUID and the Android BluetoothDevice. populate sets all eight fields in one
 * call, and the getters return them as stored.
 */
package com.telmerex.mobile.sdk.convert;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.ReaderOperationMode;

import java.util.UUID;

/**
 * Represents the Reader Found Report item.
 */
public class ReaderFoundReportImpl implements ReaderFoundReport
{
    ReaderOperationMode operationMode;
    byte[] readerDesignator;
    int rssi;
    int txPower;
    /**
     * This tells whether txPower holds a reported value; getTxPower returns the field either way.
     */
    boolean txPowerAvailable;
    long timestamp;
    UUID readerUuid;
    BluetoothDevice bluetoothDevice;

    @Override
    public ReaderOperationMode getReaderOperationMode()
    {
        return operationMode;
    }

    @Override
    public byte[] getReaderDesignator()
    {
        // The array is returned without copying, so the caller shares the array passed to
        // populate.
        return readerDesignator;
    }

    @Override
    public int getRssi()
    {
        return rssi;
    }

    @Override
    public int getTxPower()
    {
        return txPower;
    }

    @Override
    public boolean hasTxPower()
    {
        return txPowerAvailable;
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public UUID getReaderUuid()
    {
        return readerUuid;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    @Override
    public String toString()
    {
        // Only the UUID, RSSI and timestamp appear in the text.
        return "TELMEREX Mobile Reader Found Report, Reader Uuid: " + getReaderUuid() +
                " RSSI: " + getRssi() + " timestamp: " + getTimestamp();
    }

    /**
     * Every argument replaces the current value, null included, so a reused instance keeps nothing
     * from an earlier report.
     */
    public void populate(
            final ReaderOperationMode operationMode, final byte[] readerDesignator, final int rssi,
            final int txPower, boolean txPowerAvailable, final long timestamp,
            final UUID readerUuid, final BluetoothDevice bluetoothDevice )
    {
        this.operationMode = operationMode;
        this.readerDesignator = readerDesignator;
        this.rssi = rssi;
        this.txPower = txPower;
        this.txPowerAvailable = txPowerAvailable;
        this.timestamp = timestamp;
        this.readerUuid = readerUuid;
        this.bluetoothDevice = bluetoothDevice;
    }
}
