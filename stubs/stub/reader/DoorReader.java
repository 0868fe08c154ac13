package stub.reader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for a door reader's protocol side (the device is not part of the project): the frames a
 * reader sends to the phone over a ReaderLink (NfcReader or BleReader) and the checks it makes on
 * the answers. A frame is [length of the rest][command][...]; an answer is
 * [length][command][status][...], status 00 meaning success.
 */
public class DoorReader {
    private final ReaderLink link;
    private byte[] readerState;
    private byte[] phoneVersion;

    public DoorReader(ReaderLink link) {
        this.link = link;
    }

    /** A refused command: the phone answered with this status (or with no usable answer). */
    public static class RefusedException extends RuntimeException {
        public final int status;

        RefusedException(int command, int status, byte[] answer) {
            super(String.format("command %02X refused with %02X: %s", command, status, Arrays.toString(answer)));
            this.status = status;
        }
    }

    /** Sends a frame as it is and returns the answer unchecked. */
    public byte[] send(byte[] frame) {
        return link.transceive(frame);
    }

    /**
     * 01 session setup with one TLV (tag 00, 4 bytes: header with the sequence number in the high
     * nibble, version LSB, version MSB, options). The phone answers with its reader-state TLV (00)
     * and its version TLV (01).
     */
    public void sessionSetup(int header, int versionLsb, int versionMsb, int options) {
        byte[] answer = command(0x01, new byte[]{0x00, 0x04, (byte) header, (byte) versionLsb, (byte) versionMsb, (byte) options});
        int at = 3;
        while (at + 2 <= answer.length) {
            int tag = answer[at];
            int length = answer[at + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(answer, at + 2, at + 2 + length);
            if (tag == 0x00) {
                readerState = value;
            } else if (tag == 0x01) {
                phoneVersion = value;
            }
            at += 2 + length;
        }
        if (readerState == null || phoneVersion == null) {
            throw new RefusedException(0x01, -1, answer);
        }
    }

    public byte[] getReaderState() {
        return readerState;
    }

    public byte[] getPhoneVersion() {
        return phoneVersion;
    }

    /**
     * 05 LC message in plain mode: sends the reader's message (empty to only poll) and returns
     * the message the phone had queued for the reader (empty if none).
     */
    public byte[] exchangeLcMessage(byte[] message) {
        byte[] body = new byte[1 + message.length];
        body[0] = (byte) message.length;
        System.arraycopy(message, 0, body, 1, message.length);
        byte[] answer = command(0x05, body);
        int length = answer[3] & 0xFF;
        return Arrays.copyOfRange(answer, 4, 4 + length);
    }

    /** Sends [length][command][body] and checks that the answer is for it with status 00. */
    public byte[] command(int command, byte[] body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(body.length + 1);
        frame.write(command);
        frame.write(body, 0, body.length);
        byte[] answer = link.transceive(frame.toByteArray());
        if (answer == null || answer.length < 3 || (answer[0] & 0xFF) != answer.length - 1
                || answer[1] != (byte) command || answer[2] != 0) {
            throw new RefusedException(command, answer != null && answer.length >= 3 ? answer[2] & 0xFF : -1, answer);
        }
        return answer;
    }
}
