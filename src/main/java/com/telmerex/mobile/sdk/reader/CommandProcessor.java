/*
 * Turns each length-prefixed command that arrives on a reader channel into a response and keeps
 * the connection bookkeeping for that channel. processCommand stores the caller's uuid, id and
 * addressing mode on the Session's Channel for the source. It then has dispatchCommand pick a
 * handler by the command byte and forwards the handler's bytes back through the ReaderBridge.
 * finishCommand and endSession later mark the channel disconnected and, when it is secure, ask the
 * bridge to remove the service, clearing the secure flag only if that removal returns true.
 * Handler failures arrive as ApduException, whose data becomes the response and whose status
 * decides the channel's fallback state.
 */
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.ReaderBridge;
import com.telmerex.mobile.sdk.command.ChallengeResponseCommand;
import com.telmerex.mobile.sdk.command.ChallengeResponseCommand2;
import com.telmerex.mobile.sdk.command.FileKeysCommand;
import com.telmerex.mobile.sdk.command.KeyChallengeCommand;
import com.telmerex.mobile.sdk.command.ReadBlockCommand;
import com.telmerex.mobile.sdk.command.ReadDataCommand;
import com.telmerex.mobile.sdk.command.ReadFileCommand;
import com.telmerex.mobile.sdk.command.ReadFileCommand2;
import com.telmerex.mobile.sdk.command.ReadFileInfoCommand;
import com.telmerex.mobile.sdk.command.ReadRecordCommand;
import com.telmerex.mobile.sdk.command.SecureDispatchCommand;
import com.telmerex.mobile.sdk.command.WriteFileCommand;
import com.telmerex.mobile.sdk.command.WriteRecordCommand;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import java.util.UUID;

public class CommandProcessor {
    /**
     * Receives every built response through forwardHceData and performs the service removal when a
     * secure channel disconnects.
     */
    private final ReaderBridge transport;
    /**
     * Only passed on to the command handlers that take it; the processor itself makes no calls on
     * it.
     */
    private final PluginEventListener callback;
    /**
     * Only passed on to the command handlers that take it.
     */
    private final ReaderConfig readerConfig;
    /**
     * Supplies the Channel for each PluginInterfaceSource; every entry point looks the channel up
     * here again rather than keeping it in a field.
     */
    private final Session session;

    /**
     * States a channel can be put into; when a handler throws, dispatchCommand sets either
     * eLC_State_file_selected or eLC_State_ready.
     */
    public enum ReaderState {
        eLC_State_ready,
        eLC_State_file_selected,
        eLC_State_challenged,
        eLC_State_file_rw_authenticated,
        eLC_State_file_ro_authenticated,
        eLC_State_file_wo_authenticated
    }

    public enum KeyType {

        eLC_KeyType_Unknown,
        eLC_KeyType_RW,
        eLC_KeyType_RO,
        eLC_KeyType_WO
    }

    public CommandProcessor(ReaderBridge controller, ReaderConfig config, PluginEventListener eventListener,
                            Session session) {
        this.transport = controller;

        this.session = session;

        this.callback = eventListener;

        this.readerConfig = config;
    }

    public void init() {
    }

    /**
     * Only the channel's pending-notification flag decides the answer; id, key mode and
     * uuid are not consulted.
     */
    public boolean isSessionActive(long id, AddressingMode keyMode, PluginInterfaceSource commSource, UUID uuid)
    {
        Channel activeChannel = this.session.getChannel(commSource);

        return activeChannel.takeNotificationPending();
    }

    /**
     * The connection details are stored on the channel before dispatch, so command handlers see
     * the current uuid, id and addressing mode. The notification flag is set only after the
     * response has been built.
     */
    public void processCommand(long id, AddressingMode keyMode, PluginInterfaceSource commSource, UUID uuid, byte[] inData)
    {
        Channel channel = this.session.getChannel(commSource);

        channel.setUuid(uuid);
        channel.setIdentifier(id);
        channel.setAddressingMode(keyMode);
        channel.setConnected(true);

        byte[] result = dispatchCommand(channel, inData);

        channel.setNotificationPending(true);

        // AddressingMode2.valueOf needs a constant with the same name as keyMode; if there is
        // none, Enum.valueOf throws IllegalArgumentException and nothing is forwarded.
        this.transport.forwardHceData(toBridgeSource(commSource), id, AddressingMode2.valueOf(keyMode.name()), uuid, result);
    }

    public void finishCommand(long id, AddressingMode keyMode, PluginInterfaceSource commSource, UUID uuid, byte[] inData)
    {
        Channel activeChannel = this.session.getChannel(commSource);

        // The channel is marked disconnected first, whatever the service removal below reports.
        activeChannel.setConnected(false);

        // Because && short-circuits, removeService is reached only for a secure channel. When the
        // bridge reports false, secure stays set, so a later finishCommand or endSession checks it
        // and calls removeService again.
        if (activeChannel.isSecure() && this.transport.removeService(id, AddressingMode2.valueOf(keyMode.name()), toBridgeSource(commSource))) {
            activeChannel.setSecure(false);
        }
    }

