/*
 * Exchanges plugin messages over a channel, plain when unauthenticated and encrypted with a MAC
 * when the channel is in any authenticated state. The incoming payload's length is in byte 2 and
 * its bytes start at 3. It is decrypted and MAC-checked in the encrypted mode, then handed to the
 * listener as a message, or as a status change when it is empty. The channel then yields its next
 * outgoing message of the same mode. In the encrypted mode that message is zero-padded to 16
 * bytes, encrypted and followed by a MAC. Every reply and error carries status 5.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;
import com.telmerex.mobile.sdk.operation.Channel;

import java.io.ByteArrayOutputStream;

public class ReadFileCommand extends ChannelChecks {

    public static byte[] readFileData(Channel channel, PluginEventListener listener, byte[] data) throws ApduException {
        byte status1 = (byte) 0;
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(219);
        byte status = (byte) 5;
        byte[] msg = null;
        MessageMode kind;
        ReaderState transactionState = null;

        try {
            transactionState = channel.getState();
            int minimumLength;
            int maximumLength;
            // The mode also fixes the frame length bounds passed to checkSequence, which are wider
            // in the encrypted mode to allow for padding and a MAC.
            if (transactionState == ReaderState.eLC_State_file_rw_authenticated || 
                transactionState == ReaderState.eLC_State_file_ro_authenticated || 
                transactionState == ReaderState.eLC_State_file_wo_authenticated) {
                minimumLength = 10;
                maximumLength = 218;
                kind = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
            } else {
                minimumLength = 2;
                maximumLength = 202;
                kind = MessageMode.PLAIN;
            }
            // A crypto session is required even in plain mode, where it is otherwise unused.
            if (channel.getCryptoSession() == null) {
                throw new ApduException((byte) 1);
            }
            checkSequence(minimumLength, maximumLength, cmd, data.length);
            int expectedLength = data[2] & 255;
            // A declared payload above 200 bytes is rejected with error code 3.
            if (expectedLength > 200) {
                throw new ApduException((byte) 3);
            }
            byte[] pluginData = new byte[expectedLength];
            if (kind == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                // payload is followed by an 8 byte MAC
                checkPaddedLength(expectedLength, (data.length - 3) - 8);
                // The ciphertext is the frame minus the 3 header bytes and the 8 MAC bytes, so a
                // 43-byte frame carries 32 bytes.
                byte[] payloadbuffer = new byte[((data.length - 3) - 8)];
                System.arraycopy(data, 3, payloadbuffer, 0, payloadbuffer.length);
                if (payloadbuffer.length != 0) {
                    // Only the first expectedLength bytes of the decrypted block are kept,
                    // dropping padding. For example, 20 bytes are declared inside 32 bytes of
                    // ciphertext.
                    System.arraycopy(channel.getCryptoSession().decryptChained(payloadbuffer), 0, pluginData, 0, pluginData.length);
                }
                // The MAC is checked over the whole frame after decryption, and a mismatch gives
                // error code 0x80.
                if (!verifyMac(channel.getCryptoSession(), data)) {
                    throw new ApduException((byte) Byte.MIN_VALUE);
                }
            } else {
                // In plain mode the declared length must equal the number of bytes actually
                // present after the header.
                checkEquals(expectedLength, data.length - 3);
                System.arraycopy(data, 3, pluginData, 0, pluginData.length);
            }
            // An empty payload is reported as a status change instead of a message.
            if (pluginData.length > 0) {
                if (listener != null) {
                    listener.onMessageReceived(pluginData, kind, channel.getTransport(), channel.getUuid());
                }
            } else if (listener != null) {
                listener.onFileStatusChanged(kind, channel.getTransport(), channel.getUuid());
            }
            byte[] message = channel.pollMessage(kind);
            // The unpadded length is kept here because it goes into the reply's third byte.
            short outLength = (short) message.length;
            byte[] outData;
            if (kind == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream(outLength);
                encryptedBuffer.write(message);
                // pad to the 16 byte cipher block size
                if (outLength % 16 != 0) {
                    // For example, 20 bytes pad to 32, and a multiple of 16 is left as is.
                    int length = outLength + (16 - (outLength % 16));
                    for (int i = 0; ((long) i) < ((long) length) - ((long) outLength); i++) {
                        encryptedBuffer.write(0);
                    }
                }
                // An empty message is sent as zero bytes without being encrypted.
                if (encryptedBuffer.size() > 0) {
                    message = encryptedBuffer.toByteArray();
                    message = channel.getCryptoSession().encryptChained(message);
                    outData = message;
                } else {
                    outData = message;
                }
            } else {
                outData = message;
            }
            if (kind == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                // The length byte counts the 3 header bytes and the data, plus 8 MAC bytes in the
                // encrypted mode.
                responseBuffer.write(3 + outData.length + 8);
            } else {
                responseBuffer.write(3 + outData.length);
            }
            responseBuffer.write(status);
            responseBuffer.write(status1);
            // This byte is the unpadded length, so a 20-byte message is labelled 20 even though 32
            // encrypted bytes follow.
            responseBuffer.write(outLength);
            responseBuffer.write(outData);
            if (kind == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                // The MAC covers every byte written so far and is therefore appended last.
                responseBuffer.write(macStream(channel.getCryptoSession(), responseBuffer));
            }
            msg = responseBuffer.toByteArray();
            return msg;
        } catch (Exception e) {
            byte errorcode2 = (byte) 1;
            if (e instanceof ApduException) {
                errorcode2 = ((ApduException) e).getCode();
            }
            responseBuffer.write(3);
            responseBuffer.write(status);
            responseBuffer.write(errorcode2);
            responseBuffer.write(0);
            throw new ApduException((byte) 5, errorcode2, responseBuffer.toByteArray());
        }
    }
}
