/*
 * Static helpers for the HCE code: a check for emulator builds, hex formatting of bytes, a
 * four-byte big-endian encoding of a long, and verbose logging under one fixed tag.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Build;
import android.util.Log;

public final class HceUtils {


    public static final boolean isEmulator() {
        boolean emulator = Build.FINGERPRINT.startsWith("generic");
        emulator |= Build.FINGERPRINT.startsWith("unknown");
        emulator |= Build.MODEL.contains("google_sdk");
        emulator |= Build.MODEL.contains("Emulator");
        emulator |= Build.MODEL.contains("Android SDK built for x86");

        // Returns as soon as any fingerprint or model test matches, so the brand and product
        // checks run only when none has.
        if (emulator) {
            return true;
        }

        // Generic brand and device
        emulator |= Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
        if (emulator) {
            return true;
        }

        emulator |= "google_sdk".equals(Build.PRODUCT);

        return emulator;
    }

    public static String byteToHex(byte num) {
        // %02X prints a negative byte as its unsigned value, so (byte) 0xFF gives FF and 0x0A
        // gives 0A.
        return String.format("%02X", num);
    }

    public static String bytesToHex(byte[] messageData) {
        if (messageData == null) {
            // A null array yields an empty string instead of throwing.
            return "";
        }
        StringBuilder messageDataList = new StringBuilder();
        // Append each byte as two hex digits
        for (byte md : messageData) {
            messageDataList.append(String.format("%02X", md));
        }
        return messageDataList.toString();
    }

    public static byte[] longToBytes(long x) {
        // Keeps only the low 32 bits, most significant byte first: 0x0102030405L gives the bytes
        // 02 03 04 05.
        byte[] b = new byte[4];
        b[0] = (byte) ((x >> 24) & 0xFF);
        b[1] = (byte) ((x >> 16) & 0xFF);
        b[2] = (byte) ((x >> 8) & 0xFF);
        b[3] = (byte) (x & 0xFF);
        return b;
    }

    public static void logVerbose(String tag, String message){

        // Because the log tag itself is fixed, the caller's tag goes into the message as a prefix.
        Log.v("TELMEREX-HCE-Lib", tag + ":" + message);

    }

    public static void logException(String tag, Throwable t) {

        if(t != null)
            Log.v("TELMEREX-HCE-Lib", tag + ":Exception: " + t.getLocalizedMessage());
        else
            Log.v("TELMEREX-HCE-Lib", tag + ":Exception");

    }

}
