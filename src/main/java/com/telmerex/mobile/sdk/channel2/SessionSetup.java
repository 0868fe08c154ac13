/*
 * Opens a session (reply code 0x01). It resets the connection context and reads a four-byte setup
 * TLV with tag 0x00 from the command. It stores the TLV's header, version and option bytes, plus
 * the sequence number held in the header's high nibble, and moves the connection to the ready
 * state. It answers with two TLVs built from the RF state manager's buffers, the first with its
 * top nibble forced to 2. Central-mode connections also have their connect attempt ended through
 * the bridge, and a listener, when given, is told about the new session.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.apdu.ReaderBridge;
import com.telmerex.mobile.sdk.apdu.TlvParser;
import com.telmerex.mobile.sdk.apdu.Tlv;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.secureelement.CommandListener;

import java.io.ByteArrayOutputStream;

public class SessionSetup extends CommandValidator {
    public byte[] execute(byte[] data,
                          ReaderBridge bridge,
                          RfStateManager rfStateManager,
                          CommandListener listener,
                          ConnectionContext connectionContext) throws ApduException {
        TlvParser tlvCmd = new TlvParser();
        int sequenceNumber = Byte.toUnsignedInt(data[0]);
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        {
            try {
                // Both length bounds are 7, so only one command length is accepted.
                checkRangeAndLength(7, 7, sequenceNumber, data.length);
                // The reset runs before any parsing, so a setup that fails later still leaves the
                // context reset.
                connectionContext.reset();

                // TLV data starts at index 2, after the sequence byte and the byte at index 1.
                byte[] tlvData = new byte[data.length - 2];
                System.arraycopy(data, 2, tlvData, 0, data.length - 2);

                tlvCmd.setData(tlvData);

                byte tlvType = 0x00;
                Tlv tlv = tlvCmd.findTlv(tlvType);
                if ((tlv == null)) {
                    throw new ApduException((byte) 0x03);
                }
                // Exactly four value bytes are read below, so a tag-0x00 TLV of any other length
                // is rejected with 0x03.
                if ((tlv.getLength() != 4)) {
                    throw new ApduException((byte) 0x03);
                }
                connectionContext.touch();
                // The state becomes ready before the buffer check below, so a null primary buffer
                // still leaves the connection ready.
                connectionContext.setState(ReaderState.eLC_State_ready);

                byte tag27Hdr = tlv.getValue()[0];
                byte tag27VersionLSB = tlv.getValue()[1];
                byte tag27VersionMSB = tlv.getValue()[2];
                byte tag27Options = tlv.getValue()[3];

                // Example: header 0x35 gives sequence number 3, and 0x05 is stored as the header.
                int sequenceNumberV3 = (tag27Hdr & 0xF0) >> 4;
                connectionContext.setHeader((byte) (tag27Hdr & 0x0F), tag27VersionLSB, tag27VersionMSB, tag27Options);
                connectionContext.setSequenceNumber(sequenceNumberV3);

                byte[] stateBuffer = rfStateManager.getPrimaryBuffer();
                if (stateBuffer == null) {
                    throw new ApduException((byte) 0x01);
                }
                // This keeps the low nibble and sets the high nibble to 2, so 0x5A becomes 0x2A.
                // The change is made in the array that getPrimaryBuffer returned.
                stateBuffer[0] &= 0x0F;
                stateBuffer[0] |= 0x20;

                byte[] tlvReaderState = TlvParser.encodeTlv((byte) 0x00, stateBuffer);
                byte[] tlvVersion = TlvParser.encodeTlv((byte) 0x01, rfStateManager.getSecondaryBuffer());

                // in central mode, end the connect attempt for the peer's UUID
                if (connectionContext.getDeviceType() == PluginInterfaceSource.BLE_CENTRAL) {
                    // Only central-mode sessions have a connect attempt to end.
                    bridge.disconnectBle(connectionContext.getUuid());
                }

                if (listener != null) {
                    listener.notifyCommand(connectionContext.getUuid(),
                            connectionContext.getSessionId(),
                            connectionContext.getConnectionState(),
                            connectionContext.getSequenceNumber(),
                            connectionContext.getDeviceType());
                }

                byte statusCode = 0;
                // The length byte counts both TLVs plus the command and status bytes.
                response.write((byte) (tlvReaderState.length + 2 + tlvVersion.length));
                response.write((byte) 0x01);
                response.write(statusCode);
                response.write(tlvReaderState);
                response.write(tlvVersion);
                return response.toByteArray();
            } catch (Exception x) {
                byte exceptionCode = 0x1;
                if (x instanceof ApduException) {
                    exceptionCode = ((ApduException) x).getCode();
                }
                // The error frame is length 2, command 0x01, then the code; non-ApduException
                // failures report 0x01.
                response.write((byte) 0x02);
                response.write((byte) 0x01);
                response.write(exceptionCode);
                throw new ApduException((byte) 0x01,
                        exceptionCode,
                        response.toByteArray());
            }
        }
    }
}
