/*
 * Writes plaintext data into the file selected earlier on the channel, at the offset and length
 * given in the request, after the request's MAC is verified. Only the read-write and write-only
 * authenticated states are accepted. The file must still be found and must pass isAccessAllowed
 * for the session. After the write, the listener is told the file, its linked file, the offset and
 * the length, and a MACed acknowledgement is returned.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.storage.ReaderConfig;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.apdu.ApduException;
import java.io.ByteArrayOutputStream;

public class WriteFileCommand extends ChannelChecks {
    public static byte[] buildWriteFileResponse(Channel channel, Session session, ReaderConfig readerConfig, PluginEventListener pluginEventListener, byte[] request) throws ApduException {
        byte result = 0;
        ByteArrayOutputStream response = new ByteArrayOutputStream(10);
        byte commandCode = 4;
        int frameLength = request[0] & 255;
        try {
            checkSequence(28, 236, frameLength, request.length);
            CommandProcessor.ReaderState state = channel.getState();
            // Read-only authentication is not enough to write; a wrong state or a failed MAC both
            // report code -128.
            if (state == CommandProcessor.ReaderState.eLC_State_file_rw_authenticated || state == CommandProcessor.ReaderState.eLC_State_file_wo_authenticated) {
                if (verifyMac(channel.getCryptoSession(), request)) {
                    FileId file = channel.getFile();
                    if (file != null) {
                        CardFile cardFile;
                        try {
                            cardFile = readerConfig.findFile(file, false);
                        } catch (FileAccessException notFound) {
                            // A missing file reports code -127, as do denied access and having no
                            // selected file.
                            throw new ApduException((byte) -127);
                        }
                        if (isAccessAllowed(cardFile, session)) {
                            // The offset is big-endian from bytes 2 and 3: 0x01, 0x20 gives 288.
                            int offset = (request[2] & 255) << 8 | request[3] & 255;
                            int length = request[4] & 255;
                            checkRange(length, offset, cardFile.getMaxSize());
                            // The frame length must equal the data length plus the 4 bytes before
                            // the data and the 8 trailing bytes, so 20 data bytes need a frame
                            // length of 32.
                            checkEquals(length, (frameLength - 4) - 8);
                            byte[] data = new byte[length];
                            // The data is taken from offset 5 exactly as sent, with no decryption.
                            System.arraycopy(request, 5, data, 0, data.length);
                            readerConfig.writeData(cardFile, offset, data);
                            if (pluginEventListener != null) {
                                pluginEventListener.onFileWriteResult(cardFile.getFileId(), cardFile.getLinkedFileId(), cardFile.isAuthorized(), channel.getTransport(), channel.getUuid(), offset, length);
                            }
                            // 10 counts the code and result bytes plus 8 for the MAC.
                            response.write(10);
                            response.write(commandCode);
                            response.write(result);
                            response.write(macStream(channel.getCryptoSession(), response));
                            return response.toByteArray();
                        }
                        throw new ApduException((byte) -127);
                    } else {
                        throw new ApduException((byte) -127);
                    }
                } else {
                    throw new ApduException((byte) -128);
                }
            } else {
                throw new ApduException((byte) -128);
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
