/*
 * Callbacks through which a GATT server maps a device to its reader session and passes on writes,
 * reads, MTU changes and service-add results.
 */
package com.telmerex.mobile.sdk.gatt;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.bluetooth2.ReaderDevice;

import java.util.UUID;

public interface GattRequestHandler {
    boolean handleWrite(ReaderDevice dev, int offset, byte[] data, boolean execute);
    byte[] handleRead(ReaderDevice dev, int offset);
    void updateMtu(BluetoothDevice device, int mtu);
    void endTransfer(ReaderDevice dev);
    void reportServiceAdded(UUID serviceUuid, boolean success);

    /**
     * A null return means the device has no session, and the server refuses its request.
     */
    ReaderDevice getSession(BluetoothDevice device);
}
