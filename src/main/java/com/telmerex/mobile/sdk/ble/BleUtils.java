package com.telmerex.mobile.sdk.ble;

import android.os.Build;

public final class BleUtils {

    /**
     * Check if the app runs on an emulator
     * @return boolean which specifies if the app runs on an emulator.
     */
    public static final boolean isEmulator () {
        // Heuristic check: any one matching build property makes this return true.
        boolean r = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86");

        if (r) { return true; }

        r |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));

        if (r) { return true; }

        r |= "google_sdk".equals( Build.PRODUCT );

        return r;
    }

    /**
     * Converts a byte array into a hex string.
     *
     * @param bytes byte array
     * @return hex string
     */
    public static String toHexString(final byte[] bytes) {

        // Null yields an empty string rather than an exception.
        if (bytes == null) {

            return "";
        }

        final StringBuilder str = new StringBuilder();
        for (byte value: bytes) {
            // Each byte is formatted unsigned as two digits, so {0x0A, -1} becomes "0AFF".
            str.append(String.format("%02X", value));
        }
        return str.toString();
    }

    /**
     * Keeps only the low 32 bits in big-endian order: 0x0102030405 becomes {0x02, 0x03, 0x04,
     * 0x05}.
     */
    public static byte[] longToBytes(long x) {
        byte[] r = new byte[4];
        r[0] = (byte) ((x >> 24) & 0xFF);
        r[1] = (byte) ((x >> 16) & 0xFF);
        r[2] = (byte) ((x >> 8) & 0xFF);
        r[3] = (byte) ((x) & 0xFF);

        return r;
    }

}
