/*
 * Resolves the file named by the 16-byte id at request offset 2 and marks it selected on the
 * channel. It replies with a fixed 17-byte attribute record followed by the file's encoded id. The
 * record always uses the long layout: key-derivation info, two-byte prefixes of the four key
 * hashes at offsets 4 to 10, a four-byte big-endian size and the file type, with no TLV wrapping.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.storage.ReaderConfig;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.apdu.ApduException;
import java.io.ByteArrayOutputStream;

public class ReadFileInfoCommand extends ChannelChecks {
    public static byte[] buildReadFileInfoResponse(Channel channel, Session session, ReaderConfig readerConfig, byte[] request) throws ApduException {
        byte result = 0;
        int frameLength = request[0] & 255;
        byte commandCode = 11;
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        byte[] fileIdBytes = new byte[16];
        try {
            checkFrame(17, frameLength, request.length);
            System.arraycopy(request, 2, fileIdBytes, 0, 16);
            CardFile cardFile = selectCard(channel, new FileId(fileIdBytes), session, readerConfig);
            FileId fileId = cardFile.getFileId();
            byte status = cardFile.getFileType();
            channel.setState(CommandProcessor.ReaderState.eLC_State_file_selected);
            channel.setFile(fileId);
            long size = cardFile.getSize();
            byte[] data = cardFile.getKeyDeriveInfo();
            byte[] fileInfo = new byte[17];
            byte[] slot1 = cardFile.getKeyK2ROHash();
            byte[] slot2 = cardFile.getKeyK2RWHash();
            byte[] slot3 = cardFile.getKeyK2WOHash();
            byte[] slot4 = cardFile.getKeyK2EHash();
            // Derivation info bytes past offset 3 are overwritten by the hash prefixes; info
            // longer than 17 bytes throws and is reported as code 1.
            System.arraycopy(data, 0, fileInfo, 0, data.length);
            System.arraycopy(slot1, 0, fileInfo, 4, 2);
            System.arraycopy(slot2, 0, fileInfo, 6, 2);
            System.arraycopy(slot3, 0, fileInfo, 8, 2);
            System.arraycopy(slot4, 0, fileInfo, 10, 2);
            // A size of 0x00012345 is stored as 00 01 23 45 at offsets 12 to 15.
            fileInfo[12] = (byte) ((size >> 24) & 255);
            fileInfo[13] = (byte) ((size >> 16) & 255);
            fileInfo[14] = (byte) ((size >> 8) & 255);
            fileInfo[15] = (byte) (size & 255);
            fileInfo[16] = status;
            byte[] encodedFileId = fileId.toBytes();
            // The length byte is 17 record bytes plus the code and result bytes plus the id
            // length; only its low 8 bits are sent.
            response.write((byte) (fileInfo.length + 2 + encodedFileId.length));
            response.write(commandCode);
            response.write(result);
            response.write(fileInfo);
            response.write(encodedFileId);
            return response.toByteArray();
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
