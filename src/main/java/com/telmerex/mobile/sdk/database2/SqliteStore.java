package com.telmerex.mobile.sdk.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin2.PlainCredential;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps rows in a table with columns id and val0 to val7. Every statement runs while holding the
 * lock passed to the constructor. All operations except getPath fail with StorageException until
 * initialize has supplied a database.
 */
public class SqliteStore implements StorageDao {
    private final Object lock;
    private SQLiteDatabase database;

    /**
     * Creates a new instance with the given synchronization handle.
     *
     * @param lock synchronization object used to guard database access
     */
    public SqliteStore(final Object lock) {
        // Instances sharing this object never run statements concurrently, because every database
        // call synchronizes on it.
        this.lock = lock;
    }

    /**
     * Ensures that the SQLite database is available.
     *
     * @throws StorageException if the connection is unavailable
     */
    private void ensureOpen() {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    @Override
    public void initialize(final SQLiteDatabase database) {
        // Takes no lock and does no check. Passing null makes later operations throw
        // StorageException from ensureOpen.
        this.database = database;
    }

    @Override
    public boolean tableExists(final String tableName) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                // The table name is bound as a parameter, not concatenated. Only the main
                // database's sqlite_master is searched, so tables in attached databases are not
                // found.
                final String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = " + "?";
                cursor = database.rawQuery(sql, new String[]{tableName});
                if (cursor != null) {
                    final int itemCount = cursor.getCount();
                    if (itemCount > 0) {
                        return true;
                    }
                }
                return false;
            } catch (final Exception e) {
                throw new StorageException("error while check database", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Creates the storage table.
     *
     * @param tableName name of the table to create
     */
    @Override
    public void createTable(final String tableName) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // id INTEGER PRIMARY KEY makes id the rowid, and val2 defaults to 0, the "not
                // deleted" value that markDeleted sets to 1. Without IF NOT EXISTS, an existing
                // table makes this throw StorageException.
                final String sql = "CREATE TABLE '" + tableName + "' (id INTEGER PRIMARY KEY, val0 TEXT DEFAULT NULL, val1 TEXT DEFAULT NULL, " + "val2 INTEGER DEFAULT 0, val3 INTEGER DEFAULT 0, val4 INTEGER DEFAULT 0, val5 BLOB " + "DEFAULT NULL, val6 BLOB DEFAULT NULL, val7 BLOB DEFAULT NULL)";
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    @Override
    public void createFilesTable(final String tableName) {
        createTable(tableName);
    }

    /**
     * Drops the storage table.
     *
     * @param tableName name of the table to drop
     */
    @Override
    public void dropTable(final String tableName) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // Without IF EXISTS, a missing table makes this throw StorageException.
                final String sql = "DROP TABLE '" + tableName + "'";
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Enables automatic vacuuming for the connected database.
     */
    @Override
    public void enableAutoVacuum() {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // SQLite only applies a changed auto_vacuum setting to a database with no tables
                // yet, or after a VACUUM. This must therefore run before the first CREATE TABLE to
                // take effect. The value '1' selects full auto-vacuum.
                compileStatement = database.compileStatement("PRAGMA auto_vacuum = '1';");
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("unable to set auto_vacuum", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Disables the SQLite busy timeout.
     */
    @Override
    public void disableBusyTimeout() {
        // Unlike the other operations, this runs without taking the lock. With a zero busy
        // timeout, a locked database fails at once instead of waiting.
        if (database != null) {
            final String sql = "PRAGMA busy_timeout = 0;";
            Cursor cursor = null;
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            cursor.close();
        } else {
            throw new StorageException("Unable to disable busy timeout");
        }
    }

    /**
     * Creates an index on a column of a table.
     *
     * @param index table to index, also the prefix of the index name
     * @param tableName suffix of the index name
     * @param column column covered by the index
     */
    @Override
    public void createIndex(final String index, final String tableName, final String column) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // The index name is built as index + "_" + tableName, for example "t_a". All three
                // values are concatenated unquoted, so they must be valid identifiers. An existing
                // index name fails.
                final String sql = "CREATE INDEX " + index + "_" + tableName + " ON " + index + "(" + column + ")";
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("Error while create index", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Returns the id of the row stored for the filename, inserting a new row when there is none.
     *
     * @param filename filename to look up
     * @param secret value stored in val1 of a newly inserted row
     * @return id of the existing or newly inserted row
     * @throws StorageException if reading or writing the data fails
     */
    @Override
    public long insertRow(final String tableName, final ShtFilename filename, final ShtFilename secret) throws StorageException {
        if (filename != null) {
            synchronized (lock) {
                final SecureCredential existingCredential = queryEntity(tableName ,filename);
                if (existingCredential != null) {
                    // queryEntity fills the timestamp from the id column, so both branches return a
                    // row id.
                    return existingCredential.getTimestamp();
                } else {
                    return insertPair(tableName, filename, secret);
                }
            }
        } else {
            throw new StorageException("Filename is null");
        }
    }

    /**
     * Updates the values of the row with the response's id, inserting the row when none was updated.
     *
     * @param response values to persist
     * @throws StorageException if the values cannot be written
     */
    @Override
    public void updateOrInsert(final String tableName, final SecureData response) {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                ensureOpen();
                String sql = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                stmt = database.compileStatement(sql);
                stmt.bindBlob(1, response.getSecret());
                stmt.bindBlob(2, response.getNonce());
                stmt.bindLong(3, response.getTimestamp());
                final long ret = stmt.executeUpdateDelete();
                // Because response is typed as SecureData, the fallback call below resolves to the
                // private insert overload saveEntity(String, SecureData), not the public update
                // saveEntity(String, SecureCredential). A missing id therefore gets a new row with
                // the response timestamp as its explicit id.
                if (ret > 0) {
                    // Everything ok, response values changed
                } else {
                    // no row updated, insert it instead
                    saveEntity(tableName , response);
                }
            } catch (final Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Loads a stored entry by its row id.
     *
     * @param tagId numeric row id of the entry
     * @return plain credential for the stored entry, or null if there is none
     * @throws StorageException if the row cannot be loaded or multiple rows match
     */
    @Override
    public PlainCredential loadById(final String tableName, final int tagId) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                // The three columns are one projection entry, which the builder places verbatim in
                // the SELECT list. getColumnIndex still finds each column.
                cursor = queryById(tableName, tagId, new String[]{"id, val5, val6"});
                final int count = cursor.getCount();
                // The catch below replaces this message with a generic one, so callers do not see
                // the count.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    final int tsIndex = cursor.getColumnIndex("id");
                    final int valIndex = cursor.getColumnIndex("val5");
                    final int nonceIndex = cursor.getColumnIndex("val6");
                    // The id column is passed as the credential's timestamp. val5 and val6 are
                    // null if they were never written.
                    return new PlainCredential(cursor.getLong(tsIndex), cursor.getBlob(valIndex), cursor.getBlob(nonceIndex));
                }
                return null;
            } catch (final Exception e) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Key-based lookup is not supported by this storage version.
     *
     * @param tableName storage table ignored by this storage version
     * @param key key ignored by this storage version
     * @throws StorageException always
     */
    @Override
    public PlainCredential loadByKey(final String tableName, final String key) throws StorageException {
        throw new StorageException("Not Implemented in V2.4");
    }

    /**
     * Lists the val0 values of all rows whose val0 equals val1.
     *
     * @return matching val0 values
     */
    @Override
    public List queryAll(final String tableName) {
        final List<String> identifier = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                // Compares two columns of the same row, with no bound value. Rows whose filename
                // and secret filename are equal match.
                final String where = "val0=val1";
                final String[] projection = {"val0"};
                cursor = builder.query(database, projection, where, null, null, null, null);
                final int count = cursor.getCount();
                if (count > 0) {
                    final int indexFilename = cursor.getColumnIndex("val0");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        identifier.add(cursor.getString(indexFilename));
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return identifier;
    }

    /**
     * Saves the values of an existing row.
     *
     * @param tableName table holding the row
     * @param response values to persist
     * @throws StorageException if the values cannot be updated
     */
    @Override
    public void saveEntity(final String tableName, final SecureCredential response) {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                ensureOpen();
                // executeUpdateDelete returns the number of changed rows, so an unknown id yields
                // 0 and passes without an exception.
                String sql = "UPDATE " + tableName + "  SET val5=?, val6=? where id=?";
                stmt = database.compileStatement(sql);
                stmt.bindBlob(1, response.getSecret());
                stmt.bindBlob(2, response.getNonce());
                stmt.bindLong(3, response.getTimestamp());
                final long rowid = stmt.executeUpdateDelete();
                if (rowid == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (final Exception e) {
                throw new StorageException("Error while inserting data", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Loads the row stored for a filename.
     *
     * @param filename filename to look up
     * @param tableName table to query
     * @return values of the row, or null if there is none
     * @throws StorageException if reading the data fails
     */
    @Override
    public SecureCredential queryEntity(final String tableName, final ShtFilename filename) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(tableName);
                final String[] columns = new String[]{"id", "val1", "val5", "val6"};
                final String where = "val0=?";
                // A FileNameException from getFilename, or a null filename, is caught below and
                // reported as StorageException.
                cursor = qb.query(database, columns, where, new String[]{filename.getFilename()}, null, null, null);
                final int count = cursor.getCount();
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    final int tsIndex = cursor.getColumnIndex("id");
                    final int secIndex = cursor.getColumnIndex("val1");
                    final int secretIndex = cursor.getColumnIndex("val5");
                    final int nonceIndex = cursor.getColumnIndex("val6");
                    // Read as an int, so this path only covers ids within int range. loadById
                    // reads the same column as a long.
                    final int ts = cursor.getInt(tsIndex);
                    final String secFilename = cursor.getString(secIndex);
                    final byte[] secret = cursor.getBlob(secretIndex);
                    final byte[] nonce = cursor.getBlob(nonceIndex);
                    ShtFilename secShtFilename = null;
                    if (secFilename != null) {
                        secShtFilename = ShtFilename.fromFilename(secFilename);
                    }
                    // Returns the filename object passed in, not a value parsed from val0. The
                    // secret filename is null when val1 is null.
                    return new SecureCredential(ts, secret, filename, secShtFilename, nonce);
                }
                return null;
            } catch (final Exception e) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Updates stored credential values for an existing row.
     *
     * @param credential credential values to persist
     * @throws StorageException if no row was updated
     */
    @Override
    public void updateEntity(final String tableName, final SecureCredential credential) {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                ensureOpen();
                final String sql = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                stmt = database.compileStatement(sql);
                stmt.bindBlob(1, credential.getSecret());
                stmt.bindBlob(2, credential.getNonce());
                stmt.bindLong(3, credential.getTimestamp());
                final long rowid = stmt.executeUpdateDelete();
                // Zero changed rows throws. The catch rewraps it, giving the message "Error while
                // updating data No rows modified".
                if (rowid > 0) {
                    // Everything ok, credential updated
                } else {
                    // no rows updated, something went wrong
                    throw new StorageException("No rows modified");
                }
            } catch (final Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Marks rows whose val0 or val1 equals the filename as deleted.
     *
     * @param filename filename whose rows should be removed
     * @throws StorageException if marking the rows fails
     */
    @Override
    public void deleteRows(final String tableName, final ShtFilename filename) throws StorageException {
        try {
            ensureOpen();
            // The same value is passed for both columns, so rows holding the filename in val0 or
            // in val1 are marked. A null filename raises NullPointerException, which is not
            // converted.
            final String filenameValue = filename.getFilename();
            markDeleted(tableName, filenameValue, filenameValue);
        } catch (final FileNameException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Permanently removes rows that were previously marked for deletion.
     */
    @Override
    public void purgeDeleted(final String tableName) {
        // Deletion takes two steps. deleteRows only sets val2 to 1, and the rows are removed here.
        // Until then queryEntity, loadById, queryAll and queryNames still return marked rows,
        // because none of them filter on val2.
        deleteMarked(tableName);
    }

    /**
     * Removes all rows from the table.
     *
     * @throws StorageException if deleting the data fails
     */
    @Override
    public void deleteAllRows(final String tableName) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // Removes every row, marked or not. The table itself is kept.
                final String sql = "DELETE FROM '" + tableName + "'";
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("Error while deleting data", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Marks storage rows as deleted instead of physically removing them.
     *
     * @param tableName table whose rows should be marked
     * @param filenameValue value compared with val0
     * @param valueFilename value compared with val1
     * @throws StorageException if no rows were marked
     */
    private void markDeleted(final String tableName, final String filenameValue, final String valueFilename) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                final String sql = "UPDATE '" + tableName + "' SET val2=1 WHERE val0=? OR val1=?";
                compileStatement = database.compileStatement(sql);
                compileStatement.bindString(1, filenameValue);
                compileStatement.bindString(2, valueFilename);
                final long numberOfRemoved = compileStatement.executeUpdateDelete();
                // Marking an unknown filename fails, so deleteRows throws when nothing matches.
                if (numberOfRemoved <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (final Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Permanently deletes rows marked by {@link #markDeleted(String, String, String)}.
     *
     * @param tableName table whose marked rows should be removed
     * @throws StorageException if deleting the marked rows fails
     */
    private void deleteMarked(final String tableName) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                final String sql = "DELETE FROM '" + tableName + "' WHERE val2=1";
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Inserts a filename pair into the table.
     *
     * @param tableName table that receives the row
     * @param filename filename stored in val0
     * @param reversedFilename filename stored in val1
     * @return row id of the inserted row
     * @throws StorageException if the insert operation fails
     */
    private long insertPair(final String tableName, final ShtFilename filename, final ShtFilename reversedFilename) {
        try {
            // Both filenames are read before the lock is taken. A null reversedFilename, which
            // insertRow passes through when secret is null, raises NullPointerException, since
            // only FileNameException is converted.
            final String filenameString = filename.getFilename();
            final String reversedFilenameString = reversedFilename.getFilename();
            synchronized (lock) {
                SQLiteStatement compileStatement = null;
                try {
                    ensureOpen();

                    // id is left out, so SQLite assigns the next rowid. Because id is INTEGER
                    // PRIMARY KEY, the returned rowid equals the new row's id.
                    final String sql = "INSERT INTO " + tableName + " (val0, val1) VALUES(?, ?)";
                    compileStatement = database.compileStatement(sql);
                    compileStatement.bindString(1, filenameString);
                    compileStatement.bindString(2, reversedFilenameString);
                    final long rowid = compileStatement.executeInsert();
                    if (rowid == -1) {
                        throw new StorageException("Error while inserting data");
                    }
                    return rowid;
                } catch (final Exception e) {
                    throw new StorageException("Error while inserting data", e);
                } finally {
                    if (compileStatement != null) {
                        compileStatement.close();
                    }
                }
            }
        } catch (final FileNameException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Loads a row from the store by SQLite row id.
     *
     * @param tableName table to query
     * @param dbId SQLite row id to query
     * @param projection columns to include
     * @return cursor over the matching rows
     */
    private Cursor queryById(final String tableName, final int dbId, final String[] projection) {
        // Takes no lock, so callers such as loadById must already hold it.
        if (database != null) {
            Cursor cursor;
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            final String where = "id=?";
            // The id is bound as text. SQLite's INTEGER affinity on id converts it before
            // comparing, so "42" matches row 42.
            cursor = builder.query(database, projection, where, new String[]{String.valueOf(dbId)}, null, null, null);
            return cursor;
        } else {
            throw new StorageException("Unable to open database");
        }
    }

    /**
     * Inserts a new row with the given values.
     *
     * @param response values to persist
     * @throws StorageException if the row cannot be inserted
     */
    private void saveEntity(final String tableName, final SecureData response) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();

                // The id is given explicitly from the timestamp. An id that already exists fails
                // the primary key constraint and surfaces as StorageException.
                final String sql = "INSERT INTO '" + tableName + "' (id, val5, val6) VALUES(?, ?, ?)";
                compileStatement = database.compileStatement(sql);
                compileStatement.bindLong(1, response.getTimestamp());
                compileStatement.bindBlob(2, response.getSecret());
                compileStatement.bindBlob(3, response.getNonce());
                final long rowid = compileStatement.executeInsert();
                if (rowid == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (final Exception e) {
                throw new StorageException("Error while inserting data", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    /**
     * Starts a transaction, so every call must be followed by exactly one commitTransaction or
     * rollbackTransaction. Android binds SQLiteDatabase transactions to the calling thread, so the
     * matching call has to come from the same thread.
     */
    @Override
    public void beginTransaction() {
        // Starts a non-exclusive transaction
        synchronized (lock) {
            ensureOpen();
            database.beginTransactionNonExclusive();
        }
    }

    @Override
    public void commitTransaction() {
        // Commits the current transaction
        synchronized (lock) {
            ensureOpen();
            // setTransactionSuccessful must come before endTransaction, otherwise the work is
            // rolled back. Without an open transaction Android throws IllegalStateException, which
            // is not converted to StorageException here.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public void rollbackTransaction() {
        // Ends the current transaction without marking it successful
        synchronized (lock) {
            ensureOpen();
            // No setTransactionSuccessful call here, so the transaction's changes are rolled back.
            // If it is nested, the enclosing transaction is rolled back as well.
            database.endTransaction();
        }
    }

    @Override
    public void attachDatabase(final String path, final String tableName) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // tableName becomes the schema alias of the attached file, and detachDatabase detaches
                // it by the same alias. SQLite rejects ATTACH inside an open transaction, so this
                // must not run between beginTransaction and commitTransaction or
                // rollbackTransaction.
                final String sql = "ATTACH DATABASE '" + path + "' AS " + tableName;
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("unable to attach database", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    @Override
    public void detachDatabase(final String tableName) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                final String sql = "DETACH DATABASE " + tableName;
                compileStatement = database.compileStatement(sql);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("unable to detach database", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    @Override
    public void executeSql(final String boughtValue) {
        // Executes the given migration statement
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // Runs whatever statement the caller passes, without parameters.
                compileStatement = database.compileStatement(boughtValue);
                compileStatement.execute();
            } catch (final Exception e) {
                throw new StorageException("unable to migrate data", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

    @Override
    public List queryNames(final String tableName) {
        final List<String> identifier = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                final String[] projection = {"id"};
                // No WHERE clause, so rows marked as deleted are listed too.
                cursor = builder.query(database, projection, null, null, null, null, null);
                final int count = cursor.getCount();
                if (count > 0) {
                    final int indexFilename = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // ids are returned as strings, for example 42 becomes "42".
                        identifier.add(cursor.getString(indexFilename));
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return identifier;
    }

    @Override
    public String getPath() {
        // Returns an empty string, never null, when no database is set.
        String path = "";
        if (database != null) {
            path = database.getPath();
        }
        return path;
    }

    @Override
    public void changeId(final String boughtValue, final String tableName, final String reg, final String sht) {
        synchronized (lock) {
            SQLiteStatement compileStatement = null;
            try {
                ensureOpen();
                // Moves a row from id reg to id sht. Both are bound as text and converted by the
                // INTEGER affinity. A target id already in use fails the primary key. The -1 check
                // never fires, because the result counts changed rows.
                final String sql = "UPDATE " + tableName + " SET id=? where id=?";
                compileStatement = database.compileStatement(sql);
                compileStatement.bindString(1, sht);
                compileStatement.bindString(2, reg);
                final long rowid = compileStatement.executeUpdateDelete();
                if (rowid == -1) {
                    throw new StorageException("Error while updating data");
                }
            } catch (final Exception e) {
                throw new StorageException("Error while inserting data", e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
            }
        }
    }

}
