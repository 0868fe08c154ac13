/*
 * Second step of the handshake (reply code 0xF1), accepted only in the challenged state that
 * AuthChallenge sets. It takes a 32-byte hash from the reader, has the connection's service verify
 * it and returns the service's result. It then grants the authenticated state that matches the key
 * type AuthChallenge saved with setLastResult.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.KeyType;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;

import java.io.ByteArrayOutputStream;

public class MutualAuth extends CommandValidator {

    public byte[] execute(byte[] data, ConnectionContext connectionContext) throws ApduException {
        int sequenceNumber = Byte.toUnsignedInt(data[0]);
        ByteArrayOutputStream response = new ByteArrayOutputStream(16);
        // This is 32 hash bytes plus one. The hash is copied from index 2, so data must hold at
        // least 34 bytes or the copy throws and code 0x01 is reported.
        int expectedLength = 32 + 1;

        try {
            checkSequence(expectedLength, sequenceNumber, data.length);

            final ReaderState readerState = connectionContext.getState();

            if (readerState != ReaderState.eLC_State_challenged) {
                throw new ApduException((byte) 0x04);
            }

            byte[] hash = new byte[32];
            System.arraycopy(data, 2, hash, 0, 32);

            connectionContext.touch();

            if (connectionContext.getService() == null) {
                throw new ApduException((byte) 0x01);
            }
            byte result[] = connectionContext.getService().verifyResponse(hash);

            byte statusCode = 0;
            // The success frame is built before the state switch. If the key type then proves
            // unknown, the catch block resets the buffer so only the error frame goes out.
            response.write((result.length + 2));
            response.write((byte) 0xF1);
            response.write(statusCode);
            response.write(result);

            // A null key type makes the switch throw NullPointerException, reported as 0x01; the
            // default case leaves the state at challenged.
            final KeyType keyType = connectionContext.getLastResult();
            switch (keyType) {
                case eLC_KeyType_RO:
                    connectionContext.setState(ReaderState.eLC_State_file_ro_authenticated);
                    break;
                case eLC_KeyType_RW:
                    connectionContext.setState(ReaderState.eLC_State_file_rw_authenticated);
                    break;
                case eLC_KeyType_WO:
                    connectionContext.setState(ReaderState.eLC_State_file_wo_authenticated);
                    break;
                case eLC_KeyType_Unknown:
                    throw new ApduException((byte) 0x01);
                default:
                    break;
            }
            return response.toByteArray();

        } catch (Exception x) {
            byte exceptionCode = 0x1;
            if (x instanceof ApduException) {
                exceptionCode = ((ApduException) x).getCode();
            }
            // The reset discards any success bytes already written, so the error frame always has
            // exactly three bytes.
            response.reset();
            response.write((byte) 0x02);
            response.write((byte) 0xF1);
            response.write(exceptionCode);
            throw new ApduException((byte) 0xF1,
                    exceptionCode,
                    response.toByteArray());
        }
    }
}
