/*
 * Starts the challenge/response handshake for the file selected on a channel. It is accepted only
 * when a file is selected or already authenticated, so a client can re-challenge to change its
 * access. The key id in byte 2 picks the file's read-only, read-write or write-only key. The
 * channel's crypto session creates a challenge from that key, and the channel records the key type
 * and enters the challenged state that ChallengeResponseCommand requires. The reply is a length
 * byte, status 0xF0, error code 0 and the challenge bytes.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.CommandProcessor.KeyType;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.storage.CardFile;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import java.io.ByteArrayOutputStream;

public class KeyChallengeCommand extends ChannelChecks {

    public static byte[] buildKeyChallenge(Channel channel, ReaderConfig readerConfig, byte[] data) throws ApduException {
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(3);
        byte status = (byte) -16;
        byte errorcode = (byte) 0;

        try {
            checkFrame(2, cmd, data.length);
            ReaderState state = channel.getState();
            // Re-challenging is allowed from any authenticated state, not only right after file
            // selection.
            if (state != ReaderState.eLC_State_file_selected && state != ReaderState.eLC_State_file_rw_authenticated && state != ReaderState.eLC_State_file_wo_authenticated && state != ReaderState.eLC_State_file_ro_authenticated) {
                throw new ApduException((byte) 4);
            }
            // Byte values of 0x80 and above become negative after the cast. They pass the
            // greater-than-2 test and are rejected by the final else with error code 3.
            byte keyId = (byte) (data[2] & 255);
            KeyType keytype;
            byte[] keydata;
            if (keyId > (byte) 2) {
                throw new ApduException((byte) 3);
            } else {
                FileId lc4File = channel.getFile();
                if (lc4File == null) {
                    throw new ApduException((byte) 1);
                }
                // Any exception thrown by the lookup or by the key getters below is reported
                // through the catch as error code 1.
                CardFile lc4Info = readerConfig.findFile(lc4File, false);
                if (keyId == (byte) 0) {
                    keytype = KeyType.eLC_KeyType_RO;
                    keydata = lc4Info.getReadOnlyKey();
                } else if (keyId == (byte) 1) {
                    keytype = KeyType.eLC_KeyType_RW;
                    keydata = lc4Info.getReadWriteKey();
                } else if (keyId == (byte) 2) {
                    keytype = KeyType.eLC_KeyType_WO;
                    keydata = lc4Info.getWriteOnlyKey();
                } else {
                    throw new ApduException((byte) 3);
                }
                if (channel.getCryptoSession() == null) {
                    throw new ApduException((byte) 1);
                } else {
                    // The key type is recorded before the challenge is created, so if creation
                    // throws, the type is already set but the state is not yet challenged.
                    channel.setLastCommand(keytype);
                    byte[] result = channel.getCryptoSession().createChallenge(keydata);
                    // The channel enters the challenged state only after a challenge exists, and
                    // the response step checks for this state.
                    channel.setState(ReaderState.eLC_State_challenged);
                    // The length byte counts the status and error-code bytes plus the challenge,
                    // so a 16-byte challenge gives 18.
                    responseBuffer.write(result.length + 2);
                    responseBuffer.write(status);
                    responseBuffer.write(errorcode);
                    responseBuffer.write(result);
                    return responseBuffer.toByteArray();
                }
            }
        } catch (Exception e) {
            byte errorcode2 = (byte) 1;
            if (e instanceof ApduException) {
                errorcode2 = ((ApduException) e).getCode();
            }
            responseBuffer.write(2);
            responseBuffer.write(status);
            responseBuffer.write(errorcode2);
            throw new ApduException(status, errorcode2, responseBuffer.toByteArray());
        }
    }
}
