/*
 * Serves a block read on an authenticated channel. The request must pass the frame check, the
 * state check, the request MAC check, a file lookup and an access check, in that order. Only then
 * does it read an aligned run of 16 byte blocks from the selected file, encrypt it with the
 * channel's crypto session and append a MAC over the reply. Every failure becomes a short error
 * frame with status 10 and an error code, thrown inside an ApduException rather than returned.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileFormatException;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ReadBlockCommand extends ChannelChecks {

    /**
     * Reads whole 16 byte blocks from the selected file and returns them encrypted and MACed.
     */
    public static byte[] readBlocks(Channel channel, Session session, ReaderConfig readerConfig, byte[] data) throws ApduException {
        // Second status byte of a successful reply; the error frame puts the error code in this
        // place instead.
        byte status1 = (byte) 0;
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(201);
        // Command status byte, written first in both the success and the error frame.
        byte status = (byte) 10;
        byte[] msg = null;

        try {
            int offset;
            int length;
            checkFrame(14, cmd, data.length);
            ReaderState transactionState = channel.getState();
            // All three authenticated states may read blocks; any other state gives error 4.
            if (transactionState == ReaderState.eLC_State_file_ro_authenticated || transactionState == ReaderState.eLC_State_file_rw_authenticated || transactionState == ReaderState.eLC_State_file_wo_authenticated) {
                // The whole request frame is passed in, and a false result falls through to error
                // 1 below.
                if (verifyMac(channel.getCryptoSession(), data)) {
                    FileId lc4File = channel.getFile();
                    if (lc4File == null) {
                        throw new ApduException((byte) 1);
                    }
                    try {
                        CardFile lc4FileInfo = readerConfig.findFile(lc4File, false);
                        if (isAccessAllowed(lc4FileInfo, session)) {
                            // The offset is taken from data[2..5] and the block length from
                            // data[6].
                            offset = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 2, 6));
                            // The mask makes the length unsigned, 0 to 255, before the checks
                            // below narrow it.
                            length = data[6] & 255;
                            // block reads must be aligned to 16 bytes and fit inside the file
                            if (offset < 0 || offset % 16 != 0) {
                                throw new ApduException((byte) 3);
                            } else if ((length % 16 != 0) || length == 0) {
                                throw new ApduException((byte) 3);
                            } else if (length > 224) {
                                throw new ApduException((byte) 3);
                            } else if ((long) offset + length > lc4FileInfo.getMaxSize()) {
                                throw new ApduException((byte) 3);
                            } else {
                                byte[] readBuffer = null;
                                try {
                                    readBuffer = readerConfig.readData(lc4FileInfo, offset, length);
                                    // A short read from storage is treated as error 1 rather than
                                    // sending fewer bytes.
                                    if (readBuffer.length != length) {
                                        throw new ApduException((byte) 1);
                                    }
                                    int readLength = readBuffer.length;
                                    ByteArrayOutputStream plaintextBuffer = new ByteArrayOutputStream(readLength);
                                    plaintextBuffer.write(readBuffer);
                                    if (readLength % 16 != 0) {
                                        int length2 = (16 - (readLength % 16)) + readLength;
                                        for (int i = 0; i < length2 - readLength; i++) {
                                            plaintextBuffer.write(0);
                                        }
                                    }
                                    if (plaintextBuffer.size() > 0) {
                                        readBuffer = plaintextBuffer.toByteArray();
                                        readBuffer = channel.getCryptoSession().encryptChained(readBuffer);
                                    } else {
                                        readBuffer = new byte[0];
                                    }
                                    // The length byte counts both status bytes, the length byte,
                                    // the ciphertext and the 8 byte MAC, e.g. 32 bytes give 43.
                                    responseBuffer.write((readLength + 3) + 8);
                                    responseBuffer.write(status);
                                    responseBuffer.write(status1);
                                    // Fits in one byte, since the checks above keep the length at
                                    // 224 or less.
                                    responseBuffer.write(readLength);
                                    responseBuffer.write(readBuffer);
                                    // macStream is handed the buffer built so far, so the MAC must
                                    // be written last.
                                    responseBuffer.write(macStream(channel.getCryptoSession(), responseBuffer));
                                    msg = responseBuffer.toByteArray();
                                    return msg;
                                } catch (FileFormatException e) {
                                    throw new ApduException((byte) 1);
                                }
                            }
                        }
                        // Refused access, a failed lookup, a bad MAC and a missing file all report
                        // error 1, unlike the separate codes of the data read.
                        throw new ApduException((byte) 1);
                    } catch (FileAccessException e2) {
                        throw new ApduException((byte) 1);
                    }
                }
                throw new ApduException((byte) 1);
            }
            // Reached when the channel holds none of the three authenticated states.
            throw new ApduException((byte) 4);
        } catch (Exception e3) {
            // Exceptions that carry no code, such as an IOException from a buffer write, report
            // error 1.
            byte errorcode2 = (byte) 1;
            if (e3 instanceof ApduException) {
                errorcode2 = ((ApduException) e3).getCode();
            }
            // Error frame: length 3, status, error code and a zero data length.
            responseBuffer.write(3);
            responseBuffer.write(status);
            responseBuffer.write(errorcode2);
            responseBuffer.write(0);
            // The caller gets the error frame from the exception's data, not from a return value.
            throw new ApduException(status, errorcode2, responseBuffer.toByteArray());
        }
    }
}
