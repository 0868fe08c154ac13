/*
 * Takes a status frame from the reader and answers with the session's last response and session
 * key. The bytes after the two-byte header are parsed as TLVs, and tag 0 must hold exactly four
 * bytes: a status byte, an error code and two further bytes. The status byte's upper nibble
 * becomes the channel's retry count, and its lower nibble is stored with the other three bytes on
 * the channel before the listener hears the new interface status. The reply carries status 1,
 * error code 0, a tag-0 TLV built from the session's last response and a tag-1 TLV holding the
 * session key.
 */
package com.telmerex.mobile.sdk.command;

import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.reader.CommandProcessor.ReaderState;
import com.telmerex.mobile.sdk.apdu.Tlv;
import com.telmerex.mobile.sdk.reader.TlvStream;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;

import java.io.ByteArrayOutputStream;

public class FileKeysCommand extends ChannelChecks {

    public static byte[] writeFileKeys(Channel channel, Session session, PluginEventListener listener, byte[] data) throws ApduException {
        TlvStream encoder = new TlvStream();
        Tlv statusTlv = null;
        byte status = (byte) 0;
        byte errorcode = (byte) 0;
        int cmd = data[0] & 255;
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(16);
        byte status1 = (byte) 1;
        byte errorcode1 = (byte) 0;

        try {
            checkSequence(7, 7, cmd, data.length);
            // The state is reset to ready before any parsing, so even a frame rejected below
            // leaves the channel ready.
            channel.setState(ReaderState.eLC_State_ready);
            // Bytes 0 and 1 are header. A frame shorter than two bytes gives a negative array
            // size, which the catch reports as error code 1.
            byte[] buffer = new byte[(data.length - 2)];
            System.arraycopy(data, 2, buffer, 0, data.length - 2);
            encoder.load(buffer);
            statusTlv = encoder.findTlv(0);
            // A missing status TLV and one of the wrong size are both reported as error code 3.
            if (statusTlv == null) {
                throw new ApduException((byte) 3);
            }
            if (statusTlv.getLength() != 4) {
                throw new ApduException((byte) 3);
            }
            status = statusTlv.getValue()[0];
            errorcode = statusTlv.getValue()[1];
            byte hifn1 = statusTlv.getValue()[2];
            byte hifn2 = statusTlv.getValue()[3];
            // upper nibble of the first status byte carries the retry count
            int tries = (status & 240) >> 4;
            // For example, a status byte of 0x35 stores status 5 and a retry count of 3.
            channel.setStatusBytes((byte) (status & 15), errorcode, hifn1, hifn2);
            channel.setRetries(tries);
            if (listener != null) {
                listener.onInterfaceStatus(channel.getIdentifier(), channel.getAddressingMode(), channel.getRetries(), channel.getTransport());
            }
            buffer = session.getLastResponse();
            if (buffer == null) {
                throw new ApduException((byte) 1);
            } else {
                // This keeps the low nibble of the first byte and forces the high nibble to 2, so
                // 0x45 becomes 0x25. The write goes into the array returned by getLastResponse.
                buffer[0] = (byte) ((buffer[0] & 15) | 32);
                byte[] statusTlvOut = TlvStream.encodeTlv(0, buffer);
                byte[] messageTlvOut = TlvStream.encodeTlv(1, session.getSessionKey());
                // The length byte counts the status byte, the error code and both encoded TLVs.
                responseBuffer.write((statusTlvOut.length + 2) + messageTlvOut.length);
                responseBuffer.write(status1);
                responseBuffer.write(errorcode1);
                responseBuffer.write(statusTlvOut);
                responseBuffer.write(messageTlvOut);
                return responseBuffer.toByteArray();
            }
        } catch (Exception e) {
            byte errorcode2 = (byte) 1;
            if (e instanceof ApduException) {
                errorcode2 = ((ApduException) e).getCode();
            }
            // The error reply has length 2, status 1 and the error code, where any
            // non-ApduException maps to code 1.
            responseBuffer.write(2);
            responseBuffer.write(status1);
            responseBuffer.write(errorcode2);
            throw new ApduException(status1, errorcode2, responseBuffer.toByteArray());
        }
    }
}
