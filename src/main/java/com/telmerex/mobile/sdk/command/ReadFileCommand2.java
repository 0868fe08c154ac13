/*
 * Selects the file named by the 16-byte id at request offset 2 and returns its attributes as one
 * TLV. Unlike the challenge command, it marks the channel file-selected for any resolved file,
 * whatever its type. Small files get a 15-byte record under tag 1 with a two-byte size; other
 * files get a 17-byte record under tag 2 with a four-byte size. Both records start with the
 * key-derivation info, then hold two-byte prefixes of the four key hashes, and end with the file
 * type.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.storage.ReaderConfig;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.TlvStream;
import java.io.ByteArrayOutputStream;

public class ReadFileCommand2 extends ChannelChecks {
    public static byte[] buildReadFileResponse(Channel channel, Session session, ReaderConfig readerConfig, byte[] request) throws ApduException {
        byte result = 0;
        int frameLength = request[0] & 255;
        byte commandCode = 6;
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        byte[] fileIdBytes = new byte[16];
        try {
            checkFrame(17, frameLength, request.length);
            System.arraycopy(request, 2, fileIdBytes, 0, 16);
            CardFile cardFile = selectCard(channel, new FileId(fileIdBytes), session, readerConfig);
            FileId fileId = cardFile.getFileId();
            channel.setState(CommandProcessor.ReaderState.eLC_State_file_selected);
            channel.setFile(fileId);
            byte status = cardFile.getFileType();
            boolean isValid = cardFile.isSmallFile();
            long size = cardFile.getSize();
            byte[] data = cardFile.getKeyDeriveInfo();
            byte[] shortInfo = new byte[15];
            byte[] fileInfo = new byte[17];
            byte[] slot1 = cardFile.getKeyK2ROHash();
            byte[] slot2 = cardFile.getKeyK2RWHash();
            byte[] slot3 = cardFile.getKeyK2WOHash();
            byte[] slot4 = cardFile.getKeyK2EHash();
            if (isValid) {
                // The derivation info is copied first, so any of its bytes past offset 3 are
                // overwritten by the hash prefixes. Info longer than 15 bytes, or a hash shorter
                // than 2 bytes, raises an array exception that is reported as code 1.
                System.arraycopy(data, 0, shortInfo, 0, data.length);
                System.arraycopy(slot1, 0, shortInfo, 4, 2);
                System.arraycopy(slot2, 0, shortInfo, 6, 2);
                System.arraycopy(slot3, 0, shortInfo, 8, 2);
                System.arraycopy(slot4, 0, shortInfo, 10, 2);
                // The size is stored big-endian in two bytes: 0x0102 gives 0x01, 0x02, and any
                // higher bits are dropped.
                shortInfo[12] = (byte) (size >> 8);
                shortInfo[13] = (byte) (size & 255);
                shortInfo[14] = status;
                fileInfo = TlvStream.encodeTlv(1, shortInfo);
            } else {
                System.arraycopy(data, 0, fileInfo, 0, data.length);
                System.arraycopy(slot1, 0, fileInfo, 4, 2);
                System.arraycopy(slot2, 0, fileInfo, 6, 2);
                System.arraycopy(slot3, 0, fileInfo, 8, 2);
                System.arraycopy(slot4, 0, fileInfo, 10, 2);
                // The size is stored big-endian in four bytes: 0x00012345 becomes 00 01 23 45.
                fileInfo[12] = (byte) ((size >> 24) & 255);
                fileInfo[13] = (byte) ((size >> 16) & 255);
                fileInfo[14] = (byte) ((size >> 8) & 255);
                fileInfo[15] = (byte) (size & 255);
                fileInfo[16] = status;
                // fileInfo is replaced by its TLV encoding, so the length byte below counts the
                // encoded bytes, not the raw 17.
                fileInfo = TlvStream.encodeTlv(2, fileInfo);
            }
            // The length byte covers the code and result bytes plus the TLV.
            response.write((byte) (fileInfo.length + 2));
            response.write(6);
            response.write(result);
            response.write(fileInfo);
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
