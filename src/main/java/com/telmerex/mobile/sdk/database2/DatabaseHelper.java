/*
 * Keeps up to four SQLite open helpers, one per static slot, each built lazily by its own getter
 * and then reused. The getters lock on the class, so two threads asking for the same slot at once
 * get one helper. The database accessors read the static slots rather than the receiving instance,
 * so any helper can reach any slot's database once that slot's getter has run.
 */
package com.telmerex.mobile.sdk.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each slot stays null until its getter first runs, and nothing in this class resets it.
     */
    private static DatabaseHelper primaryHelper;
    private static DatabaseHelper secondaryHelper;
    private static DatabaseHelper tertiaryHelper;
    private static DatabaseHelper quaternaryHelper;

    /**
     * Name and version count only on the first call. Later calls return the cached helper, even
     * with other arguments. This getter fills primaryHelper, which getPrimaryWritableDb reads.
     */
    public static synchronized DatabaseHelper getPrimaryInstance(Context context, String str, int i) {
        DatabaseHelper databaseHelper;
        synchronized (DatabaseHelper.class) {
            if (primaryHelper == null) {
                primaryHelper = new DatabaseHelper(context, str, i);
            }
            databaseHelper = primaryHelper;
        }
        return databaseHelper;
    }

    public static synchronized DatabaseHelper getSecondaryInstance(Context context, String str, int i) {
        DatabaseHelper databaseHelper;
        synchronized (DatabaseHelper.class) {
            if (secondaryHelper == null) {
                secondaryHelper = new DatabaseHelper(context, str, i);
            }
            databaseHelper = secondaryHelper;
        }
        return databaseHelper;
    }

    public static synchronized DatabaseHelper getTertiaryInstance(Context context, String str, int i) {
        DatabaseHelper databaseHelper;
        synchronized (DatabaseHelper.class) {
            if (tertiaryHelper == null) {
                tertiaryHelper = new DatabaseHelper(context, str, i);
            }
            databaseHelper = tertiaryHelper;
        }
        return databaseHelper;
    }

    public static synchronized DatabaseHelper getQuaternaryInstance(Context context, String str, int i) {
        DatabaseHelper databaseHelper;
        synchronized (DatabaseHelper.class) {
            if (quaternaryHelper == null) {
                quaternaryHelper = new DatabaseHelper(context, str, i);
            }
            databaseHelper = quaternaryHelper;
        }
        return databaseHelper;
    }

    /**
     * The null cursor factory makes the framework use its default cursors; the version given here
     * is compared with the stored one when the database is opened.
     */
    private DatabaseHelper(Context context, String str, int i) {
        super(context, str, null, i);
    }

    /**
     * Empty, so a newly created database file gets no tables from this helper.
     */
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
    }

    /**
     * Empty, so raising the version only records the new number and leaves existing tables and
     * rows as they were.
     */
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    /**
     * Throws NullPointerException until getQuaternaryInstance has run; otherwise it opens or
     * creates that database for writing.
     */
    public SQLiteDatabase getQuaternaryWritableDb() {
        return quaternaryHelper.getWritableDatabase();
    }

    public SQLiteDatabase getPrimaryWritableDb() {
        return primaryHelper.getWritableDatabase();
    }

    public SQLiteDatabase getTertiaryWritableDb() {
        return tertiaryHelper.getWritableDatabase();
    }

    /**
     * Unlike the other three accessors this one asks for a readable database, which the platform
     * may still open as writable.
     */
    public SQLiteDatabase getSecondaryReadableDb() {
        return secondaryHelper.getReadableDatabase();
    }
}
