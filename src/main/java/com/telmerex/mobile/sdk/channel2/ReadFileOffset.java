/*
 * Serves a plain block read (command type 3), using a two-byte offset, from the file named by the
 * connection's pending operation. It checks the authenticated state and the command's MAC, then
 * loads the file from cache and checks access. It reads exactly the requested bytes and returns
 * them unencrypted, followed by a MAC over the reply. Unlike ReadFileLarge it neither pads nor
 * encrypts, and it has its own error codes: 0x82 for a completed connection, 0x80 for a bad MAC
 * and 0x81 for a missing or inaccessible file.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.io.ByteArrayOutputStream;

public class ReadFileOffset extends CommandValidator {

    public byte[] execute(byte[] data, FileObjectManager fileObjectManager, RfStateManager rfStateManager, CommandListener listener, ConnectionContext connectionContext) throws ApduException {
        int sequenceNumber = Byte.toUnsignedInt(data[0]);
        byte commandType = 2 + 1;
        ByteArrayOutputStream response = new ByteArrayOutputStream(201);
        int expectedLength = 12;
        {
            try {
                checkSequence(expectedLength, sequenceNumber, data.length);

                final ReaderState readerState = connectionContext.getState();

                // Only read-capable authenticated states are accepted; a write-only key cannot
                // read.
                if (!(readerState == ReaderState.eLC_State_file_ro_authenticated
                        || readerState == ReaderState.eLC_State_file_rw_authenticated)) {
                    if (connectionContext.isCompleted()) {
                        throw new ApduException((byte) 0x82);
                    } else {
                        throw new ApduException((byte) 0x04);
                    }
                }

                if (!verifyMac(connectionContext.getService(), data)) {
                    throw new ApduException((byte) 0x80);
                }

                connectionContext.touch();

                ShtFilename stableFileID = connectionContext.peekOperation();

                if (stableFileID == null) {
                    throw new ApduException((byte) 0x81);
                }

                StoredFile currentFileModel;
                try {
                    currentFileModel = fileObjectManager.loadFileCached(stableFileID, false);
                } catch (FileAccessException x) {
                    throw new ApduException((byte) 0x81);
                }
                if (!isAccessValid(currentFileModel, rfStateManager)) {
                    throw new ApduException((byte) 0x81);
                }
                // The offset is big-endian from bytes 2 and 3: 0x01, 0x2C give 300, so offsets
                // stop at 65535.
                int fileOffset = ((Byte.toUnsignedInt(data[2])) << 8) | (Byte.toUnsignedInt(data[3]));
                // Byte 4 gives the block size (0 to 255). checkFileRange receives it with the
                // offset and the file's physical data size before any read.
                int blockSize = Byte.toUnsignedInt(data[4]);

                checkFileRange(blockSize, fileOffset, currentFileModel.getPhysicalDataSize());

                byte[] fileData = fileObjectManager.readBlock(currentFileModel, fileOffset, blockSize);

                // A read that returns fewer bytes than requested fails with the generic 0x01, not
                // one of the file codes.
                if (fileData.length != blockSize) {
                    throw new ApduException((byte) 0x01);
                } else {
                    int iso1ReadLength = fileData.length;
                    // The listener is told only after a full read, before the reply is built.
                    if (listener != null) {
                        listener.notifyTransferStart(currentFileModel.getFileId(),
                                currentFileModel.getLinkedFileId(),
                                currentFileModel.isIdMatching(),
                                connectionContext.getDeviceType(),
                                connectionContext.getUuid(),
                                fileOffset,
                                blockSize);
                    }

                    byte statusCode = 0;
                    // The length byte adds 11 to the data length, so 16 data bytes give 27; the
                    // fourth byte repeats the data length.
                    response.write((byte) (fileData.length + 11));
                    response.write(commandType);
                    response.write(statusCode);
                    response.write((byte) iso1ReadLength);
                    response.write(fileData);

                    // The MAC covers the header and the plain data and is appended last.
                    byte bresponseData[] = computeResponseMac(connectionContext.getService(), response);

                    response.write(bresponseData);

                    return response.toByteArray();
                }
            } catch (Exception x) {
                byte exceptionCode = 0x1;
                if (x instanceof ApduException) {
                    exceptionCode = ((ApduException) x).getCode();
                }
                // The error frame has four bytes: length 3, command type, code and a zero read
                // length.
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
