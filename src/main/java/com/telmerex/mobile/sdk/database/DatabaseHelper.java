/*
 * Stores opaque byte records in a SQLite database through one lazily opened writable connection,
 * which ensureOpen opens on first use and all methods then share. Named tables map an id to a
 * record blob: writeRecord upserts through updateRecord, which falls back to insertRecord, while
 * readRecord, readAllRecords and countRecords read through queryRecord. The fixed table OWPAC
 * works as a queue: insertEntry appends rows, markOldest flags the oldest ones, getMarkedRecords
 * reads the flagged rows and deleteMarked removes them, in that order. Tables and indexes exist
 * only through explicit calls, because onCreate and onUpgrade do nothing. Failures reach callers
 * as a DatabaseException with ErrorCode.GENERAL_ERROR.
 */
package com.telmerex.mobile.sdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.core.CoreUtils;
import com.telmerex.mobile.sdk.core.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Null until the first ensureOpen call, then reused by every later call; the private helpers
     * check it but never open it themselves.
     */
    private SQLiteDatabase database = null;
    /**
     * Every public method except dropTable holds this monitor, so a read, or the
     * update-then-insert in writeRecord, cannot interleave with another thread's call on the same
     * helper instance.
     */
    private final Object lock = new Object();
    private Context context;
    private String name;
    private int version;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.name = name;
        this.version = version;
        this.context = context;
    }

    /**
     * Does nothing, so a newly created database file has no tables; callers build them with
     * createTable, for example after checking tableExists.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Does nothing, so raising the version passed to the constructor leaves existing tables and
     * rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Drops the named table, writing the name in single quotes as an identifier. Unlike the other
     * public methods it does not take lock. SQLite fails when the table does not exist, and every
     * failure is rethrown with the message Error and no cause.
     */
    public void dropTable(String name) throws DatabaseException {
        try {
            ensureOpen();
            String sql = null;
            sql = "DROP TABLE '" + name + "'";
            database.compileStatement(sql).execute();
        } catch (Exception e) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error");
            throw new DatabaseException(error);
        }
    }

    /**
     * Upserts the blob under id in the named table: updateRecord inserts when no row matched, so
     * the first write of an id inserts a row and later writes overwrite it.
     */
    public void writeRecord(String name, String id, byte[] value) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                updateRecord(name, id, value);
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Returns the record blob for id, or null when no row has that id. A duplicate id raises an
     * error, and because that DatabaseException is thrown inside the try, the catch wraps it in
     * another DatabaseException that carries it as the cause.
     */
    public byte[] readRecord(String name, String id) throws DatabaseException {
        synchronized (lock) {
            Cursor result = null;
            try {
                ensureOpen();
                result = queryRecord(name, id);
                int count = result.getCount();
                if (count > 1) {
                    SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + count);
                    throw new DatabaseException(error);
                } else if (count == 1) {
                    result.moveToFirst();
                    // The query projects only the record column, so this index is 0.
                    int index = result.getColumnIndex("record");
                    byte[] value = result.getBlob(index);
                    return value;
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            } finally {
                // The finally runs on every path, including the return at count 1, so the cursor
                // is released whether a blob is returned or an error is thrown.
                if (result != null) {
                    result.close();
                }
            }
            // Reached only when count is 0, meaning no row has this id.
            return null;
        }
    }

    /**
     * Collects every record blob in the table, in the descending id order that queryRecord
     * applies. An empty table gives an empty list, not null.
     */
    public ArrayList<byte[]> readAllRecords(String name) throws DatabaseException {
        synchronized (lock) {
            ArrayList<byte[]> results = new ArrayList<byte[]>();
            Cursor result = null;
            try {
                ensureOpen();
                result = queryRecord(name, null);
                int count = result.getCount();
                // The loop runs only when rows exist; it advances with moveToNext until
                // isAfterLast and adds one blob per row.
                if (count > 0) {
                    int index = result.getColumnIndex("record");
                    result.moveToFirst();
                    while (!result.isAfterLast()) {
                        byte[] value = result.getBlob(index);
                        results.add(value);
                        result.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            return results;
        }
    }

    /**
     * Deletes the row with id. deleteById treats zero deleted rows as an error, so deleting an id
     * that is absent throws DatabaseException.
     */
    public void deleteRecord(String name, String id) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                deleteById(name, id);
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Counts rows by opening a cursor over every record through queryRecord and reading getCount;
     * the finally closes the cursor after the count has been taken for the return.
     */
    public int countRecords(String name) throws DatabaseException {
        synchronized (lock) {
            Cursor result = null;
            try {
                ensureOpen();
                result = queryRecord(name, null);
                return result.getCount();
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * Appends a row to OWPAC. Only tables made with createTable(name, true) have a val4 column, so
     * OWPAC must have been created that way. Because id is omitted, SQLite assigns the INTEGER
     * PRIMARY KEY, normally one above the largest id, so ascending id usually follows insertion
     * order. val0 and val1 default to 0, so new rows start unmarked.
     */
    public void insertEntry(byte[] record, int val4) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "INSERT INTO 'OWPAC' (record, val4) VALUES(?, ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                try {
                    statement.bindBlob(1, record);
                    statement.bindLong(2, val4);
                    long result = statement.executeInsert();
                    // executeInsert returns -1 when no row was inserted; the DatabaseException
                    // thrown here is caught below and wrapped again.
                    if (result == -1) {
                        SdkStatus2 status = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                        throw new DatabaseException(status);
                    }
                } finally {
                    // This inner finally releases the compiled statement whether the insert
                    // succeeds or throws.
                    statement.close();
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Returns val4 of every OWPAC row oldest first, by ascending id, which is the reverse of the
     * order readAllRecords uses. For rows inserted with 5 and then 7, the list is [5, 7].
     */
    public List<Integer> getVal4s() throws DatabaseException {
        synchronized (lock) {
            ArrayList<Integer> results = new ArrayList<Integer>();
            Cursor result = null;
            try {
                ensureOpen();
                result = database.query("OWPAC", new String[]{"val4"}, null,
                        null, null, null, "id ASC");
                int count = result.getCount();
                if (count > 0) {
                    int index = result.getColumnIndex("val4");
                    result.moveToFirst();
                    while (!result.isAfterLast()) {
                        results.add(result.getInt(index));
                        result.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            return results;
        }
    }

    /**
     * Sets val1=1 on the count rows with the smallest ids. For example, with ids 3, 5, 8 and 9 and
     * count=2, rows 3 and 5 are marked and 2 is returned. A count of 0 marks nothing, and a negative
     * LIMIT in SQLite means no limit. Rows that are already marked are marked and counted again.
     */
    public int markOldest(int count) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "UPDATE 'OWPAC' set val1=1 WHERE id IN (select id from 'OWPAC' ORDER BY id ASC LIMIT ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                try {
                    statement.bindLong(1, count);
                    int result = statement.executeUpdateDelete();
                    return result;
                } finally {
                    statement.close();
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Deletes all OWPAC rows with val1=1 and returns how many were removed. Rows inserted after
     * markOldest still have the default val1 of 0, so they survive. The expected sequence is
     * markOldest, then getMarkedRecords, then deleteMarked.
     */
    public int deleteMarked() throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "DELETE FROM 'OWPAC' where val1=1";
                SQLiteStatement statement = database.compileStatement(sql);
                try {
                    int result = statement.executeUpdateDelete();
                    return result;
                } finally {
                    statement.close();
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Returns the record blobs of rows with val1=1. The query has no ORDER BY, so the list comes
     * in whatever order SQLite returns, which is not guaranteed to follow id.
     */
    public List<byte[]> getMarkedRecords() throws DatabaseException {
        synchronized (lock) {
            ArrayList<byte[]> results = new ArrayList<byte[]>();
            Cursor result = null;
            try {
                ensureOpen();
                result = database.query("OWPAC", new String[]{"record"}, "val1=1",
                        null, null, null, null);
                int count = result.getCount();
                if (count > 0) {
                    int index = result.getColumnIndex("record");
                    result.moveToFirst();
                    while (!result.isAfterLast()) {
                        results.add(result.getBlob(index));
                        result.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            return results;
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter. DISTINCT collapses the rows for a
     * table and its indexes, because they share the same tbl_name; any row at all gives true.
     */
    public boolean tableExists(String tableName) throws DatabaseException {
        synchronized (lock) {
            Cursor result = null;
            try {
                ensureOpen();
                String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                result = database.rawQuery(sql, new String[]{tableName});
                if (result == null || result.getCount() <= 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * Creates an index named name_index on the table, with columns inserted as raw SQL, for
     * example "val1, id". Unlike in createTable, the table name is not quoted here. Creating an
     * index that already exists fails.
     */
    public void createIndex(String name, String index, String columns) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "CREATE INDEX " + name + "_" + index + " on " + name + " (" + columns + ")";
                database.compileStatement(sql).execute();
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Uses the same naming as createIndex, but SQLite refuses to build the index if existing rows
     * already repeat a value in columns. After that, any write that would repeat a value fails.
     */
    public void createUniqueIndex(String name, String index, String columns) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "CREATE UNIQUE INDEX " + name + "_" + index + " on " + name + " (" + columns + ")";
                database.compileStatement(sql).execute();
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Creates a table with the shared column layout. With withId true, the id is an integer that
     * SQLite assigns on insert and the table gets a val4 column, as the OWPAC methods expect. With
     * withId false, the id is text supplied by writeRecord and there is no val4. The statement
     * fails if a table with that name already exists.
     */
    public void createTable(String name, boolean withId) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = null;
                if (withId) {
                    sql = "CREATE TABLE '" + name + "'(id INTEGER PRIMARY KEY, " +
                            "val0 INTEGER DEFAULT 0, " +
                            "val1 INTEGER DEFAULT 0, " +
                            "val2 BLOB, " +
                            "val3 BLOB, " +
                            "val4 INTEGER DEFAULT 0, " +
                            "record BLOB)";
                } else {
                    sql = "CREATE TABLE '" + name + "' (id TEXT PRIMARY KEY, " +
                            "val0 INTEGER DEFAULT 0, " +
                            "val1 INTEGER DEFAULT 0, " +
                            "val2 BLOB, " +
                            "val3 BLOB , " +
                            "record BLOB)";
                }
                database.compileStatement(sql).execute();
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Sets auto_vacuum to FULL. SQLite applies a change to this setting only to a database that
     * has no tables yet, or after a VACUUM, so on a new file this must run before createTable to
     * take effect.
     */
    public void enableAutoVacuum() throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "PRAGMA auto_vacuum = '1';";
                database.compileStatement(sql).execute();
            } catch (Exception e) {
                SdkStatus2 error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Opens the database on first use through getWritableDatabase, which creates the file if
     * needed and runs onCreate or onUpgrade. The method is not synchronized itself; the
     * synchronized public methods call it while holding lock.
     */
    private void ensureOpen() throws DatabaseException {
        if (database == null) {
            database = getWritableDatabase();
            if (database == null) {
                SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Unable to open database");
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * The id is escaped by appendWhereEscapeString, so ids containing quotes still match. A null
     * id returns all rows. Results are newest first by id.
     */
    private Cursor queryRecord(String name, String id) throws DatabaseException {
        // Requires that ensureOpen has already run: this helper only checks the field and throws
        // if it is null.
        if (database == null) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(error);
        }
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(name);
        if (id != null) {
            query.appendWhere("id=");
            query.appendWhereEscapeString(id);
        }
        // Only the record column is projected, which readRecord and readAllRecords rely on when
        // they call getColumnIndex("record").
        Cursor result = query.query(database, new String[]{"record"},
                null, null, null, null, "id DESC");
        return result;
    }

    /**
     * Inserts only id and record, so the other columns take their defaults and val0 and val1 start
     * at 0. Any failure, including the -1 result, is rethrown with the message Error and no cause.
     */
    private void insertRecord(String name, String id, byte[] value) throws DatabaseException {
        if (database == null) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(error);
        }
        try {
            String sql = "INSERT INTO '" + name + "' (id, record) VALUES(?, ?)";
            SQLiteStatement statement = database.compileStatement(sql);
            try {
                statement.bindString(1, id);
                statement.bindBlob(2, value);
                long result = statement.executeInsert();
                if (result == -1) {
                    SdkStatus2 status = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                    throw new DatabaseException(status);
                }
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error");
            throw new DatabaseException(error);
        }
    }

    /**
     * Overwrites the record for id and inserts a new row when nothing changed. For example, the
     * first write of IV to TABLE_CONFIG updates 0 rows and falls through to insertRecord, while
     * the second write updates 1 row. The statement is closed before the insert runs.
     */
    private void updateRecord(String name, String id, byte[] value) throws DatabaseException {
        if (database == null) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(error);
        }
        try {
            String sql = "UPDATE '" + name + "' SET record=? WHERE id=?";
            SQLiteStatement statement = database.compileStatement(sql);
            long result;
            try {
                statement.bindBlob(1, value);
                statement.bindString(2, id);
                result = statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            // Zero affected rows means no row has this id, so the value is inserted as a new row.
            if (result <= 0) {
                insertRecord(name, id, value);
            }
        } catch (Exception e) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error");
            throw new DatabaseException(error);
        }
    }

    /**
     * Deletes the row for id. Zero deleted rows counts as a failure, and both that and any SQLite
     * error are rethrown with the message Error and no cause.
     */
    private void deleteById(String name, String id) throws DatabaseException {
        if (database == null) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(error);
        }
        try {
            String sql = "DELETE FROM '" + name + "' WHERE id=?";
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, id);
            long result = statement.executeUpdateDelete();
            if (result <= 0) {
                SdkStatus2 status = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error while removing data");
                throw new DatabaseException(status);
            }
        } catch (Exception e) {
            SdkStatus2 error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Error");
            throw new DatabaseException(error);
        }
    }
}
