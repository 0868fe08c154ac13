package com.ixdarex.android.apps.utils;

import android.util.Log;

import com.ixdarex.android.apps.mobile_key.BuildConfig;

/**
 * Debug messages only in debug builds; errors always.
 */
public class DebugLog {

    public static void d(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
