/*
 * Wraps one SQLiteDatabase that stores records as blobs keyed by a text id, with an optional
 * main-file link and a soft-delete flag. open picks a shared helper by access mode and has to run
 * first, because most methods throw while the open flag is false. Statement methods synchronize on
 * a lock object passed in by the caller, so instances given the same object serialize against each
 * other. Some methods act on the table chosen at open, others take a table name argument, and
 * saveRecord and loadRecord always use the fixed table XUVNB.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.database.DatabaseException;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.record.RecordData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle database
 */
public class RecordDatabase {

	/**
	 * COLUMN_DELETED (val4) and COLUMN_MAIN_FILE exist only in tables built by
	 * createTableWithMainfile, so markDeleted, purgeMarked and listMainRecordIds need such a
	 * table; createTable has neither column.
	 */
	static final String COLUMN_ID = "id";
	static final String COLUMN_MAIN_FILE = "mainfile";
	static final String COLUMN_DELETED = "val4";
	static final String COLUMN_RECORD = "record";

	private final Object lock;
	/**
	 * False from the start of open until openDatabase obtains a database.
	 */
	private boolean open;
	private Context context;
	private String tableName;
	private SQLiteDatabase db;
	private DatabaseHelper helper;

	/**
	 * Only stores its arguments; no database is opened until open is called.
	 */
	public RecordDatabase(Context context, Object lock) {
		this.context = context;
		this.lock = lock;
	}

	public void open(String databaseName, int databaseVersion, String tableName, DatabaseConfig.AccessMode mode)
			throws DatabaseException {
		// Resetting state first means a failed open leaves the instance closed rather than
		// pointing at an earlier database.
		db = null;
		this.tableName = tableName;
		open = false;
		boolean readOnly = false;
		// Each mode maps to its own shared helper; only READ_ONLY_FILES requests a readable
		// database, every other mode a writable one.
		switch (mode) {
		case READ_ONLY_FILES:
			helper = DatabaseHelper.getReadOnlyHelper(context, databaseName, databaseVersion);
			readOnly = true;
			break;
		case LC_WRITE_FILES:
			helper = DatabaseHelper.getLcWriteHelper(context, databaseName, databaseVersion);
			readOnly = false;
			break;
		case READER_WRITE_FILES:
			helper = DatabaseHelper.getReaderWriteHelper(context, databaseName, databaseVersion);
			readOnly = false;
			break;
		case CONFIGURATION_READ_WRITE:
			helper = DatabaseHelper.getConfigurationHelper(context, databaseName, databaseVersion);
			readOnly = false;
			break;
		}
		if (helper == null) {
			throw new DatabaseException("Unable to open Database");
		}
		openDatabase(readOnly);
	}

	/**
	 * Returns an empty string, not null, before a successful open.
	 */
	public String getPath() {
		String path = "";
		if (db != null) {
			path = db.getPath();
		}
		return path;

	}

