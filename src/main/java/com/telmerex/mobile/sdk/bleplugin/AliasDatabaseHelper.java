/*
 * Stores alias rows in a local SQLite database and looks them up by filename. onCreate builds the
 * alias table on first open. findAlias reads the wcaid and qualifier of a matching row into an
 * AliasRecord, or returns null when no row matches.
 */
package com.telmerex.mobile.sdk.bleplugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AliasDatabaseHelper extends SQLiteOpenHelper {
	public AliasDatabaseHelper(Context context) {
		super(context, "bleplugin.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE alias (id INTEGER PRIMARY KEY, filename TEXT, wcaid TEXT, qualifier INTEGER, created INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public AliasRecord findAlias(String fileId) {
		AliasRecord record = null;
		var db = getWritableDatabase();
		var cursor = db.query("alias", new String[]{"wcaid", "qualifier"}, "filename=?", new String[]{fileId}, null, null, null);

		// Only the first matching row is read, so if several rows share a filename the rest are
		// ignored.
		if (cursor.moveToFirst()) {
			record = new AliasRecord();
			record.setFilename(fileId);
			record.setWcaid(cursor.getString(0));
			record.setQualifier(cursor.getInt(1));
			cursor.close();
			db.close();
		} else {
			cursor.close();
			db.close();
		}

		return record;
	}
}
