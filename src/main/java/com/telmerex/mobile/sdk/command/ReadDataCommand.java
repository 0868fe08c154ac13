/*
 * Serves a plain-data read of the file selected on an authenticated channel. The frame must carry
 * a valid MAC, and the session must be allowed to access the file. The read uses a 16-bit offset
 * from bytes 2 and 3 and a length from byte 4. The data returned is not encrypted, but the whole
 * reply is covered by a MAC from the channel's crypto session. Failures map to distinct error
 * codes: a bad MAC gives 0x80, a missing file or denied access gives 0x81, the wrong state gives
 * 4, and anything else gives 1. Each is sent as a three-byte error body with a zero data length.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import java.io.ByteArrayOutputStream;

public class ReadDataCommand extends ChannelChecks {

    public static byte[] readAuthenticatedData(Channel channel, Session session, ReaderConfig readerConfig, PluginEventListener listener, byte[] data) throws ApduException {
        byte status1 = (byte) 0;
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(201);
        byte status = (byte) 3;

        try {
            checkFrame(12, cmd, data.length);
            ReaderState transactionState = channel.getState();
            // Any of the three authenticated states allows this read, including write-only.
            if (transactionState == ReaderState.eLC_State_file_ro_authenticated || transactionState == ReaderState.eLC_State_file_rw_authenticated || transactionState == ReaderState.eLC_State_file_wo_authenticated) {
                // The MAC is checked before any file lookup, so a forged frame never reaches the
                // file store.
                if (!verifyMac(channel.getCryptoSession(), data)) {
                    throw new ApduException(Byte.MIN_VALUE);
                } else {
                    CardFile lc4FileInfo;
                    int offsetHigh;
                    int readOffset;
                    int readLength;
                    byte[] readBuffer;
                    byte[] macBuffer;
                    FileId lc4File = channel.getFile();
                    if (lc4File == null) {
                        throw new ApduException((byte) -127);
                    } else {
                        try {
                            lc4FileInfo = readerConfig.findFile(lc4File, false);
                            if (isAccessAllowed(lc4FileInfo, session)) {
                                // big-endian 16 bit offset
                                offsetHigh = data[2] & 255;
                                // For example, bytes 0x01 and 0x20 give offset 288.
                                readOffset = (offsetHigh << 8) | (data[3] & 255);
                                // A single byte limits each read to at most 255 bytes.
                                readLength = data[4] & 255;
                                checkRange(readLength, readOffset, lc4FileInfo.getMaxSize());
                                readBuffer = readerConfig.readData(lc4FileInfo, readOffset, readLength);
                                // A short read is reported as error code 1 rather than returned
                                // partially.
                                if (readBuffer.length != readLength) {
                                    throw new ApduException((byte) 1);
                                }
                                if (listener != null) {
                                    listener.onFileReadResult(lc4FileInfo.getFileId(), lc4FileInfo.getLinkedFileId(), lc4FileInfo.isAuthorized(), channel.getTransport(), channel.getUuid(), readOffset, readBuffer.length);
                                }
                                // The length byte counts the status, error-code and data-length
                                // bytes, the data and the 8-byte MAC appended below. For example,
                                // a 16-byte read gives 27.
                                responseBuffer.write((readBuffer.length + 3) + 8);
                                responseBuffer.write(status);
                                responseBuffer.write(status1);
                                responseBuffer.write(readBuffer.length);
                                responseBuffer.write(readBuffer);
                                // The MAC is computed over everything already in the buffer,
                                // including the length byte, so it must be written last.
                                responseBuffer.write(macStream(channel.getCryptoSession(), responseBuffer));
                                macBuffer = responseBuffer.toByteArray();
                                return macBuffer;
                            }
                            // Denied access and a file-access failure both give error code 0x81.
                            throw new ApduException((byte) -127);
                        } catch (FileAccessException e) {
                            throw new ApduException((byte) -127);
                        }
                    }
                }
            }
            // Reached only when the channel is not in an authenticated state.
            throw new ApduException((byte) 4);
        } catch (Exception e) {
            byte errorcode2 = (byte) 1;
            if (e instanceof ApduException) {
                errorcode2 = ((ApduException) e).getCode();
            }
            // The error body is length 3, status, error code and a zero data length.
            responseBuffer.write(3);
            responseBuffer.write(status);
            responseBuffer.write(errorcode2);
            responseBuffer.write(0);
            throw new ApduException(status, errorcode2, responseBuffer.toByteArray());
        }
    }
}
