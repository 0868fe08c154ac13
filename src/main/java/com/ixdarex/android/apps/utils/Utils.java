/*
 * Looks up the SDK manager through its factory and formats byte arrays as hex text.
 */
package com.ixdarex.android.apps.utils;

import android.content.Context;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;

public class Utils {

    public static TelmerexMobileSdkManager getSdkManager(Context context) throws TelmerexMobileSdkException {
        // Any TelmerexMobileSdkException from the factory reaches the caller unchanged.
        return TelmerexMobileSdkManagerFactory.getInstance(context);
    }

    /**
     * Hex bytes separated by spaces, e.g. "00 01 01"; "null" for null.
     */
    public static String dataToByteString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // A space goes before every byte but the first: {0x00, 0x01, 0x01} gives "00 01 01",
            // and an empty array gives "".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Formatter prints a negative byte as its unsigned value, so (byte) -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
