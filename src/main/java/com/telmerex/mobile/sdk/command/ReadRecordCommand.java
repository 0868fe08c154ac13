/*
 * Serves an encrypted read of the file selected on a channel authenticated for read-only or
 * read-write access. The frame must carry a valid MAC, and the session must be allowed to access
 * the file. The offset is formed from bytes 2 to 5 and the length from byte 6. The data read is
 * zero-padded to the 16-byte block size, encrypted by the channel's crypto session and returned
 * with status 7, the padded length and a trailing MAC. The wrong state gives error code 4, and
 * every other failure gives 1.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.util.ByteUtils;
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
import java.util.Arrays;

public class ReadRecordCommand extends ChannelChecks {

    public static byte[] readRecords(Channel channel, Session session, ReaderConfig readerConfig, PluginEventListener listener, byte[] data) throws ApduException {
        byte status1 = (byte) 0;
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(201);
        byte status = (byte) 7;
        byte[] msg = null;

        try {
            int readLength;
            checkFrame(14, cmd, data.length);
            ReaderState transactionState = channel.getState();
            // Write-only authentication is not enough for this read, unlike ReadDataCommand.
            if (transactionState == ReaderState.eLC_State_file_ro_authenticated || transactionState == ReaderState.eLC_State_file_rw_authenticated) {
                if (verifyMac(channel.getCryptoSession(), data)) {
                    FileId lc4File = channel.getFile();
                    if (lc4File == null) {
                        throw new ApduException((byte) 1);
                    }
                    try {
                        CardFile lc4FileInfo = readerConfig.findFile(lc4File, false);
                        if (isAccessAllowed(lc4FileInfo, session)) {
                            // The four bytes 2 to 5 form the offset passed to checkRange together
                            // with the length and the file's maximum size.
                            int offset = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 2, 6));
                            readLength = data[6] & 255;
                            checkRange(readLength, offset, lc4FileInfo.getMaxSize());
                            byte[] readBuffer = readerConfig.readData(lc4FileInfo, offset, readLength);
                            // A short read is reported as error code 1 rather than returned
                            // partially.
                            if (readBuffer.length != readLength) {
                                throw new ApduException((byte) 1);
                            }
                            readLength = readBuffer.length;
                            ByteArrayOutputStream plaintextBuffer = new ByteArrayOutputStream(readLength);
                            plaintextBuffer.write(readBuffer);
                            // pad to the 16 byte cipher block size
                            int paddedLength = readLength;
                            if (readLength % 16 != 0) {
                                // For example, a 20-byte read pads to 32, and a 32-byte read needs
                                // no padding.
                                paddedLength = (16 - (readLength % 16)) + readLength;
                                for (long i = 0; i < ((long) paddedLength) - ((long) readLength); i++) {
                                    plaintextBuffer.write(0);
                                }
                            }
                            // A zero-length read skips encryption and sends no data bytes.
                            if (plaintextBuffer.size() > 0) {
                                readBuffer = plaintextBuffer.toByteArray();
                                readBuffer = channel.getCryptoSession().encryptChained(readBuffer);
                            } else {
                                readBuffer = new byte[0];
                            }
                            if (listener != null) {
                                // The listener gets the unpadded length, not the padded size sent
                                // to the client.
                                listener.onFileReadResult(lc4FileInfo.getFileId(), lc4FileInfo.getLinkedFileId(), lc4FileInfo.isAuthorized(), channel.getTransport(), channel.getUuid(), offset, readLength);
                            }
                            // The length byte counts the status, error-code and length bytes, the
                            // padded ciphertext and the 8-byte MAC. For example, a 20-byte read
                            // gives 32 + 3 + 8 = 43.
                            responseBuffer.write((paddedLength + 3) + 8);
                            responseBuffer.write(status);
                            responseBuffer.write(status1);
                            // This byte holds the padded length, unlike ReadFileCommand, which
                            // sends the unpadded one.
                            responseBuffer.write(paddedLength);
                            responseBuffer.write(readBuffer);
                            // The MAC covers everything already written, including the length
                            // byte, so it must be written last.
                            responseBuffer.write(macStream(channel.getCryptoSession(), responseBuffer));
                            msg = responseBuffer.toByteArray();
                            return msg;
                        }
                        throw new ApduException((byte) 1);
                    } catch (FileAccessException e) {
                        throw new ApduException((byte) 1);
                    }
                }
                // A MAC mismatch gives error code 1 here, not 0x80 as in the other authenticated
                // commands.
                throw new ApduException((byte) 1);
            }
            // Reached only when the channel is not authenticated for read-only or read-write
            // access.
            throw new ApduException((byte) 4);
        } catch (Exception e2) {
            byte errorcode2 = (byte) 1;
            if (e2 instanceof ApduException) {
                errorcode2 = ((ApduException) e2).getCode();
            }
            // The error body is length 3, status 7, the error code and a zero data length.
            responseBuffer.write(3);
            responseBuffer.write(status);
            responseBuffer.write(errorcode2);
            responseBuffer.write(0);
            throw new ApduException(status, errorcode2, responseBuffer.toByteArray());
        }
    }
}
