package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.channel2.AuthChallenge;
import com.telmerex.mobile.sdk.channel2.GetCardInfoCommand;
import com.telmerex.mobile.sdk.channel2.GetFileInfoCommand;
import com.telmerex.mobile.sdk.channel2.MutualAuth;
import com.telmerex.mobile.sdk.channel2.ReadFileCommand;
import com.telmerex.mobile.sdk.channel2.ReadFileLarge;
import com.telmerex.mobile.sdk.channel2.ReadFileOffset;
import com.telmerex.mobile.sdk.channel2.ReadValueCommand;
import com.telmerex.mobile.sdk.channel2.SecureCommandHandler;
import com.telmerex.mobile.sdk.channel2.SessionSetup;
import com.telmerex.mobile.sdk.channel2.WriteDataCommand;
import com.telmerex.mobile.sdk.channel2.WriteEncryptedCommand;
import com.telmerex.mobile.sdk.channel2.WriteFile;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;

import java.util.UUID;

/**
 * Class for handling received commands from the transmitting element.
 * 
 */
public class CommandHandler {
    private final RfStateManager sessionStore;
    private final ReaderBridge protocol;
    private final FileObjectManager session;
    private final CommandListener listener;
    private final SessionSetup sessionSetup;
    private final AuthChallenge authChallenge;
    private final MutualAuth mutualAuth;
    private final WriteFile writeFile;
    private final ReadFileOffset readFileOffset;
    private final ReadFileLarge readFileLarge;
    private final WriteDataCommand writeData;
    private final ReadValueCommand readValue;
    private final GetFileInfoCommand getFileInfo;
    private final GetCardInfoCommand getCardInfo;
    private final SecureCommandHandler secureCommands;
    private final ReadFileCommand readFile;
    private final WriteEncryptedCommand writeEncrypted;

    /**
     * Constructor for the command handler.
     * @param protocol The protocol instance.
     * @param session The Telmerex file manager instance.
     * @param listener The callback for notifying the consuming application.
     * @param sessionStore The session store for keeping interface specific state variables.
     */
    public CommandHandler(ReaderBridge protocol, FileObjectManager session, CommandListener listener, RfStateManager sessionStore) {
        this.protocol = protocol;
        this.sessionStore = sessionStore;
        this.listener = listener;
        this.session = session;

        this.sessionSetup = new SessionSetup();
        this.authChallenge = new AuthChallenge();
        this.mutualAuth = new MutualAuth();
        this.writeFile = new WriteFile();
        this.readFileOffset = new ReadFileOffset();
        this.readFileLarge = new ReadFileLarge();
        this.writeData = new WriteDataCommand();
        this.readValue = new ReadValueCommand();
        this.getFileInfo = new GetFileInfoCommand();
        this.getCardInfo = new GetCardInfoCommand();
        this.secureCommands = new SecureCommandHandler();
        this.readFile = new ReadFileCommand();
        this.writeEncrypted = new WriteEncryptedCommand();
    }

    /**
     * Method for resetting the command handler state. Currently there is nothing to reset.
     */
    public void reset() {
    }

    /**
     * Method that indicates whether this command handler is able to accept the given data.
     * @param sessionId The session ID of the protocol.
     * @param addressingMode The addressing mode to be used.
     * @param src The interface type.
     * @param bleSessionId The session ID of the data transfer in case of BTLE.
     * @return Indicator whether we can accept this data transfer.
     */
    public boolean canProcess(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src,
            UUID bleSessionId) {
        // Only checks that the interface has a context. The session IDs and the addressing mode
        // are not examined.
        ConnectionContext context = this.sessionStore.getInterface(src);
        if (context == null) {
            return false;
        }
        return true;
    }

    /**
     * Method to process a received command.
     * @param sessionId The session ID of the protocol.
     * @param addressingMode The addressing mode to be used.
     * @param src The interface type.
     * @param bleSessionId The session ID of the data transfer.
     * @param apdu The received APDU data.
     * @return The fully assembled and processed APDU data, to be sent to the mobile device.
     */
    public byte[] processCommand(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src,
            UUID bleSessionId, byte[] apdu) {
        ConnectionContext context = this.sessionStore.getInterface(src);
        if (context == null) {
            return null;
        }

        // When the store refuses this BLE session the interface, no command runs and null means no
        // reply.
        if (this.sessionStore.claimInterface(context, bleSessionId) == false) {
            return null;
        }

        // The session ID and addressing mode are kept on the context so finishCommand can
        // deactivate with them later.
        context.setSessionId(sessionId);
        context.setConnectionState(addressingMode);
        // Stays set until finishCommand clears it.
        context.setPendingAnswer(true);
        apdu = dispatch(context, apdu);
        // A BLE reply is the return value. An HCE reply is pushed through the bridge and null is
        // returned.
        if (src != PluginInterfaceSource.HCE) {
            return apdu;
        }

        this.protocol.forwardHceData(src, sessionId, addressingMode, bleSessionId, apdu);
        return null;
    }

