package com.telmerex.mobile.sdk.ble;

import com.telmerex.mobile.sdk.ble.BleTypes.BleConnectionState;

import java.util.UUID;

/**
 *
 * This interface handles Events fired during operations on the GattServer.
 */
public interface GattServerListener {

    /**
     * Called when the addService function was executed successful for a service.
     * @param service
     */
    void onServiceAdded(BleService service);

    /**
     * Called when a service has been enabled.
     * @param service
     */
    void onServiceEnabled(BleService service);

    /**
     * Called when the service was removed from the BleGattServer
     * @param service
     */
    void onServiceRemoved(BleService service);


    /**
     * onCharacteristicRead is called when a read request was started by a client.
     * @param bleService the BleService attached to the read event
     * @param bleCharacteristic the BleCharacteristic attached to the read event
     * @param deviceId the UUID of the connected device
     * @param offset the offset from which the read operation should start. For short reads this
     *               parameter is always 0
     * @return this must be true if the user want that the data will be send back to the client.
     *         if you return false the read will not happen.
     */
    boolean onCharacteristicRead(BleService bleService, BleCharacteristic bleCharacteristic, UUID deviceId, int offset);

    /**
     * onCharacteristicReadComplete this is the finish event of a read request.
     * @param bleService
     * @param bleCharacteristic
     * @param deviceId
     * @param offset: for short reads it will be 0
     */
    void onCharacteristicReadComplete(BleService bleService, BleCharacteristic bleCharacteristic, UUID deviceId, int offset);

    /**
     * onCharacteristicWrite this is the event if a write of a characteristic is done
     * @param bleService: the BleService where the characteristic belongs
     * @param bleCharacteristic: the BleCharacteristic where the modification was done
     * @param deviceId: the UUID of the device which trigger the operation
     * @param offset: for short writes it will be 0
     */
    void onCharacteristicWrite(BleService bleService, BleCharacteristic bleCharacteristic, UUID deviceId, int offset);

    /**
     * onConnectionStateChanged this event is fired when the connection state of the BleGattServer changes.
     * @param state
     */
    void onConnectionStateChanged(BleConnectionState state);
}
