package com.telmerex.mobile.sdk.pluginevent;

import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;

import java.util.UUID;

/**
 * This event listener provides callbacks for plugin API needs.
 *
 */
public interface PluginEventListener {

    /**
     * Gets called in case a file has been read via the interface
     *
     * @param projectId    The project id that is connected with the file being read
     * @param settings     The addressing mode describing how the file is identified
     * @param inferface    The interface over which the request was received
     */
    void onInterfaceFileRead(long projectId, AddressingMode settings, PluginInterfaceSource inferface);

    /**
     * Gets called in case a file has been written via the interface
     *
     * @param projectId    The project id that is connected with the file being written
     * @param settings     The addressing mode describing how the file is identified
     * @param inferface    The interface over which the request was received
     */
    void onInterfaceFileWrite(long projectId, AddressingMode settings, PluginInterfaceSource inferface);

    /**
     * Gets called with a plugin request
     *
     * @param source     Plugin Interface Source
     * @param request    Plugin Request
     */
    void onPluginRequest(PluginInterfaceSource source, InterfaceState request);

    /**
     * Gets called with the status of an interface
     *
     * @param projectId    The project id that is connected with the file
     * @param settings     The addressing mode describing how the file is identified
     * @param status       The status
     * @param inferface    The interface concerned
     */
    void onInterfaceStatus(long projectId, AddressingMode settings, int status, PluginInterfaceSource inferface);


    /**
     * Gets called when a read operation on a file has been completed
     *
     * @param fileId        FileID of the connected file
     * @param appId         App id of the connected file
     * @param result        The success or failure result
     * @param inferface     The interface over which the request was received
     * @param plugin        The plugin ID that requested the read operation
     * @param offset        Offset of the read operation
     * @param length        Length of the read operation
     */
    void onFileReadResult(FileId fileId, FileId appId, boolean result, PluginInterfaceSource inferface, UUID plugin, long offset, long length);


    /**
     * Gets called when a write operation on a file has been completed
     *
     * @param fileId        FileID of the connected file
     * @param appId         App id of the connected file
     * @param result        The success or failure result
     * @param inferface     The interface over which the request was received
     * @param plugin        The plugin ID that requested the write operation
     * @param offset        Offset of the write operation
     * @param length        Length of the write operation
     */
    void onFileWriteResult(FileId fileId, FileId appId, boolean result, PluginInterfaceSource inferface, UUID plugin, long offset, long length);

    /**
     * Gets called when message data has been received.
     *
     * @param msg                   The data received
     * @param messageKind           The message kind (e.g. one-time or none-one-time)
     * @param pluginInterfaceSource Interface the message came over as defined in the project
     * @param socketUuid            socket uuid
     */
    void onMessageReceived(byte[] msg, MessageMode messageKind, PluginInterfaceSource pluginInterfaceSource, UUID socketUuid);

    /**
     * Gets called when the status of a file has changed
     *
     * @param messageKind           The message kind (e.g. one-time or none-one-time)
     * @param pluginInterfaceSource Interface the message came over as defined in the project
     * @param uuid                  uuid
     */
    void onFileStatusChanged(MessageMode messageKind, PluginInterfaceSource pluginInterfaceSource, UUID uuid);


    /**
     * Gets called when an ack for a given message has been received.
     *
     * @param msg                   The data received
     * @param pluginInterfaceSource Interface the message came over as defined in the project
     * @param uuid                  uuid
     */
    void onMessageAck(byte[] msg, PluginInterfaceSource pluginInterfaceSource, UUID uuid);

    /**
     * Gets called when a message has been handled
     *
     * @param msg                   The data received
     * @param pluginInterfaceSource Interface the message came over as defined in the project
     * @param fileId                FileID of the connected file
     * @param uuid                  uuid
     */
    boolean onMessageHandled(byte[] msg, PluginInterfaceSource pluginInterfaceSource, FileId fileId, UUID uuid);

}