    /**
     * Called once a reply has been delivered. If a fragment is still pending, the interface is
     * deactivated with the values saved in processCommand and the flag is cleared.
     */
    public void finishCommand(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src,
            UUID bleSessionId, byte[] apdu) {
        ConnectionContext context = this.sessionStore.getInterface(src);
        if (context == null) {
            return;
        }
        context.setPendingAnswer(false);
        if (context.isFragmentPending() == true) {
            if (src == PluginInterfaceSource.HCE) {
                protocol.disableService(context.getSessionId(), context.getConnectionState(), src);
            } else {
                protocol.removeService(context.getSessionId(), context.getConnectionState(), src);
            }

            context.setFragmentPending(false);
        }
    }

    /**
     * Frame layout: byte 0 is the length of the rest and byte 1 is the command code. Example: 03
     * 04 AA BB has length 3 and size 4, so it is accepted as Read file.
     */
    private byte[] dispatch(ConnectionContext context, byte[] buffer) {
        byte[] result;
        try {
            if (buffer == null) {
                throw new ApduException((byte) 0x01);
            }

            // A frame needs at least the length byte and the command byte.
            if (buffer.length < 2) {
                throw new ApduException((byte) 0x01);
            }

            int length = buffer[0] & 0xFF;
            if (length + 1 != buffer.length) {
                throw new ApduException((byte) 0x01);
            }

            // Codes at or above 0x80 are negative as bytes, hence the (byte) casts on the 0xF0 and
            // 0xF1 cases.
            switch ((byte) (buffer[1] & 0xFF)) {
                case 0x01: // Session Setup
                    result = sessionSetup.execute(buffer, protocol, sessionStore, listener, context);
                    break;

                case 0x0A: // Write Data
                    result = writeData.writeData(buffer, session, sessionStore, context);
                    break;

                case 0x02: // Read Value
                    result = readValue.readValue(buffer, session, sessionStore, context);
                    break;

                case 0x03: // Read with Offset
                    result = readFileOffset.execute(buffer, session, sessionStore, listener, context);
                    break;

                case 0x04: // Read file
                    result = readFile.readFile(buffer, session, sessionStore, listener, context);
                    break;

                case 0x05: // Write file (raw)
                    result = writeFile.execute(buffer, listener, context);
                    break;

                case 0x06: // Get file info
                    result = getFileInfo.getFileInfo(buffer, session, sessionStore, context);
                    break;

                case 0x07: // Large Read file
                    result = readFileLarge.execute(buffer, session, sessionStore, listener, context);
                    break;

                case 0x08: // Write encrypted
                    result = writeEncrypted.writeEncrypted(buffer, session, sessionStore, listener, context);
                    break;

                case 0x09: // Perform Secure Command
                    result = secureCommands.handleSecureCommand(buffer, listener, context);
                    break;

                case 0x0B: // Get card info
                    result = getCardInfo.getCardInfo(buffer, session, sessionStore, context);
                    break;

                case (byte) 0xF1: // Mutual authentication
                    result = mutualAuth.execute(buffer, context);
                    break;

                case (byte) 0xF0: // Auth challenge
                    result = authChallenge.execute(buffer, session, sessionStore, context);
                    break;

                default:
                    result = unknownCommand(buffer);
            }
        } catch (ApduException e) {
            // Error status 0xF1 keeps the file selected. Every other error returns the reader to
            // ready.
            if (e.getStatus() == -15) { // 0xf1
                context.setState(ReaderState.eLC_State_file_selected);
            }else {
                context.setState(ReaderState.eLC_State_ready);
            }
            // Without a status, the reply is length 2, status 0xFF and the code. For example, code
            // 0x01 gives 02 FF 01. Otherwise the exception's data is sent as the reply.
            if (e.getStatus() == -1) { // 0xff
                result = new byte[] { 0x02, (byte) e.getStatus(), (byte) e.getCode() };
            } else {
                result = e.getData();
            }
        }
        return result;
    }

    private byte[] unknownCommand(byte[] buffer) {
        // Reply: length 2, the echoed command byte, then code 0x05.
        return new byte[] { 0x02, buffer[1], 0x05 };
    }

    /**
     * Enumeration of reader states.
     */
    public enum ReaderState {
        eLC_State_ready, eLC_State_file_selected, eLC_State_challenged, eLC_State_file_rw_authenticated, eLC_State_file_ro_authenticated, eLC_State_file_wo_authenticated
    }

    /**
     * Enumeration of key types.
     */
    public enum KeyType {
        eLC_KeyType_Unknown, eLC_KeyType_RW, eLC_KeyType_RO, eLC_KeyType_WO
    }
}
