/*
 * Static helpers for the core: building SdkStatus2 errors from ErrorCode and exceptions, verbose
 * logging, hex and Base64 encoding, SHA-256 hashing, certificate parsing, and big-endian int and
 * long byte conversion. The buildError overloads pass CORE_ERROR into buildError. The Base64
 * helpers build a GENERAL_ERROR status directly and wrap it in EncodingException, and
 * encodeIpv4Base64 and decodeCertificate sit on top of them.
 */
package com.telmerex.mobile.sdk.core;

import android.util.Base64;
import android.util.Log;

import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CoreUtils {

    /**
     * A BackendException's own status is returned as is, dropping the given status code, code and
     * message. Any other cause has its message appended after a space, so "Bad" with cause message
     * "x" becomes "Bad x", and a cause without a message appends "null".
     */
    public static SdkStatus2 buildError(SdkStatus2.StatusCode statusCode, int code, String message, Throwable throwable) {
        if (throwable != null) {
            if (throwable instanceof BackendException) {
                return ((BackendException) throwable).getStatus();
            } else {
                message = message + " " + throwable.getMessage();
                return new SdkStatus2(statusCode, new ErrorReason(code, message));
            }
        } else {
            return new SdkStatus2(statusCode, new ErrorReason(code, message));
        }
    }

    /**
     * Yields a CORE_ERROR status with the enum's numeric code and an empty message.
     */
    public static SdkStatus2 buildErrorFromCode(ErrorCode errorCode) {
        return buildError(SdkStatus2.StatusCode.CORE_ERROR, errorCode.getCode(), "", null);
    }

    public static SdkStatus2 buildErrorWithCause(ErrorCode errorCode, String message, Throwable throwable) {
        return buildError(SdkStatus2.StatusCode.CORE_ERROR, errorCode.getCode(), message, throwable);
    }

    public static SdkStatus2 buildErrorWithMessage(ErrorCode errorCode, String message) {
        return buildErrorWithCause(errorCode, message, null);
    }

    /**
     * A null prefix also drops the colon. Messages are joined with no separator, so log("Net",
     * "a", "b") writes "Net:ab" at verbose level.
     */
    public static void log(String prefix, String... messages) {
        StringBuilder stringBuilder = new StringBuilder();
        if (prefix != null) {
            stringBuilder.append(prefix);
            stringBuilder.append(":");
        }

        String[] logMsg = messages;
        int count = messages.length;

        for(int index = 0; index < count; ++index) {
            String message = logMsg[index];
            stringBuilder.append(message);
        }

        Log.v("ACME-SDK-Core", stringBuilder.toString());
    }

    /**
     * Null gives an empty string. Each byte becomes two upper-case hex digits, with negative bytes
     * shown unsigned, so {0x0A, -1} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            byte[] array = bytes;
            int length = bytes.length;

            for(int index = 0; index < length; ++index) {
                byte value = array[index];
                builder.append(String.format("%02X", value));
            }

            return builder.toString();
        }
    }

    public static byte[] toUtf8Bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes(Charset.defaultCharset());
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256, the input array itself is returned instead of a 32-byte digest.
            return data;
        }
    }

    public static String encodeIpv4Base64(String address) throws EncodingException {
        try {
            byte[] bytes = new byte[4];
            String[] parts = address.split("\\.");

            // Only the first four dot-separated parts are used, missing parts become 0, and each
            // value keeps its low 8 bits: "192.168.1" yields C0 A8 01 00, and "256" becomes 0.
            for(int index = 0; index < 4; ++index) {
                if (index < parts.length) {
                    bytes[index] = (byte) (Integer.parseInt(parts[index]) & 255);
                } else {
                    bytes[index] = 0;
                }
            }

            return encodeBase64(bytes);
        } catch (Exception ex) {
            SdkStatus2 status = buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while encode to base64", ex);
            throw new EncodingException(status, ex);
        }
    }

    public static Certificate decodeCertificate(String data) {
        byte[] bytes;
        try {
            bytes = decodeBase64(data);
        } catch (EncodingException e) {
            // An undecodable string continues as an empty array, which the parser then rejects, so
            // both kinds of failure end in a null return.
            bytes = new byte[0];
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the first four bytes big-endian, so {0, 0, 1, 2} gives 258. Fewer than four bytes
     * throws ArrayIndexOutOfBoundsException, and extra bytes are ignored.
     */
    public static int bytesToInt(byte[] data) {
        int res = 0;

        res |= data[3] & 255;
        res |= (data[2] & 255) << 8;
        res |= (data[1] & 255) << 16;
        res |= (data[0] & 255) << 24;

        return res;
    }

    /**
     * Same big-endian layout over the first eight bytes; the 0xff mask stops sign extension.
     */
    public static long bytesToLong(byte[] data) {
        long res = 0L;

        for (int i = 0; i < 8; i++) {
            res = res << 8 | (data[i] & 0xff);
        }
        return res;
    }

    public static byte[] intToBytes(int data) {
        byte[] result = new byte[4];

        result[0] = (byte)((data >> 24) & 255);
        result[1] = (byte)((data >> 16) & 255);
        result[2] = (byte)((data >> 8) & 255);
        result[3] = (byte)(data & 255);

        return result;
    }

    public static byte[] longToBytes(long data) {
        byte[] result = new byte[8];

        // Filling from index 7 downward keeps the result big-endian; the shift's sign bits never
        // matter because only the low eight bytes are taken.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (data & 0xFF);
            data >>= 8;
        }

        return result;
    }

    public static String encodeBase64(byte[] data) throws EncodingException {
        try {
            // Flag 2 is NO_WRAP, so the output has no line breaks. Failures use code 1 under a
            // GENERAL_ERROR status, bypassing buildError.
            return Base64.encodeToString(data, 2);
        } catch (Exception e) {
            ErrorReason detail = new ErrorReason(1, "Error while encode base64.");
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, detail);
            throw new EncodingException(status);
        }
    }

    public static byte[] decodeBase64(String data) throws EncodingException {
        try {
            // Flag 2 is Base64.NO_WRAP. decodeCertificate depends on this method throwing
            // EncodingException rather than returning null.
            return Base64.decode(data, 2);
        } catch (Exception e) {
            ErrorReason detail = new ErrorReason(1, "Error while decode base64.");
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, detail);
            throw new EncodingException(status);
        }
    }
}
