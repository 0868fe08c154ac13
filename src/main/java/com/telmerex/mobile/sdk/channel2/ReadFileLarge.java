/*
 * Serves an encrypted block read (command type 7), using a four-byte offset, from the file named
 * by the connection's pending operation. It requires a read-capable authenticated state, checks
 * the command's MAC and loads the file through the cached file manager. It reads exactly the
 * requested number of bytes, zero-pads them to a multiple of 16, encrypts them with the
 * connection's service and appends a MAC over the reply. A listener, when given, is told about the
 * transfer before the reply is built. Errors become a four-byte error frame carried in the thrown
 * ApduException.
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
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ReadFileLarge extends CommandValidator {

    public byte[] execute(byte[] data, FileObjectManager fileObjectManager, RfStateManager rfStateManager, CommandListener listener, ConnectionContext connectionContext) throws ApduException {
        int sequenceNumber = Byte.toUnsignedInt(data[0]);
        byte commandType = 7;
        ByteArrayOutputStream response = new ByteArrayOutputStream(200 + 1);
        int expectedLength = 14;

        {
            try {
                checkSequence(expectedLength, sequenceNumber, data.length);

                final ReaderState readerState = connectionContext.getState();

                // Write-only authentication is not enough to read. A completed connection reports
                // 0x80; any other wrong state reports 0x04.
                if (!(readerState == ReaderState.eLC_State_file_ro_authenticated
                        || readerState == ReaderState.eLC_State_file_rw_authenticated)) {
                    if (connectionContext.isCompleted()) {
                        throw new ApduException((byte) 0x80);
                    } else {
                        throw new ApduException((byte) 0x04);
                    }
                }

                // The MAC is checked before any file access, and a mismatch gives code 0x01.
                if (!verifyMac(connectionContext.getService(), data)) {
                    throw new ApduException((byte) 0x01);
                }

                connectionContext.touch();
                ShtFilename stableFileID = connectionContext.peekOperation();
                if (stableFileID == null) {
                    throw new ApduException((byte) 0x01);
                }

                StoredFile currentFileModel;
                try {
                    // A FileAccessException from the cached load is mapped to code 0x01.
                    currentFileModel = fileObjectManager.loadFileCached(stableFileID, false);
                } catch (FileAccessException x) {
                    throw new ApduException((byte) 0x01);
                }
                if (!isAccessValid(currentFileModel, rfStateManager)) {
                    throw new ApduException((byte) 0x01);
                }
                // Bytes 2 to 5 form the offset, and byte 6 gives the block size (0 to 255).
                int fileOffset = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 2, 6));
                int blockSize = Byte.toUnsignedInt(data[6]);

                checkFileRange(blockSize, fileOffset, currentFileModel.getPhysicalDataSize());

                byte[] fileData = fileObjectManager.readBlock(currentFileModel, fileOffset, blockSize);

                // A short read fails with 0x01 instead of returning fewer bytes.
                if (fileData.length != blockSize) {
                    throw new ApduException((byte) 0x01);
                } else {
                    int iso1ReadLength = fileData.length;

                    ByteArrayOutputStream bout = new ByteArrayOutputStream(blockSize);

                    bout.write(fileData);

                    // Example: a 20-byte block has remainder 4, so the length becomes 32 and 12
                    // zero bytes are appended; a 32-byte or 0-byte block needs no padding.
                    if ((iso1ReadLength % 16) != 0) {
                        iso1ReadLength = iso1ReadLength + (16 - (iso1ReadLength % 16));
                        for (int i = 0; i < (iso1ReadLength - fileData.length); i++) {
                            bout.write((byte) 0);
                        }
                    }

                    // A zero-length block is never passed to encrypt and gives an empty payload.
                    if (bout.size() > 0) {
                        byte[] toBeEncrypted = bout.toByteArray();
                        fileData = connectionContext.getService().encrypt(toBeEncrypted);
                    } else {
                        fileData = new byte[0];
                    }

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
                    // The length byte is the encrypted length plus 11, so 32 encrypted bytes give
                    // 43. The fourth byte carries the padded length, not the requested block size.
                    response.write((byte) (fileData.length + 11));
                    response.write(commandType);
                    response.write(statusCode);
                    response.write((byte) iso1ReadLength);
                    response.write(fileData);
                    // The MAC covers the bytes written so far (header and ciphertext) and is
                    // appended after them.
                    byte bresponseData[] = computeResponseMac(connectionContext.getService(), response);

                    response.write(bresponseData);

                    return response.toByteArray();
                }
            } catch (Exception x) {
                byte exceptionCode = 0x1;
                if (x instanceof ApduException) {
                    exceptionCode = ((ApduException) x).getCode();
                }
                // The error frame is length 3, command type, code, and a zero read length.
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
