/*
 * Handles the challenge command (reply code 0xF0) of the mutual authentication handshake. Once a
 * file is selected, it picks one of the file's three keys by index and asks the connection's
 * service for a challenge built from that key. It then moves the connection into the challenged
 * state. The chosen key type is stored in the connection context with setLastResult, so the
 * MutualAuth command that follows can tell which authenticated state to grant. Every failure
 * becomes a three-byte error frame carried inside the thrown ApduException.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.KeyType;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.io.ByteArrayOutputStream;

public class AuthChallenge extends CommandValidator {

    public byte[] execute(byte[] data, FileObjectManager fileObjectManager, RfStateManager rfStateManager, ConnectionContext connectionContext) throws ApduException {
        // Byte 0 holds the sequence number and is read before the try block, so an empty array
        // throws ArrayIndexOutOfBoundsException to the caller instead of producing an error frame.
        int sequenceNumber = Byte.toUnsignedInt(data[0]);
        ByteArrayOutputStream response = new ByteArrayOutputStream(3);
        int expectedLength = 2;
        {
            try {
                checkSequence(expectedLength, sequenceNumber, data.length);

                final ReaderState readerState = connectionContext.getState();
                // A selected file is accepted whether or not a key was already authenticated, so
                // an authenticated connection may start a new challenge; any other state fails
                // with 0x04.
                if (!(readerState == ReaderState.eLC_State_file_selected
                        || readerState == ReaderState.eLC_State_file_rw_authenticated
                        || readerState == ReaderState.eLC_State_file_wo_authenticated
                        || readerState == ReaderState.eLC_State_file_ro_authenticated)) {
                    throw new ApduException((byte) 0x04);
                }
                // Casting back to byte makes index bytes 0x80 to 0xFF negative, so they pass the
                // check below and reach the final else, which also throws 0x03. Index 0 maps to
                // RO, 1 to RW and 2 to WO.
                byte keyIndex = (byte) Byte.toUnsignedInt(data[2]);

                if (keyIndex > 2) {
                    throw new ApduException((byte) 0x03);
                } else {
                    KeyType keyType;
                    if (keyIndex == 0) {
                        keyType = KeyType.eLC_KeyType_RO;
                    } else if (keyIndex == 1) {
                        keyType = KeyType.eLC_KeyType_RW;
                    } else if (keyIndex == 2) {
                        keyType = KeyType.eLC_KeyType_WO;
                    } else {
                        throw new ApduException((byte) 0x03);  // should never happen
                    }

                    // The key type is stored before the file is loaded, so it is already set if a
                    // later step throws.
                    connectionContext.setLastResult(keyType);

                    // The value 1.5 is passed to awaitAccess unchanged; a false result fails with
                    // 0x80.
                    if (!rfStateManager.awaitAccess(connectionContext, 1.5)) {
                        throw new ApduException((byte) 0x80);
                    }
                    // The file to authenticate against is the connection's pending operation; null
                    // means no file and gives code 0x01.
                    ShtFilename fileName = connectionContext.peekOperation();
                    if (fileName == null) {
                        throw new ApduException((byte) 0x01);
                    }
                    StoredFile fileObject = fileObjectManager.loadFileCached(fileName, false);
                    byte[] key;
                    switch (keyType) {
                        case eLC_KeyType_RW:
                            key = fileObject.getKeyRW();
                            break;
                        case eLC_KeyType_RO:
                            key = fileObject.getKeyRO();
                            break;
                        case eLC_KeyType_WO:
                            key = fileObject.getKeyWO();
                            break;
                        default:
                            throw new ApduException((byte) 0x03);
                    }
                    connectionContext.touch();

                    if (connectionContext.getService() == null) {
                        throw new ApduException((byte) 0x01);
                    }
                    byte[] challenge = connectionContext.getService().createChallenge(key);
                    // MutualAuth runs only in this state, so the handshake's second step must
                    // follow this command.
                    connectionContext.setState(ReaderState.eLC_State_challenged);

                    byte statusCode = 0;
                    // The length byte counts the command and status bytes plus the challenge: a
                    // 16-byte challenge gives 18, and the whole frame is 19 bytes. write(int)
                    // keeps only the low eight bits.
                    response.write((challenge.length + 2));
                    response.write((byte) 0xF0);
                    response.write(statusCode);
                    response.write(challenge);
                    return response.toByteArray();
                }
            } catch (Exception x) {
                // Any exception other than ApduException, such as an index past the end of data,
                // reports code 0x01. The error frame is length 2, command 0xF0, then the code.
                byte exceptionCode = 0x1;
                if (x instanceof ApduException) {
                    exceptionCode = ((ApduException) x).getCode();
                }
                response.write((byte) 0x02);
                response.write((byte) 0xF0);
                response.write(exceptionCode);
                throw new ApduException((byte) 0xF0,
                        exceptionCode,
                        response.toByteArray());
            }
        }
    }
}
