/*
 * Wraps an Android GATT characteristic built from a UUID and an access type, creating it once in
 * the constructor with matching property and permission flags. Two instances are equal when their
 * UUIDs are equal, whatever their access types.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothGattCharacteristic;

import com.telmerex.mobile.sdk.ble3.ServiceAccess;

import java.util.UUID;

public class BleCharacteristic {

    /**
     * GATT Characteristic UUID
     */
    private UUID uuid;

    /**
     * Allowed access type
     */
    private ServiceAccess accessType;

    /**
     * GATT characteristic object
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Create an instance of {@link BleCharacteristic}
     *
     * @param characteristicUuid GATT Characteristic UUID
     * @param accessType         allowed access type
     */
    public BleCharacteristic(UUID characteristicUuid, ServiceAccess accessType) {
        this.uuid = characteristicUuid;
        this.accessType = accessType;
        int properties;
        int permissions;

        // Each access type sets the same capability in both properties and permissions: ReadOnly
        // gives read only, WriteOnly gives write only, and every other access value falls to the
        // default with both read and write.
        switch (accessType) {
            case ReadOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_READ;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ;
                break;

            case WriteOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            default:
                properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        }

        // The characteristic is fixed at construction, so getCharacteristic returns this same
        // object on each call.
        this.characteristic = new BluetoothGattCharacteristic(this.uuid, properties, permissions);
    }


    /**
     * Android GATT characteristic build from TELMEREX characteristic definition
     *
     * @return GATT characteristic
     */
    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }


    @Override
    public boolean equals(final Object obj) {
        boolean result = false;

        // Any object that is not a BleCharacteristic, including null, compares unequal.
        if (!(obj instanceof BleCharacteristic)) {
            result = false;
        } else if (obj == this) {
            result = true;
        } else {
            BleCharacteristic c = (BleCharacteristic) obj;

            if (!c.uuid.equals(this.uuid)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the UUID alone, matching equals, which compares only the UUID; a null UUID adds
        // 0, giving 181.
        int hash = 181;

        hash += (uuid != null ? uuid.hashCode() : 0);

        return hash;
    }


}
