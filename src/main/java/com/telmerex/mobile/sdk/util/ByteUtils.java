package com.telmerex.mobile.sdk.util;

import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.zip.CRC32;

/**
 * Byte, hex and status helpers of the plugin side. Numbers are big-endian, hex text is what
 * ErrorFactory.toHexString writes (two digits a byte), and the byte conversions are those of
 * ErrorFactory.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Hex text of the bytes; null cannot be encoded.
     */
    public static String toHex(byte[] bytes) throws EncodingException {
        if (bytes == null) {
            throw new EncodingException(ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "No data to encode"));
        }
        return ErrorFactory.toHexString(bytes);
    }

    /**
     * Bytes of hex text (either case). Null, an odd length or a non-hex digit throws.
     */
    public static byte[] fromHex(String hex) throws EncodingException {
        byte[] bytes = hexToBytes(hex);
        if (bytes == null) {
            throw new EncodingException(ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Invalid hex string"));
        }
        return bytes;
    }

    /**
     * Like fromHex, but returns null where fromHex throws.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String toBase64(byte[] bytes) {
        return ErrorFactory.base64Encode(bytes);
    }

    // Blank: null, no bytes, or all bytes zero (a name or id that was never filled in).
    public static boolean isEmpty(byte[] bytes) {
        if (bytes != null) {
            for (byte b : bytes) {
                if (b != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static byte[] intToBytes(int value) {
        return ErrorFactory.intToBytes(value);
    }

    public static int bytesToInt(byte[] bytes) {
        return ErrorFactory.bytesToInt(bytes);
    }

    public static byte[] longToBytes(long value) {
        return ErrorFactory.longToBytes8(value);
    }

    public static byte[] uint16ToBytes(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static int bytesToUInt16(byte[] bytes) {
        return (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
    }

    public static byte[] uint32ToBytes(long value) {
        return ErrorFactory.longToBytes4(value);
    }

    public static long bytesToUInt32(byte[] bytes) {
        return bytesToInt(bytes) & 0xFFFFFFFFL;
    }

    public static int crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return (int) crc.getValue();
    }

    /**
     * SHA-256 of the bytes (32 bytes).
     */
    public static byte[] digest(byte[] bytes) {
        return ErrorFactory.sha256(bytes);
    }

    public static JSONObject parseJson(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static String toJsonString(JSONObject json) {
        return json.toString();
    }

    /**
     * The status of a plugin fault: the result code's value and the detail.
     */
    public static SdkStatus2 describeError(ResultCode code, String detail) {
        return describeError(code, detail, null);
    }

    /**
     * As ErrorFactory.buildError: a cause that carries a status keeps it, any other cause's
     * message is appended to the detail.
     */
    public static SdkStatus2 describeError(ResultCode code, String detail, Throwable cause) {
        return ErrorFactory.buildError(SdkStatus2.StatusCode.PLUGIN_ERROR, code.getValue(), detail, cause);
    }
}
