package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattService;

import com.telmerex.mobile.sdk.ble.BleTypes.BleServiceState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A service of the GATT server: its UUID, its characteristics with their data buffers, the
 * primary Android service built from them, and its state on the server. A new service is in Init.
 */
public final class BleService {

    private final UUID uuid;
    private final ArrayList<BleCharacteristic> characteristics;
    private final BluetoothGattService gattService;
    private BleServiceState state;

    public BleService(UUID uuid, ArrayList<BleCharacteristic> characteristics) {
        this.uuid = uuid;
        this.characteristics = characteristics;
        this.gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BleCharacteristic characteristic : characteristics) {
            gattService.addCharacteristic(characteristic.getCharacteristic());
        }
        this.state = BleServiceState.ServiceStateInit;
    }

    public UUID getUuid() {
        return uuid;
    }

    public BleServiceState getState() {
        return state;
    }

    public void setState(BleServiceState state) {
        this.state = state;
    }

    public ArrayList<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public BluetoothGattService getGattService() {
        return gattService;
    }
}