    public void endSession(PluginInterfaceSource commSource, UUID uuid)
    {
        // Without a uuid there is nothing to compare with the uuid stored on the channel, so the
        // channel is left as it is.
        if (uuid == null) {
            return;
        }

        Channel channel = this.session.getChannel(commSource);

        if (channel == null) {
            return;
        }

        // Only the session whose uuid processCommand stored last is ended; a uuid from an earlier
        // connection leaves the channel untouched.
        if (channel.getUuid().equals(uuid)) {
            channel.setConnected(false);

            AddressingMode addressingMode = channel.getAddressingMode();

            // The callback carries no id or mode, so the values stored on the channel by
            // processCommand are used.
            if (channel.isSecure() && this.transport.removeService(channel.getIdentifier(), AddressingMode2.valueOf(addressingMode.name()), toBridgeSource(commSource))) {
                channel.setSecure(false);
            }
        }
    }

    private byte[] dispatchCommand(Channel channel, byte[] ioBuffer)
    {
        try {
            // Rejects null input and anything shorter than a length byte plus a command byte.
            if (ioBuffer == null)
                throw new ApduException((byte) 1);

            if (ioBuffer.length < 2)
                throw new ApduException((byte) 1);

            // the first byte holds the length of the rest of the command
            int declaredLength = ioBuffer[0] & 0xFF;

            // Example: {0x02, 0x05, 0x11} declares 2 and holds 3 bytes, so it passes; {0x03, 0x05,
            // 0x11} declares 3 and is rejected.
            if (declaredLength + 1 != ioBuffer.length)
                throw new ApduException((byte) 1);

            // The command byte is the first byte after the length prefix.
            byte commandByte = (byte) (ioBuffer[1] & 0xFF);

            byte[] result;

            switch (commandByte)
            {
                case (byte) 0xF0:
                    result = KeyChallengeCommand.buildKeyChallenge(channel, this.readerConfig, ioBuffer);
                    break;
                case (byte) 0xF1:
                    result = ChallengeResponseCommand.verifyChallengeResponse(channel, ioBuffer);
                    break;
                case (byte) 0x01:
                    // The channel is reset before the file keys are written, so this command
                    // starts from a reset channel whatever earlier commands left behind.
                    channel.reset();
                    result = FileKeysCommand.writeFileKeys(channel, this.session, this.callback, ioBuffer);
                    break;
                case (byte) 0x02:
                    result = ChallengeResponseCommand2.buildChallengeResponse(channel, this.session, this.readerConfig, ioBuffer);
                    break;
                case (byte) 0x03:
                    result = ReadDataCommand.readAuthenticatedData(channel, this.session, this.readerConfig, this.callback, ioBuffer);
                    break;
                case (byte) 0x04:
                    result = WriteFileCommand.buildWriteFileResponse(channel, this.session, this.readerConfig, this.callback, ioBuffer);
                    break;
                case (byte) 0x05:
                    result = ReadFileCommand.readFileData(channel, this.callback, ioBuffer);
                    break;
                case (byte) 0x06:
                    result = ReadFileCommand2.buildReadFileResponse(channel, this.session, this.readerConfig, ioBuffer);
                    break;
                case (byte) 0x07:
                    result = ReadRecordCommand.readRecords(channel, this.session, this.readerConfig, this.callback, ioBuffer);
                    break;
                case (byte) 0x08:
                    result = WriteRecordCommand.buildWriteRecordResponse(channel, this.session, this.readerConfig, this.callback, ioBuffer);
                    break;
                case (byte) 0x09:
                    result = SecureDispatchCommand.buildDispatchResponse(channel, this.callback, ioBuffer);
                    break;
                case (byte) 0x0A:
                    result = ReadBlockCommand.readBlocks(channel, this.session, this.readerConfig, ioBuffer);
                    break;
                case (byte) 0x0B:
                    result = ReadFileInfoCommand.buildReadFileInfoResponse(channel, this.session, this.readerConfig, ioBuffer);
                    break;
                default:
                    // Unrecognised command bytes get a fixed status reply instead of an exception,
                    // so the channel state is not changed.
                    result = buildStatusResponse(ioBuffer);
            }

            return result;

        } catch (ApduException e) {
            // Status 0xF1 only drops the channel back to eLC_State_file_selected; every other
            // status returns it to eLC_State_ready. Either way the exception's data is returned,
            // and processCommand forwards it like any other response.
            if (e.getStatus() == (byte) 0xF1) {
                channel.updateState(ReaderState.eLC_State_file_selected);
            } else {
                channel.updateState(ReaderState.eLC_State_ready);
            }
            return e.getData();
        }
    }

    /**
     * The built transport (apdu/ReaderBridge) names the BLE source BLE_PERIPHERAL; the other
     * sources keep their names.
     */
    private static com.telmerex.mobile.sdk.config.PluginInterfaceSource toBridgeSource(PluginInterfaceSource commSource) {
        if (commSource == PluginInterfaceSource.BLE)
            return com.telmerex.mobile.sdk.config.PluginInterfaceSource.BLE_PERIPHERAL;
        return com.telmerex.mobile.sdk.config.PluginInterfaceSource.valueOf(commSource.name());
    }

    /**
     * Example: the command {0x02, 0x7F, 0x00} gets the reply {0x02, 0x7F, 0x05}. The leading 0x02
     * follows the same length-prefix format and counts the two bytes after it.
     */
    private byte[] buildStatusResponse(byte[] command) {

        byte[] response = new byte[3];

        response[0] = 0x02;
        response[1] = command[1];
        response[2] = 0x05;

        return response;
    }
}
