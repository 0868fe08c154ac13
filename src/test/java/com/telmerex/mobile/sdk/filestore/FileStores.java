package com.telmerex.mobile.sdk.filestore;

import android.database.sqlite.SQLiteOpenHelper;

import com.telmerex.mobile.sdk.database2.DatabaseHelper;

import java.lang.reflect.Field;

/** Test support: a new process, so the next file store opens the database files again. */
public final class FileStores {

    private FileStores() {
    }

    public static void closeDatabases() throws Exception {
        for (String name : new String[]{"primaryHelper", "secondaryHelper", "tertiaryHelper", "quaternaryHelper"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
            if (helper != null) {
                helper.close();
            }
            field.set(null, null);
        }
    }
}
