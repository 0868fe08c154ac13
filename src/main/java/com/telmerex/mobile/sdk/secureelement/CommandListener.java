package com.telmerex.mobile.sdk.secureelement;

import java.util.UUID;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Receives notifications about events during interaction with the secure element
 */
public interface CommandListener {

    /**
     * A channel on the secure element has been closed
     *
     * @param timestamp timestamp of the event
     * @param mode      addressing mode of the channel
     * @param source    source interface
     */
    void notifyClosed(long timestamp, AddressingMode2 mode, PluginInterfaceSource source);

    /**
     * A channel on the secure element has been opened
     *
     * @param timestamp timestamp of the event
     * @param mode      addressing mode of the channel
     * @param source    source interface
     */
    void notifyOpened(long timestamp, AddressingMode2 mode, PluginInterfaceSource source);

    /**
     * @param source source interface
     * @param state  state of the interface
     */
    void notifyError(PluginInterfaceSource source, InterfaceState state);

    /**
     * @param source source interface
     * @param report reader report
     */
    void notifyReport(PluginInterfaceSource source, ReaderReport report);

    /**
     * @param id      identifier
     * @param command command value
     * @param mode    addressing mode
     * @param max     maximum value
     * @param source  source interface
     */
    void notifyCommand(UUID id, long command, AddressingMode2 mode, int max, PluginInterfaceSource source);

    /**
     * @param status status
     * @param id     identifier
     * @param source source interface
     */
    void notifyMessage(SdkStatus2 status, UUID id, PluginInterfaceSource source);

    /**
     * @param id     identifier of the acknowledged message
     * @param source source interface
     */
    void notifyAck(UUID id, PluginInterfaceSource source);

    /**
     * Takes the same parameters as notifyTransferEnd, so a start and its end carry the same file
     * names, id, value and size fields.
     */
    void notifyTransferStart(ShtFilename fileName, ShtFilename fileType, boolean dataIn, PluginInterfaceSource source, UUID id, long value, long size);

    /**
     * Counterpart of notifyTransferStart with an identical parameter list.
     */
    void notifyTransferEnd(ShtFilename fileName, ShtFilename fileType, boolean dataIn, PluginInterfaceSource source, UUID id, long value, long size);

    /**
     * @param data        received data
     * @param messageMode message mode
     * @param source      source interface
     * @param id          identifier
     */
    void notifyDataIn(byte[] data, MessageMode messageMode, PluginInterfaceSource source, UUID id);

    /**
     * @param messageMode message mode
     * @param source      source interface
     * @param id          identifier
     */
    void notifyDataOut(MessageMode messageMode, PluginInterfaceSource source, UUID id);

    /**
     * @param data     data to verify
     * @param source   source interface
     * @param fileName file name
     * @param id       identifier
     * @return verification result
     */
    boolean notifyVerify(byte[] data, PluginInterfaceSource source, ShtFilename fileName, UUID id);

    /**
     * @param data   result data
     * @param source source interface
     * @param id     identifier
     */
    void notifyResult(byte[] data, PluginInterfaceSource source, UUID id);
}
