/*
 * Answers a file-selection request with the file's key-derivation info and its 16-bit size,
 * encoded as two TLVs. The 16-byte file id at request offset 2 is resolved through selectCard.
 * Only files of type 0 or 1 that are small files produce a reply; for those, the channel keeps the
 * file and the file-selected state for later commands. Any failure is rethrown as an ApduException
 * that carries a three-byte error frame.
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

public class ChallengeResponseCommand2 extends ChannelChecks {
    public static byte[] buildChallengeResponse(Channel channel, Session session, ReaderConfig readerConfig, byte[] request) throws ApduException {
        byte result = 0;
        int frameLength = request[0] & 255;
        byte commandCode = 2;
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        byte[] fileIdBytes = new byte[16];
        try {
            checkFrame(17, frameLength, request.length);
            System.arraycopy(request, 2, fileIdBytes, 0, 16);
            CardFile cardFile = selectCard(channel, new FileId(fileIdBytes), session, readerConfig);
            FileId fileId = cardFile.getFileId();
            byte status = cardFile.getFileType();
            if (status == 0 || status == 1) {
                // State and file are set before the small-file test, so a type 0 or 1 file that is
                // not small stays selected on the channel even though the request fails with code
                // 1.
                channel.setState(CommandProcessor.ReaderState.eLC_State_file_selected);
                channel.setFile(fileId);
                if (cardFile.isSmallFile()) {
                    // Masking keeps only the low 16 bits, so a size of 0x12345 is reported as
                    // 0x2345.
                    int size = (int) (cardFile.getSize() & 65535);
                    byte[] encodedData = TlvStream.encodeTlv(0, cardFile.getKeyDeriveInfo());
                    byte[] encodedSize = TlvStream.encodeShortTlv(1, size);
                    // The length byte counts everything after itself; commandCode is 2 here, which
                    // equals the count of the code byte and the result byte.
                    response.write((byte) (encodedData.length + commandCode + encodedSize.length));
                    response.write(commandCode);
                    response.write(result);
                    response.write(encodedData);
                    response.write(encodedSize);
                    return response.toByteArray();
                }
                throw new ApduException((byte) 1);
            }
            throw new ApduException((byte) 1);
        } catch (Exception e) {
            // Exceptions other than ApduException report code 1; the error frame is a length of 2,
            // the command code and the error code.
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
