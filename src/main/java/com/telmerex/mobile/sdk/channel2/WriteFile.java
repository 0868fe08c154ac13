/*
 * Handles command type 5, which carries a block from the reader and returns the next queued
 * outgoing message in the same reply. The connection's state picks the mode: in any authenticated
 * state both directions are encrypted and MACed, and otherwise data travels in plain form. A
 * completed connection that is not authenticated is refused. Incoming data goes to the listener
 * through notifyDataIn, or through notifyDataOut when the block is empty. The reply payload then
 * comes from pollMessage for the chosen mode, and every failure becomes a four-byte error frame
 * inside the thrown ApduException.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.secureelement.CommandListener;

import java.io.ByteArrayOutputStream;

/**
 * Exchanges a data block with the reader; encrypted and MACed once a file key is authenticated.
 */
public class WriteFile extends CommandValidator {

    public byte[] execute(byte[] data, CommandListener listener, ConnectionContext connectionContext) throws ApduException {
        int sequenceNumber = Byte.toUnsignedInt(data[0]);
        byte commandType = 5;
        ByteArrayOutputStream response = new ByteArrayOutputStream(219);
        {
            try {
                int minLength = 2;
                int maxLength = 202;
                // Plain mode allows commands of 2 to 202 bytes; authenticated mode widens this to
                // 10 to 218 below.
                MessageMode messageMode = MessageMode.PLAIN;

                final ReaderState readerState = connectionContext.getState();

                if (readerState == ReaderState.eLC_State_file_rw_authenticated
                        || readerState == ReaderState.eLC_State_file_ro_authenticated
                        || readerState == ReaderState.eLC_State_file_wo_authenticated) {
                    minLength = 10;
                    maxLength = 218;
                    messageMode = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
                } else if (connectionContext.isCompleted() == true) {
                    // A connection that is neither authenticated nor completed goes on in plain
                    // mode; a completed one fails with 0x81.
                    throw new ApduException((byte) 0x81);
                }
                // This check applies in both modes, though only the encrypted path uses the
                // service afterwards.
                if (connectionContext.getService() == null) {
                    throw new ApduException((byte) 0x01);
                }
                checkRangeAndLength(minLength, maxLength, sequenceNumber, data.length);

                // Byte 2 is the plain length of the block; anything over 200 fails with 0x03.
                int blockLength = Byte.toUnsignedInt(data[2]);

                if (blockLength > 200) {
                    throw new ApduException((byte) 0x03);
                }
                connectionContext.touch();
                byte[] payloadArray = new byte[blockLength];
                if (messageMode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                    // The ciphertext starts at index 3 and leaves out the last 8 bytes of the
                    // command, so a 27-byte command gives 16 bytes of ciphertext.
                    // checkPaddedLength checks this size against blockLength.
                    int encryptedPayloadSize = data.length - 11;

                    checkPaddedLength(blockLength, encryptedPayloadSize);

                    byte[] encryptedPayload = new byte[encryptedPayloadSize];

                    System.arraycopy(data, 3, encryptedPayload, 0, encryptedPayloadSize);
                    if (encryptedPayloadSize != 0) {
                        // Only the first blockLength decrypted bytes are kept, which drops the
                        // padding. Decryption comes before the MAC check, but nothing reaches the
                        // listener unless the MAC passes.
                        byte[] incomingPayload = connectionContext.getService().decrypt(encryptedPayload);
                        System.arraycopy(incomingPayload, 0, payloadArray, 0, blockLength);
                    }
                    if (!verifyMac(connectionContext.getService(), data)) {
                        throw new ApduException((byte) 0x80);
                    }
                } else {
                    // In plain mode the block must fill the rest of the command exactly: 3 header
                    // bytes plus blockLength.
                    checkEqual(blockLength, data.length - 3);
                    System.arraycopy(data, 3, payloadArray, 0, blockLength);
                }

                // A zero-length block counts as a request for outgoing data only.
                if (blockLength > 0) {
                    if (listener != null) {
                        listener.notifyDataIn(payloadArray,
                                messageMode,
                                connectionContext.getDeviceType(),
                                connectionContext.getUuid());
                    }
                } else {
                    if (listener != null) {
                        listener.notifyDataOut(messageMode,
                                connectionContext.getDeviceType(),
                                connectionContext.getUuid());
                    }
                }

                byte[] outMessage = connectionContext.pollMessage(messageMode);
                byte[] incomingPayload = outMessage;
                // This is the raw, unpadded length of the outgoing message, sent as one byte in
                // the reply header.
                short mlbsResponse = (short) incomingPayload.length;
                if (messageMode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(mlbsResponse);
                    baos.write(incomingPayload);

                    // Example: a 5-byte message is padded to 16 with 11 zero bytes; an empty
                    // message is not encrypted.
                    if ((mlbsResponse % 16) != 0) {
                        int paddedMessageSize = mlbsResponse;
                        paddedMessageSize = paddedMessageSize + (16 - (paddedMessageSize % 16));
                        for (int i = 0; i < (paddedMessageSize - mlbsResponse); i++) {
                            baos.write((byte) 0);
                        }
                    }
                    if (baos.size() > 0) {
                        byte[] toBeEncrypted = baos.toByteArray();
                        incomingPayload = connectionContext.getService().encrypt(toBeEncrypted);
                    }
                }

                byte statusCode = 0;
                if (messageMode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                    // Encrypted replies add 11 to the payload length and plain replies add 3, so a
                    // 4-byte plain message gives 7 and an 8-byte frame.
                    response.write((incomingPayload.length + 11));
                } else {
                    response.write((incomingPayload.length + 3));
                }
                response.write(commandType);
                response.write(statusCode);
                response.write((byte) mlbsResponse);
                response.write(incomingPayload);

                if (messageMode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {

                    // A MAC over the header and ciphertext is appended only in encrypted mode.
                    byte[] macData = computeResponseMac(connectionContext.getService(), response);

                    response.write(macData);
                }
                return response.toByteArray();
            } catch (Exception x) {
                byte exceptionCode = 0x1;
                if (x instanceof ApduException) {
                    exceptionCode = ((ApduException) x).getCode();
                }
                // The error frame has four bytes: length 3, command type, code and a zero length;
                // non-ApduException failures report 0x01.
                response.write((byte) 0x03);
                response.write(commandType);
                response.write(exceptionCode);
                response.write((byte) 0);
                throw new ApduException(commandType,
                        exceptionCode,
                        response.toByteArray());
            }
        }
    }
}
