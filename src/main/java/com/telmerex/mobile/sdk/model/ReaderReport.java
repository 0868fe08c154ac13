package com.telmerex.mobile.sdk.model;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Report about a found Reader.
 *
 */
public final class ReaderReport {

    /**
     * This enum is used to represent the different connections states of the Reader.
     *
     */
    public static enum ConnectionState {
        /**
         * The reader is in the CONNECTABLE state.
         */
        CONNECTABLE(0),
        /**
         * The reader is in the SLEEP state.
         */
        SLEEP(1),
        ;

        private int value;
        ConnectionState(int value) {
            this.value = value;
        }
    }

    /**
     * These fields are package-private, so code in the same package can change them after
     * construction.
     */
    ReaderReport.ConnectionState state;
    byte[] data;
    int rssi;
    int channel;
    long timestamp;
    UUID sender;
    BluetoothDevice device;
    boolean valid;

    public ReaderReport(ReaderReport.ConnectionState state, byte[] data, int rssi, int channel, long timestamp, UUID sender, BluetoothDevice device) {
        this.state = state;
        // data must not be null, or clone throws NullPointerException. The copy keeps later
        // changes to the caller's array out of the report.
        this.data = data.clone();
        this.rssi = rssi;
        this.channel = channel;
        this.timestamp = timestamp;
        this.sender = sender;
        this.device = device;
        // Integer.MIN_VALUE is the only channel that marks a report invalid. Every other value,
        // including negative ones, counts as valid.
        if(channel == Integer.MIN_VALUE) {
            valid = false;
        } else {
            valid = true;
        }
    }

    /**
     * Returns the connection state of the respective Reader.
     *
     * @return The state of the respective Reader.
     */
    public ReaderReport.ConnectionState getState() {
        return this.state;
    }

    /**
     * Returns a byte array of data that were attached to the report.
     *
     * @return  The data.
     */
    public byte[] getData() {
        // Returns a copy, so callers cannot change the report's data.
        return this.data.clone();
    }

    /**
     * Returns the RSSI (Received Signal Strength Indication) reported by the Reader.
     *
     * @return  The RSSI value.
     */
    public int getRssi() {
        return this.rssi;
    }

    /**
     * Returns the channel reported by the Reader.
     *
     * @return  The channel
     */
    public int getChannel() {
        return this.channel;
    }

    /**
     * Returns whether the report carries a valid channel.
     *
     * @return  Boolean value - true or false
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Returns the timestamp of the report.
     *
     * @return  The timestamp.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Returns the sender of the report.
     *
     * @return  The UUID of the sender.
     */
    public UUID getSender() {
        return this.sender;
    }

    /**
     * Returns the Bluetooth device of the Reader.
     *
     * @return  The Bluetooth device of the Reader.
     */
    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * Returns the stringified ReaderReport object.
     *
     * @return  The stringified ReaderReport object.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // The text omits state, data, channel and device.
        b.append("SDK Reader found report sender: ").append(sender);
        b.append(", rssi: ").append(rssi);
        b.append(" timestamp:").append(timestamp);
        return b.toString();
    }
}
