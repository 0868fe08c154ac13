package stub.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
    /** Secure channel after F0/F1: CMAC key, cipher key and the IV chained through every MAC and cipher. */
    private byte[] macKey;
    private byte[] cipherKey;
    private byte[] chain;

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

    /**
     * 05 LC message after authenticate: sends the reader's message (empty to only poll) encrypted
     * and MACed and returns the message the phone had queued for the reader in that mode.
     */
    public byte[] exchangeSecureLcMessage(byte[] message) {
        byte[] encrypted = new byte[0];
        if (message.length > 0) {
            encrypted = aes(Cipher.ENCRYPT_MODE, "CBC", cipherKey, chain, Arrays.copyOf(message, (message.length + 15) / 16 * 16));
            chain = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        }
        byte[] answer = exchange(0x05, withMac(concat(new byte[]{(byte) (encrypted.length + 10), 0x05, (byte) message.length}, encrypted)));
        byte[] response = Arrays.copyOfRange(answer, 4, answer.length - 8);
        if (response.length > 0) {
            byte[] next = Arrays.copyOfRange(response, response.length - 16, response.length);
            response = aes(Cipher.DECRYPT_MODE, "CBC", cipherKey, chain, response);
            chain = next;
        }
        checkMac(answer);
        return Arrays.copyOf(response, answer[3] & 0xFF);
    }

    /** Sends [length][command][body] and checks that the answer is for it with status 00. */
    public byte[] command(int command, byte[] body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(body.length + 1);
        frame.write(command);
        frame.write(body, 0, body.length);
        return exchange(command, frame.toByteArray());
    }

    private byte[] exchange(int command, byte[] frame) {
        byte[] answer = link.transceive(frame);
        if (answer == null || answer.length < 3 || (answer[0] & 0xFF) != answer.length - 1
                || answer[1] != (byte) command || answer[2] != 0) {
            throw new RefusedException(command, answer != null && answer.length >= 3 ? answer[2] & 0xFF : -1, answer);
        }
        return answer;
    }

    /** 0B get card info: selects the file of this 16-byte name (project id, file id) and returns the answer. */
    public byte[] selectFile(byte[] fileName) {
        return command(0x0B, fileName);
    }

    /**
     * F0 challenge with the file key of this index (0 RO, 1 RW, 2 WO) and F1 mutual
     * authentication: the phone sends the challenge encrypted under the key, the reader answers
     * with its own random and the challenge (CBC, IV "IDCONNECT INIT V") and checks that the phone
     * returns its random encrypted. Both sides then derive the session keys from random xor
     * challenge.
     */
    public void authenticate(int keyIndex, byte[] fileKey) {
        byte[] initIv = "IDCONNECT INIT V".getBytes(StandardCharsets.US_ASCII);
        byte[] answer = command(0xF0, new byte[]{(byte) keyIndex});
        byte[] challenge = aes(Cipher.DECRYPT_MODE, "ECB", fileKey, null, Arrays.copyOfRange(answer, 3, 19));
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        byte[] proof = aes(Cipher.ENCRYPT_MODE, "CBC", fileKey, initIv, concat(random, challenge));
        answer = command(0xF1, proof);
        if (!Arrays.equals(aes(Cipher.ENCRYPT_MODE, "ECB", fileKey, null, random), Arrays.copyOfRange(answer, 3, 19))) {
            throw new RefusedException(0xF1, -1, answer);
        }
        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (random[i] ^ challenge[i]);
        }
        macKey = aes(Cipher.ENCRYPT_MODE, "ECB", sessionSeed, null, "INITVECTOR KEY4C".getBytes(StandardCharsets.US_ASCII));
        cipherKey = aes(Cipher.ENCRYPT_MODE, "ECB", sessionSeed, null, "INITVECTOR KEY4E".getBytes(StandardCharsets.US_ASCII));
        chain = initIv;
    }

    /** A reader's visit to a key: selects the file, authenticates with its read-only key and reads its first size bytes. */
    public byte[] readFile(byte[] fileName, byte[] keyRO, int size) {
        selectFile(fileName);
        authenticate(0, keyRO);
        return read(0, size);
    }

    /** 03 read with offset (after authenticate): returns the block, whose answer MAC is checked. */
    public byte[] read(int offset, int size) {
        byte[] answer = exchange(0x03, withMac(new byte[]{12, 0x03, (byte) (offset >> 8), (byte) offset, (byte) size}));
        checkMac(answer);
        return Arrays.copyOfRange(answer, 4, 4 + (answer[3] & 0xFF));
    }

    /**
     * 09 secure command of type 0 (after authenticate): sends data (a password) encrypted and
     * MACed, and returns the message the phone had queued for the reader (empty if none).
     */
    public byte[] secureCommand(byte[] data) {
        byte[] plain = new byte[(data.length + 2 + 15) / 16 * 16];
        plain[1] = (byte) data.length;
        System.arraycopy(data, 0, plain, 2, data.length);
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, "CBC", cipherKey, chain, plain);
        chain = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        byte[] answer = link.transceive(withMac(concat(new byte[]{(byte) (encrypted.length + 9), 0x09}, encrypted)));
        if (answer == null || answer.length < 27 || answer[1] != 0x09 || (answer[2] != 0 && answer[2] != (byte) 0x80)) {
            throw new RefusedException(0x09, answer != null && answer.length >= 3 ? answer[2] & 0xFF : -1, answer);
        }
        byte[] body = Arrays.copyOfRange(answer, 3, answer.length - 8);
        byte[] next = Arrays.copyOfRange(body, body.length - 16, body.length);
        byte[] response = aes(Cipher.DECRYPT_MODE, "CBC", cipherKey, chain, body);
        chain = next;
        checkMac(answer);
        return Arrays.copyOfRange(response, 2, 2 + (response[1] & 0xFF));
    }

    private byte[] withMac(byte[] frame) {
        return concat(frame, Arrays.copyOf(mac(frame), 8));
    }

    private void checkMac(byte[] answer) {
        byte[] covered = Arrays.copyOf(answer, answer.length - 8);
        if (!Arrays.equals(Arrays.copyOf(mac(covered), 8), Arrays.copyOfRange(answer, answer.length - 8, answer.length))) {
            throw new RefusedException(answer[1], -1, answer);
        }
    }

    /** AES-CMAC (RFC 4493) that starts from the chained IV instead of zero; the full MAC is the next IV. */
    private byte[] mac(byte[] data) {
        byte[] k1 = doubled(aes(Cipher.ENCRYPT_MODE, "ECB", macKey, null, new byte[16]));
        int blocks = Math.max(1, (data.length + 15) / 16);
        byte[] padded = Arrays.copyOf(data, blocks * 16);
        byte[] subkey = k1;
        if (data.length == 0 || data.length % 16 != 0) {
            padded[data.length] = (byte) 0x80;
            subkey = doubled(k1);
        }
        for (int i = 0; i < 16; i++) {
            padded[padded.length - 16 + i] ^= subkey[i];
        }
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, "CBC", macKey, chain, padded);
        chain = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        return chain;
    }

    private static byte[] doubled(byte[] block) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }

    private static byte[] aes(int mode, String chaining, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/" + chaining + "/NoPadding");
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
