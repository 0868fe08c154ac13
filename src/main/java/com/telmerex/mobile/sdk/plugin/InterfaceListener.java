package com.telmerex.mobile.sdk.plugin;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.channel.LibTypes.LibState;

import java.util.UUID;

/**
 * Interface to the Plugin Connection.
 */
public interface InterfaceListener {
    /**
     * Get feedback about the status of an interface
     *
     * @param interfaceType the interface
     * @param status the status of the interface
     */
    public void onInterfaceStatus(InterfaceType interfaceType, LibState status);

    /**
     * @param interfaceType the interface to start
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     */
    public void startInterface(InterfaceType interfaceType, long projectId, AddressingMode2 mode);

    /**
     * @param interfaceType the interface to stop
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     */
    public void stopInterface(InterfaceType interfaceType, long projectId, AddressingMode2 mode);

    /**
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     * @return transmitted data
     */
    public byte[] transmit(InterfaceType interfaceType, long projectId, AddressingMode2 mode, byte[] data, UUID mobileAppInstanceId);

    /**
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     */
    public void receive(InterfaceType interfaceType, long projectId, AddressingMode2 mode, byte[] data, UUID mobileAppInstanceId);

    /**
     * @param data              Data of the transmission
     * @param dataIsFragment    Is the data transmission a fragment?
     * @param timestampMillis   Time the advertisement was received
     * @param rssi              RSSI of the advertisement
     * @param btDevice          the bluetooth device
     */
    public void onDataReceived(InterfaceType interfaceType,
                               byte[] data,
                               boolean dataIsFragment,
                               long timestampMillis,
                               int rssi,
                               int txPowerLevel, UUID mobileAppInstanceId,
                               BluetoothDevice btDevice);

    /**
     * @param interfaceType the interface that is connected
     */
    public void onInterfaceConnected(UUID mobileAppInstanceId, InterfaceType interfaceType);

    /**
     * @param interfaceType the interface that is disconnected
     */
    public void onInterfaceDisconnected(UUID mobileAppInstanceId, InterfaceType interfaceType);

    /**
     * Reports a plugin error
     *
     * @param errorType code of the plugin error
     * @param description an addition description of this error
     */
    public void onError(ConnectionError errorType, String description, UUID mobileAppInstanceId, InterfaceType interfaceType);
}
