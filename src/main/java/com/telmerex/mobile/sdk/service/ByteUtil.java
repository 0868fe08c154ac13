package com.telmerex.mobile.sdk.service;

/**
 * Byte Array Utility Methods
 */
public abstract class ByteUtil {
    /**
     * Generate Hex String out of a single byte.
     * @param b Input byte
     * @return Hex String representation
     */
    public static String toHex(byte b) {
        // %02X gives two upper-case digits, and a negative byte prints unsigned, so -1 gives FF.
        return String.format("%02X", b);
    }

    /**
     * Generate Hex String out of byte array.
     * @param bytes Input byte[] array
     * @return Hex String representation
     */
    public static String toHex(byte[] bytes) {
        // null yields an empty string rather than an exception.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b: bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Return the 4 lowest Bytes of a Long value, most significant first.
     * @param longValue Long value to be converted into Byte Array.
     * @return 4-byte big-endian array
     */
    public static byte[] toBytes(long longValue) {
        // Higher bits are discarded: 0x100000005 gives 00 00 00 05.
        byte[] result = new byte[4];

        result[0] = (byte) ((longValue >> 3*8) & 0xFF);
        result[1] = (byte) ((longValue >> 2*8) & 0xFF);
        result[2] = (byte) ((longValue >> 1*8) & 0xFF);
        result[3] = (byte) (longValue & 0xFF);

        return result;
    }

    public static void logDebug(String tag, String msg) {
        // Every message goes out at verbose level under one fixed tag, with the caller's tag as a
        // prefix.
        android.util.Log.v ("TELMEREX-HCE-Lib", tag + ":" + msg);
    }

    public static void logException(String tag, Throwable tx) {
        if (tx != null) {
            android.util.Log.v ("TELMEREX-HCE-Lib", tag + ":Exception: " + tx.getLocalizedMessage());
        } else {
            android.util.Log.v ("TELMEREX-HCE-Lib", tag + ":Exception");
        }
    }
}
