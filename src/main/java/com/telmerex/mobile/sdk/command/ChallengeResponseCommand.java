/*
 * Handles the response half of a challenge/response handshake on a channel. A frame is accepted
 * only while the channel is in the challenged state, and its 32-byte ciphertext goes to the
 * channel's crypto session for verification. On success the channel moves into the read-only,
 * read-write or write-only authenticated state, chosen by the key type that KeyChallengeCommand
 * recorded on the channel when it issued the challenge. The reply is a length byte counting the
 * status byte, the error code and the plaintext, followed by those bytes. Any failure becomes a
 * two-byte error reply carried inside a thrown ApduException.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;
import com.telmerex.mobile.sdk.operation.Channel;

import java.io.ByteArrayOutputStream;

public class ChallengeResponseCommand extends ChannelChecks {

    public static byte[] verifyChallengeResponse(Channel channel, byte[] data) throws ApduException {
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(16);
        byte status = (byte) -15;
        byte errorcode = (byte) 0;

        try {
            checkFrame(33, cmd, data.length);
            // Only a channel left in the challenged state by buildKeyChallenge may answer. Any
            // other state is rejected with error code 4.
            if (channel.getState() != ReaderState.eLC_State_challenged) {
                throw new ApduException((byte) 4);
            }
            byte[] cypherText = new byte[32];
            // The ciphertext is taken from bytes 2 to 33, and byte 1 is skipped. A frame too short
            // for this copy throws, and the catch reports that as error code 1.
            System.arraycopy(data, 2, cypherText, 0, cypherText.length);
            if (channel.getCryptoSession() == null) {
                throw new ApduException((byte) 1);
            } else {
                byte[] plainText = channel.getCryptoSession().verifyResponse(cypherText);
                // The length byte counts the status and error-code bytes as well as the payload,
                // so a 16-byte plaintext gives 18.
                responseBuffer.write(plainText.length + 2);
                responseBuffer.write(status);
                responseBuffer.write(errorcode);
                responseBuffer.write(plainText);
                // the key type chosen by the preceding challenge decides the granted access
                switch (channel.getLastCommand()) {
                    case eLC_KeyType_RO:
                        channel.setState(ReaderState.eLC_State_file_ro_authenticated);
                        break;
                    case eLC_KeyType_RW:
                        channel.setState(ReaderState.eLC_State_file_rw_authenticated);
                        break;
                    case eLC_KeyType_WO:
                        channel.setState(ReaderState.eLC_State_file_wo_authenticated);
                        break;
                    // An unknown key type is rejected even though verification succeeded, so the
                    // channel stays in the challenged state.
                    case eLC_KeyType_Unknown:
                        throw new ApduException((byte) 1);
                    // Any other recorded value leaves the state unchanged but still returns the
                    // success reply.
                    default:
                        break;
                }
                return responseBuffer.toByteArray();
            }
        } catch (Exception e) {
            byte errorcode2 = (byte) 1;
            if (e instanceof ApduException) {
                errorcode2 = ((ApduException) e).getCode();
            }
            // Discards any partly written success reply, such as the one already built when the
            // key type turns out to be unknown.
            responseBuffer.reset();
            responseBuffer.write(2);
            responseBuffer.write(status);
            responseBuffer.write(errorcode2);
            throw new ApduException(status, errorcode2, responseBuffer.toByteArray());
        }
    }
}
