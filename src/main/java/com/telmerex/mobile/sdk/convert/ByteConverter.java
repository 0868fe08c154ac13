package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.serialization.SerializationException;
import com.telmerex.mobile.sdk.core.CoreUtils;
import com.telmerex.mobile.sdk.core.ErrorCode;

/**
 * Byte Converter.
 */
public final class ByteConverter {

    /**
     * To bytes.
     *
     * @param value The value.
     * @return The bytes.
     * @throws SerializationException Serialization exception.
     */
    public static byte[] toBytes(long value) throws SerializationException {
        // The long is converted by CoreUtils; any exception is wrapped in a SerializationException
        // with GENERAL_ERROR and the original as cause.
        try {
            return CoreUtils.longToBytes(value);
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * To bytes.
     *
     * @param value The value.
     * @return The bytes.
     * @throws SerializationException Serialization exception.
     */
    public static byte[] toBytes(int value) throws SerializationException {
        try {
            return CoreUtils.intToBytes(value);
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * To bytes.
     *
     * @param value The value.
     * @return The bytes.
     * @throws SerializationException Serialization exception.
     */
    public static byte[] toBytes(boolean value) throws SerializationException {
        try {
            if (value) {
                // true is written as the single byte 0x01 and false as 0x00. bytesToBoolean treats
                // only a first byte of 1 as true.
                return new byte[]{0x01};
            } else {
                return new byte[]{0x00};
            }
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * To bytes.
     *
     * @param value The value.
     * @return The bytes.
     * @throws SerializationException Serialization exception.
     */
    public static byte[] toBytes(String value) throws SerializationException {
        try {
            // A null value throws inside the try, so callers see a SerializationException rather
            // than a raw NullPointerException. Non-ASCII characters take several bytes, so "é"
            // becomes 2 bytes.
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * From bytes.
     *
     * @param bytes The bytes.
     * @return The boolean.
     * @throws SerializationException Serialization exception.
     */
    public static boolean bytesToBoolean(byte[] bytes) throws SerializationException {
        try {
            // A null array reads as false. An empty array fails on bytes[0] and is rethrown as
            // SerializationException. Only the first byte is checked: any value other than 1, such
            // as 0x02, gives false.
            if (bytes == null)
                return false;
            else if (bytes[0] == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * From bytes.
     *
     * @param bytes The bytes.
     * @return The string.
     * @throws SerializationException Serialization exception.
     */
    public static String bytesToString(byte[] bytes) throws SerializationException {
        try {
            // The String constructor replaces malformed UTF-8 sequences instead of failing, so
            // only null input reaches the catch.
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * From bytes.
     *
     * @param bytes The bytes.
     * @return The int.
     * @throws SerializationException Serialization exception.
     */
    public static int bytesToInt(byte[] bytes) throws SerializationException {
        try {
            // Byte order and the accepted length are set by CoreUtils. Any failure there is
            // wrapped here.
            return CoreUtils.bytesToInt(bytes);
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }

    /**
     * From bytes.
     *
     * @param bytes The bytes.
     * @return The long.
     * @throws SerializationException Serialization exception.
     */
    public static long bytesToLong(byte[] bytes) throws SerializationException {
        try {
            return CoreUtils.bytesToLong(bytes);
        } catch (Exception e) {
            SdkStatus2 status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Serialization error", e);
            throw new SerializationException(status);
        }
    }
}
