/*
 * Carries an encrypted, MAC-checked message exchange on an authenticated channel. A request is
 * accepted only in one of the three authenticated file states and only when a crypto session
 * exists. Its ciphertext is decrypted, the MAC is verified, and the first plaintext byte selects
 * the action. Type 0 acknowledges earlier messages and pulls the next queued service message.
 * Types 1, 2 and 3 start, continue and finish a chunked message collected in the channel's tag
 * buffer, which the listener receives once complete. The reply echoes the message type with a
 * payload, zero-padded to 16-byte blocks, encrypted and followed by a MAC.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.apdu.ApduException;
import java.io.ByteArrayOutputStream;

public class SecureDispatchCommand extends ChannelChecks {
    public static byte[] buildDispatchResponse(Channel channel, PluginEventListener pluginEventListener, byte[] request) throws ApduException {
        int payloadLength;
        byte result = 0;
        byte trailer = 0;
        ByteArrayOutputStream response = new ByteArrayOutputStream(219);
        byte commandCode = 9;
        int frameLength = request[0] & 255;
        byte[] payload = null;
        try {
            CommandProcessor.ReaderState state = channel.getState();
            if (state == CommandProcessor.ReaderState.eLC_State_file_rw_authenticated || state == CommandProcessor.ReaderState.eLC_State_file_ro_authenticated || state == CommandProcessor.ReaderState.eLC_State_file_wo_authenticated) {
                int maxFrameLength = 233;
                if (channel.getCryptoSession() == null) {
                    throw new ApduException((byte) 1);
                }
                checkSequence(25, maxFrameLength, frameLength, request.length);
                // The ciphertext runs from offset 2 up to the last 8 bytes, the same width the
                // reply reserves for its MAC; a ciphertext shorter than 16 bytes fails with code
                // 1.
                byte[] encrypted = new byte[(request.length - 10)];
                System.arraycopy(request, 2, encrypted, 0, encrypted.length);
                if (encrypted.length >= 16) {
                    // Decryption happens before the MAC check, but its output is used only after
                    // verifyMac succeeds.
                    byte[] decrypted = channel.getCryptoSession().decryptChained(encrypted);
                    if (verifyMac(channel.getCryptoSession(), request)) {
                        byte messageType = decrypted[0];
                        if (messageType == 0) {
                            int ackLength = decrypted[1] & 255;
                            // A zero ack length skips the acknowledgement and only polls; a length
                            // over 200 is rejected with code 3.
                            if (ackLength > 0) {
                                if (ackLength <= 200) {
                                    checkPaddedLength(ackLength + 2, encrypted.length);
                                    // Queues are cleared only after the padded-length check
                                    // passes, so a malformed ack leaves them untouched.
                                    channel.clearServiceQueues();
                                    byte[] ack = new byte[ackLength];
                                    System.arraycopy(decrypted, 2, ack, 0, ackLength);
                                    if (pluginEventListener != null) {
                                        pluginEventListener.onMessageAck(ack, channel.getTransport(), channel.getUuid());
                                    }
                                } else {
                                    throw new ApduException((byte) 3);
                                }
                            }
                            payload = channel.pollServiceMessage();
                            payloadLength = (short) payload.length;
                            // An empty polled message sets the result byte to Byte.MIN_VALUE
                            // (0x80) instead of 0.
                            if (payloadLength == 0) {
                                result = Byte.MIN_VALUE;
                            }
                        } else {
                            if (messageType == 1) {
                                // Busy is cleared before the length check. A rejected first chunk
                                // therefore leaves the channel not busy, and later type 2 or 3
                                // chunks fail with code 1 until a new type 1 arrives.
                                channel.setBusy(false);
                                int chunkLength = decrypted[1] & 255;
                                if (chunkLength <= 210) {
                                    byte[] chunk = new byte[chunkLength];
                                    System.arraycopy(decrypted, 2, chunk, 0, chunkLength);
                                    // A type 1 message starts a new buffer and discards any partly
                                    // collected message.
                                    channel.resetTagBuffer();
                                    channel.writeTagBuffer(chunk);
                                    channel.setBusy(true);
                                    payload = new byte[0];
                                    payloadLength = 0;
                                } else {
                                    throw new ApduException((byte) 3);
                                }
                            } else if (messageType == 2) {
                                // Continuation chunks are accepted only while an earlier type 1
                                // message has left the channel busy; each chunk is capped at 210
                                // bytes.
                                if (channel.isBusy()) {
                                    int chunkLength = decrypted[1] & 255;
                                    if (chunkLength <= 210) {
                                        byte[] chunk = new byte[chunkLength];
                                        System.arraycopy(decrypted, 2, chunk, 0, chunkLength);
                                        channel.writeTagBuffer(chunk);
                                        payload = new byte[0];
                                        payloadLength = 0;
                                    } else {
                                        throw new ApduException((byte) 3);
                                    }
                                } else {
                                    throw new ApduException((byte) 1);
                                }
                            } else if (messageType == 3) {
                                if (channel.isBusy()) {
                                    int chunkLength = decrypted[1] & 255;
                                    if (chunkLength <= 210) {
                                        byte[] chunk = new byte[chunkLength];
                                        System.arraycopy(decrypted, 2, chunk, 0, chunkLength);
                                        channel.writeTagBuffer(chunk);
                                        byte[] tagBuffer = channel.getTagBuffer();
                                        if (pluginEventListener != null) {
                                            // The whole collected buffer goes to the listener
                                            // together with the selected file. Only a true return
                                            // clears busy and the buffer; a false return, or no
                                            // listener, fails with code 1 and keeps the buffer.
                                            if (pluginEventListener.onMessageHandled(tagBuffer, channel.getTransport(), channel.getFile(), channel.getUuid())) {
                                                channel.setBusy(false);
                                                channel.resetTagBuffer();
                                                payload = new byte[0];
                                                payloadLength = 0;
                                            } else {
                                                throw new ApduException((byte) 1);
                                            }
                                        } else {
                                            throw new ApduException((byte) 1);
                                        }
                                    } else {
                                        throw new ApduException((byte) 3);
                                    }
                                } else {
                                    throw new ApduException((byte) 1);
                                }
                            } else {
                                // Any other message type is answered with code 3.
                                throw new ApduException((byte) 3);
                            }
                        }
                        ByteArrayOutputStream plainBlock = new ByteArrayOutputStream(2 + payload.length);
                        plainBlock.write(messageType);
                        // write(int) keeps only the low 8 bits of the payload length.
                        plainBlock.write(payloadLength);
                        plainBlock.write(payload);
                        // Padding example: a 20-byte payload gives a 22-byte block, which is
                        // padded with 10 zeros to 32; an empty payload is padded from 2 to 16
                        // bytes.
                        int blockLength = payloadLength + 2;
                        // pad with zeros up to the 16-byte cipher block size
                        if (blockLength % 16 != 0) {
                            int paddedLength = blockLength + (16 - blockLength % 16);
                            for (int index = 0; index < paddedLength - blockLength; index++) {
                                plainBlock.write(0);
                            }
                        }
                        byte[] encryptedBlock = plainBlock.toByteArray();
                        if (plainBlock.size() > 0) {
                            encryptedBlock = channel.getCryptoSession().encryptChained(encryptedBlock);
                        }
                        // The length byte counts the code and result bytes, the ciphertext and the
                        // 8-byte MAC, so a 16-byte ciphertext gives 26.
                        response.write(encryptedBlock.length + 2 + 8);
                        response.write(9);
                        response.write(result);
                        response.write(encryptedBlock);
                        // The MAC is computed over the bytes already written, so it must be
                        // appended last.
                        response.write(macStream(channel.getCryptoSession(), response));
                        return response.toByteArray();
                    }
                    throw new ApduException((byte) 1);
                }
                throw new ApduException((byte) 1);
            }
            throw new ApduException((byte) 1);
        } catch (Exception e) {
            byte errorCode = 1;
            if (e instanceof ApduException) {
                errorCode = ((ApduException) e).getCode();
            }
            // Error frames here have length 3 and add a zero trailer byte after the error code.
            response.write(3);
            response.write(commandCode);
            response.write(errorCode);
            response.write(trailer);
            throw new ApduException(commandCode, errorCode, response.toByteArray());
        }
    }
}
