/*
 * Keeps two process-wide SQLiteOpenHelper singletons, a primary and a secondary, each built lazily
 * under the class lock on its first request. SqliteRecordStore takes its SQLiteDatabase from one
 * of them through the package-private getters. The helper defines no schema itself.
 */
package com.telmerex.mobile.sdk.storage3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper secondaryInstance ;
    private static DatabaseHelper primaryInstance ;

    /**
     * Created once and then reused, so later name and version arguments are ignored. This returns
     * the helper held in primaryInstance; getSecondaryInstance returns the one in
     * secondaryInstance.
     */
    public static synchronized DatabaseHelper getPrimaryInstance(Context context, String databaseName, int databaseVersion){
        if (primaryInstance == null){
            primaryInstance = new DatabaseHelper(context, databaseName, databaseVersion) ;
        }

        return primaryInstance ;
    }

    public static synchronized DatabaseHelper getSecondaryInstance(Context context, String databaseName, int databaseVersion){
        if (secondaryInstance == null){
            secondaryInstance = new DatabaseHelper(context, databaseName, databaseVersion) ;
        }

        return secondaryInstance ;
    }

    private DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Left empty, so opening a new database file creates no tables; SqliteRecordStore.createTable
     * builds them instead.
     */
    public void onCreate(SQLiteDatabase dbHelper) {
    }

    public void onUpgrade(SQLiteDatabase dbHelper, int oldVersion, int newVersion) {
    }

    /**
     * Reads the static primaryInstance rather than this, so it returns the primary database
     * whichever helper it is called on; getPrimaryInstance must have run first.
     */
    SQLiteDatabase getPrimaryDatabase(){
        return primaryInstance.getWritableDatabase() ;
    }

    SQLiteDatabase getSecondaryDatabase(){
        return secondaryInstance.getWritableDatabase() ;
    }
}
