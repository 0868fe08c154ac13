package com.telmerex.mobile.sdk.plugin;

import com.telmerex.mobile.sdk.channel.LibTypes.LibState;

import java.util.UUID;

/**
 * Callbacks between a lib and the plugin. Every method names the LibSource (BLE or HCE) it
 * concerns. Where a mode is passed, AddressingMode2 decides whether projectId is read as a project
 * id (ProjectIdMode, 0) or a mobile app id (MobileAppIdMode, 1). Devices are identified by their
 * mobileAppInstanceId UUID.
 */
public interface HceLibListener {

    /**
     * Get feedback about the status of the lib
     * @param source the lib source
     * @param status the status of the lib
     */
    void onLibStatus(LibSource source, LibState status);

    /**
     * Send to disconnect the Project Id.
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     */
    void disconnect(LibSource source, long projectId, AddressingMode2 mode);

    /**
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     */
    void connect(LibSource source, long projectId, AddressingMode2 mode);

    /**
     * Ask whether the data just sent for the Project Id can be processed
     * @param source the lib source
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     */
    boolean canProcess(LibSource source, long projectId, AddressingMode2 mode, UUID mobileAppInstanceId);

    /**
     * Send the Data to the specified Project Id
     *
     * @param source the lib source
     * @param projectId the project id to send the data to
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     * @param data data to send
     */
    void sendData(LibSource source, long projectId, AddressingMode2 mode, byte[] data, UUID mobileAppInstanceId);

    /**
     * Receive data for the specified Project Id
     *
     * @param source the lib source
     * @param projectId the project id of the received data
     * @param mode is addressing mode 0 for project id and 1 for mobile app id
     * @param data  received data
     */
    void receiveData(LibSource source, long projectId, AddressingMode2 mode, byte[] data, UUID mobileAppInstanceId);

    /**
     * Tell the lib that the device is removed
     * @param source the lib source
     * @param mobileAppInstanceId the device to remove
     */
    void removeDevice(LibSource source, UUID mobileAppInstanceId);
}
