package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A remote device of the GATT server: the Android device and the UUID the server's listener knows
 * it by. The UUID is name-based on the device address, so the same device always gets the same id.
 */
public final class BleDevice {

    private final BluetoothDevice device;
    private final UUID id;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
        this.id = device == null ? null : UUID.nameUUIDFromBytes(device.getAddress().getBytes(Charset.defaultCharset()));
    }

    /**
     * @return true if it stands for an Android device
     */
    public boolean isValid() {
        return device != null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public UUID getId() {
        return id;
    }
}
