/*
 * Hands out up to four lazily created SQLiteOpenHelper instances, one per access mode, which
 * RecordDatabase.open chooses between. Each getter is synchronized on the class, so concurrent
 * first calls create a single instance; later calls return the cached helper and ignore the name
 * and version they are passed. onCreate and onUpgrade do nothing, so tables are created through
 * RecordDatabase's table methods instead.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper with one shared instance per database access mode.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Each mode has its own helper, so each mode opens its own database connection even when all
	 * four are given the same file name.
	 */
	private static DatabaseHelper lcWriteInstance = null;
	private static DatabaseHelper readerWriteInstance = null;
	private static DatabaseHelper readOnlyInstance = null;
	private static DatabaseHelper configurationInstance = null;

	public static synchronized DatabaseHelper getLcWriteHelper(
			final Context context,
			final String mydatabase,
			final int dbversion) {
		if (lcWriteInstance == null) {
			lcWriteInstance = new DatabaseHelper(context, mydatabase, dbversion);
		}
		return lcWriteInstance;
	}

	public static synchronized DatabaseHelper getReadOnlyHelper(
			final Context context,
			final String mydatabase,
			final int dbversion) {
		if (readOnlyInstance == null) {
			readOnlyInstance = new DatabaseHelper(context, mydatabase, dbversion);
		}
		return readOnlyInstance;
	}

	public static synchronized DatabaseHelper getReaderWriteHelper(
			final Context context,
			final String mydatabase,
			final int dbversion) {
		if (readerWriteInstance == null) {
			readerWriteInstance = new DatabaseHelper(context, mydatabase, dbversion);
		}
		return readerWriteInstance;
	}

	public static synchronized DatabaseHelper getConfigurationHelper(
			final Context context,
			final String mydatabase,
			final int dbversion) {
		if (configurationInstance == null) {
			configurationInstance = new DatabaseHelper(context, mydatabase, dbversion);
		}
		return configurationInstance;
	}

	private DatabaseHelper(final Context context, final String mydatabase, final int dbversion) {
		// A null cursor factory makes SQLite use the default cursor type.
		super(context, mydatabase, null, dbversion);
	}

	/* Methods below do not support managing the version of database on the device */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
