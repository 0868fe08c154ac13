/*
 * Reports whether the app runs on an emulator by testing the static android.os.Build fields
 * against fixed prefixes and substrings, returning true at the first match and false only when
 * none match.
 */
package com.telmerex.mobile.sdk.model;

import android.os.Build;

public abstract class EmulatorDetector {

    public static final boolean isEmulator() {
        // BRAND
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            return true;
        }

        // FINGERPRINT
        if (Build.FINGERPRINT.startsWith("generic")) {
            return true;
        }

        if (Build.FINGERPRINT.startsWith("unknown")) {
            return true;
        }

        // HARDWARE
        if (Build.HARDWARE.contains("goldfish")) {
            return true;
        }

        if (Build.HARDWARE.contains("ranchu")) {
            return true;
        }

        // MODEL
        if (Build.MODEL.contains("google_sdk")) {
            return true;
        }

        // These substring tests are case-sensitive, so a model containing "emulator" in lower case
        // is not caught by this check.
        if (Build.MODEL.contains("Emulator")) {
            return true;
        }

        if (Build.MODEL.contains("Android SDK built for x86")) {
            return true;
        }

        // MANUFACTURER
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return true;
        }

        // PRODUCT
        if (Build.PRODUCT.contains("sdk_google")) {
            return true;
        }

        if (Build.PRODUCT.contains("google_sdk")) {
            return true;
        }

        // This is a plain substring match, so any product containing "sdk" anywhere returns true
        // here, including the more specific sdk names tested around it.
        if (Build.PRODUCT.contains("sdk")) {
            return true;
        }

        if (Build.PRODUCT.contains("sdk_x86")) {
            return true;
        }

        if (Build.PRODUCT.contains("sdk_gphone64_arm64")) {
            return true;
        }

        if (Build.PRODUCT.contains("vbox86p")) {
            return true;
        }

        if (Build.PRODUCT.contains("emulator")) {
            return true;
        }

        // The last check's result is returned directly instead of through another if.
        return Build.PRODUCT.contains("simulator");
    }
}
