package com.ixdarex.android.apps.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's saved values (guest details), kept in SharedPreferences.
 */
public class Prefs {

    private static final String PREFS_NAME = "mobile_key";

    private static SharedPreferences sPrefs = null;

    public static void initPrefs(Context context) {
        sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }
}