	/**
	 * Method to change the id of a record in the given table
	 *
	 * @param databaseName
	 * @param tableName
	 * @param from
	 * @param to
	 * @throws DatabaseException
	 */
	public void updateRecordId(String databaseName, String tableName, String from, String to) throws DatabaseException {
		// The tableName argument is used here, not the table chosen at open.
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				// Here the table name is concatenated unquoted, unlike updateRecord, which wraps
				// it in single quotes.
				String query = "UPDATE " + tableName + " SET " + COLUMN_ID + "=? where " + COLUMN_ID + "=?";
				stmt = db.compileStatement(query);
				stmt.bindString(1, to);
				stmt.bindString(2, from);
				// executeUpdateDelete returns the number of rows changed, so an unknown from id
				// yields 0 and passes; only -1 is treated as failure.
				if (stmt.executeUpdateDelete() == -1) {
					throw new DataException("Error while updating data");
				}
			} catch (Exception e) {
				// Every exception in the block, including the not-open check, comes out as one
				// DatabaseException.
				throw new DatabaseException("Error while inserting data", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * List records
	 *
	 * @param tableName
	 * @return List<String>
	 * @throws DatabaseException
	 */
	public List<String> listRecordIds(String tableName) throws DatabaseException {
		// Returns the id of every row in the given table, or an empty list when the table has no
		// rows.
		synchronized (lock) {
			List<String> list = new ArrayList<>();
			Cursor c = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				// Query all elements from table
				SQLiteQueryBuilder qb;
				qb = new SQLiteQueryBuilder();
				qb.setTables(tableName);
				String[] columns = {COLUMN_ID};
				c = qb.query(db, columns, null, null, null, null, null);
				// Check if more results found
				int count = c.getCount();
				if (count <= 0) {
					return list;
				}
				// Copy data
				int idIndex = c.getColumnIndex(COLUMN_ID);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					list.add(c.getString(idIndex));
					c.moveToNext();
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while loading records", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return list;
		}
	}

	/**
	 * Lists the ids of main records in the table chosen at open.
	 */
	public List<String> listMainRecordIds() throws DatabaseException {
		synchronized (lock) {
			List<String> list = new ArrayList<>();
			Cursor c = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				// Query all elements from table where id is equal to mainfile-id
				SQLiteQueryBuilder qb;
				qb = new SQLiteQueryBuilder();
				qb.setTables(tableName);
				// Compares two columns, so a row matches only when its id equals its own mainfile;
				// rows with mainfile NULL never match, since NULL = id is not true in SQL.
				qb.appendWhere(COLUMN_ID + "=" + COLUMN_MAIN_FILE);
				String[] columns = {COLUMN_ID};
				c = qb.query(db, columns, null, null, null, null, null);
				// Check if more results found
				int count = c.getCount();
				if (count <= 0) {
					return list;
				}
				// Copy data
				int idIndex = c.getColumnIndex(COLUMN_ID);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					list.add(c.getString(idIndex));
					c.moveToNext();
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while loading records", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return list;
		}
	}

	/**
	 * Write record into the XUVNB table
	 *
	 * @param recordId
	 * @param data
	 * @param mainFileId
	 * @throws DatabaseException
	 */
	public void saveRecord(FileId recordId, byte[] data, FileId mainFileId) throws DatabaseException {
		// Filenames are resolved before taking the lock; a ConfigParseException from getFilename
		// is caught by the outer handler.
		try {
			// Convert fileId to string
			String recordIdString = null;
			String mainFileIdString = null;
			if (recordId != null) {
				recordIdString = recordId.getFilename();
			}
			if (mainFileId != null) {
				mainFileIdString = mainFileId.getFilename();
			}

			// Write data to database
			// Lock used to prevent writing to database until data is read
			synchronized (lock) {
				SQLiteStatement stmt = null;
				try {
					if (!open) {
						throw new DatabaseException("Database not open");
					}
					// INSERT OR REPLACE removes an existing row with the same id and inserts a new
					// one, so columns not listed, such as the val4 delete flag, go back to their
					// defaults.
					String query =
							"INSERT OR REPLACE INTO XUVNB (" + COLUMN_ID + ", " + COLUMN_RECORD + ", " +
									COLUMN_MAIN_FILE +
									") VALUES(?, ?, ?)";
					stmt = db.compileStatement(query);
					stmt.bindString(1, recordIdString);
					stmt.bindBlob(2, data);
					// When mainFileId is null, parameter 3 stays unbound and SQLite treats it as
					// NULL, so the row gets mainfile NULL.
					if (mainFileId != null) {
						stmt.bindString(3, mainFileIdString);
					}
					// executeInsert returns the new row id, or -1 when the insert failed.
					if (stmt.executeInsert() == -1) {
						throw new DataException("Error while inserting data");
					}
				} catch (Exception e) {
					throw new DatabaseException("Error while inserting data", e);
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			}
		} catch (ConfigParseException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Loads data of the XUVNB table
	 *
	 * @param fileId
	 * @return RecordData
	 * @throws DatabaseException
	 */
	public RecordData loadRecord(FileId fileId) throws DatabaseException {
		// Reads one row of XUVNB by filename: returns null when no row matches, and a RecordData
		// whose mainFileId is null when the stored mainfile is NULL.
		synchronized (lock) {
			Cursor c = null;
			RecordData recordData = new RecordData();
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				// Check if more results found, return null if not passed

				c = db.rawQuery(
						"SELECT " + COLUMN_RECORD + ", " + COLUMN_MAIN_FILE + " FROM XUVNB WHERE " +
								COLUMN_ID + "=?",
						new String[]{fileId.getFilename()});
				int count = c.getCount();
				if (count > 1) {
					throw new DatabaseException("Error while loading record, more found as expected, count:" + count);
				} else if (count == 1) {
					FileId mainFileId = null;
					c.moveToFirst();
					recordData.setRecord(c.getBlob(0));
					String mainFileIdString = c.getString(1);
					if (mainFileIdString != null) {
						// Convert filename to fileId
						mainFileId = FileId.fromFilename(mainFileIdString);
					}
					recordData.setMainFileId(mainFileId);
				} else {
					return null;
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while loading record");
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return recordData;
		}
	}

	/**
	 * Method to update a specified record
	 *
	 * @param fileId
	 * @throws DatabaseException
	 */
	public void updateRecord(FileId fileId, byte[] data) throws DatabaseException {
		// Unlike updateTableRecord, a missing id is an error here: 0 updated rows throws instead
		// of inserting.
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "UPDATE '" + tableName + "' SET " + COLUMN_RECORD + "=? WHERE " + COLUMN_ID + "=?";
				stmt = db.compileStatement(query);
				stmt.bindBlob(1, data);
				stmt.bindString(2, fileId.getFilename());
				if (stmt.executeUpdateDelete() <= 0) {
					throw new DatabaseException("No rows modified");
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while updating data " + e.getLocalizedMessage(), e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Method to mark a specified record and its dependent records as deleted
	 *
	 * @param fileId
	 * @throws DatabaseException
	 */
	public void markDeleted(FileId fileId) throws DatabaseException {
		// Passing the same filename twice flags the record itself and every row whose mainfile
		// names it. For example, marking A sets val4 = 1 on A and on children B and C whose
		// mainfile is A. Rows stay in place until purgeMarked runs.
		try {
			if (!open) {
				throw new DatabaseException("Database not open");
			}
			String filename = fileId.getFilename();
			markRecordDeleted(filename, filename);
		} catch (ConfigParseException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Purge marked records
	 *
	 * @throws DatabaseException
	 */
	public void purgeMarked() throws DatabaseException {
		// Second step of the soft delete: physically removes the rows that markDeleted flagged in
		// the table chosen at open.
		deleteMarkedRecords();
	}

	/**
	 * Removes every row of the table chosen at open but keeps the table and its schema.
	 */
	public void clearTable() throws DatabaseException {
		synchronized (lock) {
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "DELETE FROM '" + tableName + "'";
				db.compileStatement(query).execute();
			} catch (Exception e) {
				throw new DatabaseException("Error while deleting data", e);
			}
		}
	}

	/**
	 * SQLite applies a change to auto_vacuum only before the first table is created or after a
	 * VACUUM, so the order of this call matters.
	 */
	public void enableAutoVacuum() throws DatabaseException {
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				stmt = db.compileStatement("PRAGMA auto_vacuum = '1';");
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("unable to set auto_vacuum", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}
	/**
	 * Non-exclusive mode lets other connections keep reading during the transaction. Android
	 * transactions belong to the calling thread, so commitTransaction or rollbackTransaction has
	 * to follow on that same thread.
	 */
	public void beginTransaction() throws DatabaseException {
		synchronized (lock) {
			if (!open) {
				throw new DatabaseException("Database not open");
			}
			db.beginTransactionNonExclusive();
		}
	}

	/**
	 * Marking the transaction successful before ending it is what makes endTransaction commit.
	 */
	public void commitTransaction() throws DatabaseException {
		synchronized (lock) {
			if (!open) {
				throw new DatabaseException("Database not open");
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Ending without setTransactionSuccessful discards every change made since beginTransaction.
	 */
	public void rollbackTransaction() throws DatabaseException {
		synchronized (lock) {
			if (!open) {
				throw new DatabaseException("Database not open");
			}
			db.endTransaction();
		}
	}

	/**
	 * The path is quoted but the alias is not. Once attached, the tables are reachable as
	 * alias.table, for example from executeMigration.
	 */
	public void attachDatabase(String path, String dbAlias) throws DatabaseException {
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "ATTACH DATABASE '" + path + "' AS " + dbAlias;
				stmt = db.compileStatement(query);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("unable to attach database", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	public void detachDatabase(String dbAlias) throws DatabaseException {
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "DETACH DATABASE " + dbAlias;
				stmt = db.compileStatement(query);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("unable to detach database", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Compiles and runs any statement the caller supplies, under the same lock and open check as
	 * the other methods.
	 */
	public void executeMigration(String migrationStatement) throws DatabaseException {
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				stmt = db.compileStatement(migrationStatement);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("unable to migrate data", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Searches sqlite_master of the main database only. String.valueOf turns a null table into the
	 * text "null", so a null name is searched as that literal instead of failing on a null bind.
	 */
	public boolean tableExists(String table) throws DatabaseException {
		synchronized (lock) {
			Cursor cursor = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
				cursor = db.rawQuery(query, new String[]{String.valueOf(table)});
				if (cursor == null) {
					return false;
				}
				if (cursor.getCount() > 0) {
					return true;
				}
				return false;
			} catch (Exception e) {
				throw new DatabaseException("error while check database", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Creates an id-keyed table without mainfile or val4. There is no IF NOT EXISTS, so an
	 * existing name ends in DatabaseException; tableExists can be checked first.
	 */
	public void createTable(String name) throws DatabaseException {
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query =
						"CREATE TABLE '" + name + "' " +
								"(" +
								"" + COLUMN_ID + " TEXT PRIMARY KEY, " + "" +
								"val0 INTEGER DEFAULT 0, " +
								"val1 INTEGER DEFAULT 0, " +
								"val2 BLOB, " +
								"val3 BLOB , " +
								COLUMN_RECORD + " BLOB" +
								")";
				stmt = db.compileStatement(query);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("error while create database table", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Same layout as createTable plus val4, default 0, and mainfile, default NULL, so new rows
	 * start unmarked and without a main file.
	 */
	public void createTableWithMainfile(String name) throws DatabaseException {
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query =
						"CREATE TABLE '" + name + "' " +
								"(" +
								"" + COLUMN_ID + " TEXT PRIMARY KEY, " +
								"val0 INTEGER DEFAULT 0, " +
								"val1 INTEGER DEFAULT 0, " +
								"val2 BLOB, " +
								"val3 BLOB , " +
								"val4 INTEGER DEFAULT 0, " +
								COLUMN_RECORD + " BLOB, " +
								COLUMN_MAIN_FILE + " TEXT DEFAULT NULL" +
								")";
				stmt = db.compileStatement(query);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("error while create database table", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Fails with DatabaseException when the table does not exist, since the statement has no IF
	 * EXISTS.
	 */
	public void dropTable(final String tableName) throws DatabaseException {
		synchronized (this.lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "DROP TABLE " + "'" + tableName + "'";
				stmt = db.compileStatement(query);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("error while create database table", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Method to read the record blob based on tableName and File Name (fName)
	 * Returns null if no record with that id is found.
	 */
	public byte[] loadRecordData(String tableName, String fName) throws DatabaseException {
		// queryRecords escapes fName as a string literal. A null fName drops the WHERE clause, so
		// the count covers the whole table: one row returns its blob, and two or more throw.
		synchronized (lock) {
			Cursor c = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				// Query all elements from table
				c = queryRecords(tableName, fName, new String[]{COLUMN_RECORD});
				// Check if more results found, return null if not passed
				int count = c.getCount();
				if (count > 1) {
					throw new DatabaseException("Error while loading record, more found as expected, count:" + count);
				} else if (count == 1) {
					// Entry found, copy data
					c.moveToFirst();
					return c.getBlob(c.getColumnIndex(COLUMN_RECORD));
				} else {
					return null;
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while loading record");
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Method to update a specified record, inserts it if no row was updated
	 *
	 * @throws DatabaseException
	 */
	public void updateTableRecord(String tableName, String fName, byte[] data) throws DatabaseException {
		// Acts as an upsert: update first, and insert when 0 rows changed. insertRecord takes the
		// same lock again, which Java allows because the thread already holds it.
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "UPDATE '" + tableName + "' SET " + COLUMN_RECORD + "=? WHERE " + COLUMN_ID + "=?";
				stmt = db.compileStatement(query);
				stmt.bindBlob(1, data);
				stmt.bindString(2, fName);
				if (stmt.executeUpdateDelete() <= 0) {
					// no row was updated
					insertRecord(tableName, fName, data);
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while updating data " + e.getLocalizedMessage(), e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}

	}

	/**
	 * Create index
	 *
	 * @param table
	 * @param indexName
	 * @param what
	 * @throws DatabaseException
	 */
	public void createIndex(String table, String indexName, String what) throws DatabaseException {
		// The index is named table_indexName, and what is placed inside the parentheses, so table
		// records, name main and what mainfile give CREATE INDEX records_main ON
		// records(mainfile).
		synchronized (lock) {
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "CREATE INDEX " + table + "_" + indexName + " ON " + table + "(" + what + ")";
				db.compileStatement(query).execute();
			} catch (Exception e) {
				throw new DatabaseException("Error while create index", e);
			}
		}
	}

	public void disableBusyTimeout() throws DatabaseException {
		if (db == null) {
			throw new DatabaseException("Unable to disable busy timeout");
		}
		String query = "PRAGMA busy_timeout = 0;";
		Cursor c = db.rawQuery(query, null);
		try {
			c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Open database
	 */
	private void openDatabase(boolean readOnly) throws DatabaseException {
		// Open database
		if (readOnly) {
			// The open flag is set only after a non-null database comes back from the helper.
			db = helper.getReadableDatabase();
		} else {
			db = helper.getWritableDatabase();
		}
		if (db == null) {
			throw new DatabaseException("Unable to open database");
		}
		open = true;
	}

	/**
	 * Method to write data record into specified table
	 *
	 * @param tableName
	 * @param fName
	 * @param data
	 * @throws DatabaseException
	 */
	private void insertRecord(final String tableName, final String fName, final byte[] data) throws DatabaseException {
		// A plain INSERT, so a duplicate id breaks the primary key and ends in DatabaseException;
		// updateTableRecord calls this only after its update changed no rows.
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "INSERT INTO '" + tableName + "' (" + COLUMN_ID + ", " + COLUMN_RECORD +
						") VALUES" + "(?, ?)";
				stmt = db.compileStatement(query);
				stmt.bindString(1, fName);
				stmt.bindBlob(2, data);
				if (stmt.executeInsert() == -1) {
					throw new DataException("Error while inserting data");
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while inserting data", e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Mark multiple records as deleted
	 *
	 * @param filename
	 * @param mainFileName
	 * @throws DatabaseException
	 */
	private void markRecordDeleted(String filename, String mainFileName) throws DatabaseException {
		// Changing 0 rows is an error. That exception is caught by the handler below and rethrown
		// with the combined message.
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "UPDATE '" + tableName + "' SET " + COLUMN_DELETED +
						"=1 WHERE " + COLUMN_ID + "=? OR " + COLUMN_MAIN_FILE + "=?";
				stmt = db.compileStatement(query);
				stmt.bindString(1, filename);
				stmt.bindString(2, mainFileName);
				if (stmt.executeUpdateDelete() <= 0) {
					// No rows marked
					throw new DatabaseException("Error while mark records as deleted, no records found");
				}
			} catch (Exception e) {
				throw new DatabaseException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Delete all marked records
	 *
	 * @throws DatabaseException
	 */
	private void deleteMarkedRecords() throws DatabaseException {
		// A table with no flagged rows is not an error here; execute does not report how many rows
		// were removed.
		synchronized (lock) {
			SQLiteStatement stmt = null;
			try {
				if (!open) {
					throw new DatabaseException("Database not open");
				}
				String query = "DELETE FROM '" + tableName + "' WHERE " + COLUMN_DELETED + "=1";
				stmt = db.compileStatement(query);
				stmt.execute();
			} catch (Exception e) {
				throw new DatabaseException("Error while delete marked records" + e.getLocalizedMessage(), e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Query all records in table, wrapper method
	 *
	 * @param tableName
	 * @param key
	 * @param columns
	 * @return Cursor
	 */
	private Cursor queryRecords(String tableName, String key, String[] columns) throws DatabaseException {
		// Callers check the open flag before calling, so this only guards against a missing db.
		// appendWhereEscapeString quotes the key, keeping it a literal rather than SQL.
		if (db == null) {
			throw new DatabaseException("Unable to open database");
		}
		// Query all elements from table
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName);
		if (key != null) {
			qb.appendWhere(COLUMN_ID + "=");
			qb.appendWhereEscapeString(key);
		}
		return qb.query(db, columns, null, null, null, null, null);
	}
}
