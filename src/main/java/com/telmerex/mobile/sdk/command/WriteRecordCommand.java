/*
 * Writes an encrypted record into the file selected earlier on the channel. The request carries a
 * 4-byte offset at bytes 2 to 5, a length byte, and 16 to 224 bytes of ciphertext. The ciphertext
 * is decrypted with the channel's crypto session before the MAC is checked. The plaintext is
 * written only if the MAC holds, the file is still found and isAccessAllowed passes. A successful
 * write is reported to the listener and acknowledged with a MACed frame.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.storage.ReaderConfig;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.apdu.ApduException;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class WriteRecordCommand extends ChannelChecks {
    public static byte[] buildWriteRecordResponse(Channel channel, Session session, ReaderConfig readerConfig, PluginEventListener pluginEventListener, byte[] request) throws ApduException {
        byte result = 0;
        int frameLength = request[0] & 255;
        byte commandCode = 8;
        ByteArrayOutputStream response = new ByteArrayOutputStream(10);
        try {
            checkSequence(30, 238, frameLength, request.length);
            CommandProcessor.ReaderState state = channel.getState();
            // Only read-write and write-only authentication allow writing; any other state fails
            // with code 4.
            if (state == CommandProcessor.ReaderState.eLC_State_file_rw_authenticated || state == CommandProcessor.ReaderState.eLC_State_file_wo_authenticated) {
                int offset = ByteUtils.bytesToInt(Arrays.copyOfRange(request, 2, 6));
                int length = request[6] & 255;
                // Lengths outside 16 to 224 fail with code 3 before any decryption.
                if (length > 224 || length < 16) {
                    throw new ApduException((byte) 3);
                }
                // The frame length must equal the length plus the 6 bytes before the ciphertext
                // and the 8 trailing bytes, so 32 ciphertext bytes need a frame length of 46.
                checkEquals(length, (frameLength - 6) - 8);
                byte[] encrypted = new byte[length];
                System.arraycopy(request, 7, encrypted, 0, encrypted.length);
                // Decryption runs before verifyMac, so a bad MAC still costs a decrypt but writes
                // nothing.
                byte[] decrypted = channel.getCryptoSession().decryptChained(encrypted);
                if (verifyMac(channel.getCryptoSession(), request)) {
                    FileId file = channel.getFile();
                    if (file != null) {
                        try {
                            CardFile cardFile = readerConfig.findFile(file, false);
                            if (isAccessAllowed(cardFile, session)) {
                                // The range check and the listener both use the length value taken
                                // from the request.
                                checkRange(length, offset, cardFile.getMaxSize());
                                readerConfig.writeData(cardFile, offset, decrypted);
                                if (pluginEventListener != null) {
                                    pluginEventListener.onFileWriteResult(cardFile.getFileId(), cardFile.getLinkedFileId(), cardFile.isAuthorized(), channel.getTransport(), channel.getUuid(), offset, length);
                                }
                                // 10 covers the code and result bytes plus the 8-byte MAC.
                                response.write(10);
                                response.write(commandCode);
                                response.write(result);
                                response.write(macStream(channel.getCryptoSession(), response));
                                return response.toByteArray();
                            }
                            throw new ApduException((byte) 1);
                        } catch (FileAccessException notFound) {
                            // Unlike WriteFileCommand, this command reports code 1 for a missing
                            // file, denied access, no selected file and a bad MAC alike.
                            throw new ApduException((byte) 1);
                        }
                    } else {
                        throw new ApduException((byte) 1);
                    }
                } else {
                    throw new ApduException((byte) 1);
                }
            } else {
                throw new ApduException((byte) 4);
            }
        } catch (Exception e) {
            byte errorCode = 1;
            if (e instanceof ApduException) {
                errorCode = ((ApduException) e).getCode();
            }
            response.write(2);
            response.write(commandCode);
            response.write(errorCode);
            throw new ApduException(commandCode, errorCode, response.toByteArray());
        }
    }
}
