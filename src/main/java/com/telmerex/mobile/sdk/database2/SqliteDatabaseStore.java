/*
 * Stores labelled secret blobs and file records in SQLite tables through the StorageDao
 * operations, with each caller naming the table to use. initialize must hand over the open
 * SQLiteDatabase before anything else; until then checkOpen and the other null checks throw
 * StorageException. Most operations run inside synchronized on the lock object given to the
 * constructor, so every store or other code sharing that object is serialized against this one.
 * File tables use a two-phase delete: deleteRows flags rows through markDeleted, and purgeDeleted
 * later removes them through purgeMarked. SQLite failures surface as StorageException.
 */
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
 * Compiles a fresh statement on every call and keeps no state besides the lock and the database
 * reference.
 */
public class SqliteDatabaseStore implements StorageDao {
    /**
     * Monitor supplied by the caller; any other code synchronizing on the same object is
     * serialized with this store's locked operations.
     */
    private final Object lock;
    /**
     * Null until initialize runs, and assigned there without taking the lock.
     */
    private SQLiteDatabase database;

    public SqliteDatabaseStore(Object lock) {
        this.lock = lock;
    }

    /**
     * Guard run first inside each locked operation; throws when initialize was never called or was
     * given null.
     */
    private void checkOpen() {
        if (this.database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    /**
     * Called by updateOrInsert after its UPDATE matched no row; synchronized is reentrant, so
     * taking the lock again while the caller holds it does not block.
     */
    private void insertRecord(String tableName, String label, byte[] secret) {
        synchronized (this.lock) {
            try {
                checkOpen();
                // Only the table name is spliced into the SQL text, inside single quotes; label
                // and secret are bound as parameters.
                SQLiteStatement statement = this.database.compileStatement("INSERT INTO '" + tableName + "' (id, record) VALUES(?, ?)");
                statement.bindString(1, label);
                statement.bindBlob(2, secret);
                // executeInsert reports failure as -1; the StorageException thrown here is caught
                // below and wrapped again, so callers see it as the cause of the outer one.
                if (statement.executeInsert() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    // Flags the file and every record belonging to it as deleted (val4=1)
    private void markDeleted(String tableName, String filename, String mainFilename) {
        synchronized (this.lock) {
            try {
                checkOpen();
                // Matches the row whose id is filename and also every row whose mainfile equals
                // mainFilename; deleteRows passes the same string for both, so "a" flags row a and
                // each row with mainfile "a".
                SQLiteStatement statement = this.database.compileStatement("UPDATE '" + tableName + "' SET val4=1 WHERE id=? OR mainfile=?");
                statement.bindString(1, filename);
                statement.bindString(2, mainFilename);
                // Zero matching rows counts as an error, and the message is then repeated in the
                // wrapping exception below.
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    // Removes the records flagged by markDeleted
    private void purgeMarked(String tableName) {
        synchronized (this.lock) {
            try {
                checkOpen();
                // This is the second step of a two-phase delete. Rows flagged by deleteRows stay
                // in the table until purgeDeleted runs this.
                this.database.compileStatement("DELETE FROM '" + tableName + "' WHERE val4=1").execute();
            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Takes no lock itself; loadByKey calls it inside its own locked block, and the caller must
     * close the returned cursor.
     */
    private Cursor queryRecords(String tableName, String filename, String[] columns) {
        if (this.database != null) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            // With a null filename no WHERE clause is added, so every row of the table comes back.
            if (filename != null) {
                builder.appendWhere("id=");
                // appendWhereEscapeString quotes the value as an SQL string literal, so a name
                // containing a quote still yields valid SQL.
                builder.appendWhereEscapeString(filename);
            }
            return builder.query(this.database, columns, null, null, null, null, null);
        }
        throw new StorageException("Unable to open database");
    }

    @Override
    public void initialize(SQLiteDatabase database) {
        // Only stores the reference; it neither opens nor closes anything, and a later call
        // replaces the database used by all methods.
        this.database = database;
    }

    @Override
    public boolean tableExists(String tableName) {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                // sqlite_master covers only the main schema, so tables inside a database attached
                // through attachDatabase are not found.
                cursor = this.database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
                if (cursor == null) {
                    return false;
                }
                // DISTINCT collapses the result to at most one row, so any positive count means
                // the table is present.
                return cursor.getCount() > 0;
            } catch (Exception e) {
                throw new StorageException("error while check if database table is existing", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void createTable(String tableName) {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // id is the primary key, so a table holds at most one row per label; record
                // carries the secret blob.
                statement = this.database.compileStatement("CREATE TABLE '" + tableName + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void createFilesTable(String tableName) {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // Files tables add val4, the deletion flag that defaults to 0 so new rows start
                // unflagged, and mainfile, which defaults to NULL.
                statement = this.database.compileStatement("CREATE TABLE '" + tableName + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , val4 INTEGER DEFAULT 0, record BLOB, mainfile TEXT DEFAULT NULL)");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void dropTable(String tableName) {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // No IF EXISTS is used, so dropping an absent table fails and surfaces as
                // StorageException.
                statement = this.database.compileStatement("DROP TABLE '" + tableName + "'");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void enableAutoVacuum() {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // SQLite only applies a change of auto_vacuum to a database that has no tables yet
                // or after a VACUUM, so this belongs before the first createTable.
                statement = this.database.compileStatement("PRAGMA auto_vacuum = '1';");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("unable to set auto_vacuum", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void disableBusyTimeout() {
        // Runs without the lock, and a missing database throws directly instead of through
        // checkOpen.
        if (this.database != null) {
            Cursor cursor = this.database.rawQuery("PRAGMA busy_timeout = 0;", null);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.close();
                return;
            }
            return;
        }
        throw new StorageException("Unable to disable busy timeout");
    }

    @Override
    public void createIndex(String prefix, String tableName, String filename) {
        synchronized (this.lock) {
            try {
                checkOpen();
                // The index is named prefix_tableName and built on the table named by prefix, not
                // tableName; for example "files", "t1", "mainfile" gives CREATE INDEX files_t1 ON
                // files(mainfile).
                this.database.compileStatement("CREATE INDEX " + prefix + "_" + tableName + " ON " + prefix + "(" + filename + ")").execute();
            } catch (Exception e) {
                throw new StorageException("Error while create index", e);
            }
        }
    }

    @Override
    public long insertRow(String tableName, ShtFilename filename, ShtFilename otherFilename) throws StorageException {
        // Always throws; there is no code path that inserts a row here.
        throw new StorageException("Not Implemented in V2.3");
    }

    @Override
    public void updateOrInsert(String tableName, SecureData data) {
        synchronized (this.lock) {
            try {
                checkOpen();
                // Tries UPDATE first and falls back to insertRecord when no row has this label;
                // for example a new label matches 0 rows and is inserted, while an existing label
                // has its record replaced in place.
                SQLiteStatement statement = this.database.compileStatement("UPDATE '" + tableName + "' SET record=? WHERE id=?");
                statement.bindBlob(1, data.getSecret());
                statement.bindString(2, data.getLabel());
                if (statement.executeUpdateDelete() <= 0) {
                    insertRecord(tableName, data.getLabel(), data.getSecret());
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public PlainCredential loadById(String tableName, int index) throws StorageException {
        // Always throws; rows can only be loaded by label through loadByKey.
        throw new StorageException("Not Implemented in V2.3");
    }

    @Override
    public PlainCredential loadByKey(String tableName, String label) {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                // A null label would drop the id filter and select every row, which the count
                // check below then rejects once there is more than one row.
                cursor = queryRecords(tableName, label, new String[]{"record"});
                int count = cursor.getCount();
                // Since id is the primary key, more than one row cannot come from a table created
                // by createTable; absent labels return null.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    // The returned credential carries the label that was passed in, not a value
                    // read back from the row.
                    return new PlainCredential(label, cursor.getBlob(cursor.getColumnIndex("record")));
                } else {
                    return null;
                }
            } catch (Exception e) {
                // Every failure, including the count error above, is rethrown as a generic
                // StorageException without its cause.
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public List queryNames(String tableName) {
        ArrayList<String> files = new ArrayList<>();
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                // Selects only rows that are their own main file; with rows (a, mainfile a) and
                // (b, mainfile a) the result is [a], and rows with a NULL mainfile never match.
                builder.appendWhere("id=mainfile");
                cursor = builder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                // There is no filter on val4, so rows already flagged for deletion are still
                // returned.
                if (cursor.getCount() > 0) {
                    int idIndex = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        files.add(cursor.getString(idIndex));
                        cursor.moveToNext();
                    }
                }
                return files;
            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void saveEntity(String tableName, SecureCredential credential) {
        try {
            // Both names are resolved before the lock is taken; a FileNameException from
            // getFilename is wrapped as StorageException at the outer catch.
            String label = credential.getLabel();
            String mainFilename = credential.getSecondary().getFilename();
            synchronized (this.lock) {
                try {
                    checkOpen();
                    // INSERT OR REPLACE deletes any row with the same id and inserts a new one, so
                    // columns not listed here, val4 included, return to their defaults and a
                    // flagged row becomes unflagged.
                    SQLiteStatement statement = this.database.compileStatement("INSERT OR REPLACE INTO " + tableName + " (id, record, mainfile) VALUES(?, ?, ?)");
                    statement.bindString(1, label);
                    statement.bindBlob(2, credential.getSecret());
                    statement.bindString(3, mainFilename);
                    if (statement.executeInsert() == -1) {
                        throw new StorageException("Error while inserting data");
                    }
                } catch (Exception e) {
                    throw new StorageException("Error while inserting data", e);
                }
            }
        } catch (FileNameException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public SecureCredential queryEntity(String tableName, ShtFilename filename) {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                // Returns null when no row has this filename's id, and throws if more than one
                // does.
                cursor = this.database.rawQuery("SELECT record, mainfile FROM " + tableName + " WHERE id=?", new String[]{filename.getFilename()});
                int count = cursor.getCount();
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex("record");
                    String mainfilename = cursor.getString(cursor.getColumnIndex("mainfile"));
                    byte[] secret = cursor.getBlob(columnIndex);
                    ShtFilename mainFilename = null;
                    // A NULL mainfile column leaves the main filename null instead of parsing it.
                    if (mainfilename != null) {
                        mainFilename = ShtFilename.fromFilename(mainfilename);
                    }
                    // The first and last constructor arguments are the fixed values 0L and an
                    // empty array, not read from the row.
                    return new SecureCredential(0L, secret, filename, mainFilename, new byte[0]);
                } else {
                    return null;
                }
            } catch (Exception e) {
                // A parse failure from ShtFilename.fromFilename also ends here as a generic
                // exception without its cause.
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void updateEntity(String tableName, SecureCredential secureCredential) {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("UPDATE '" + tableName + "' SET record=? WHERE id=?");
                statement.bindBlob(1, secureCredential.getSecret());
                statement.bindString(2, secureCredential.getLabel());
                // Unlike updateOrInsert, an unknown label is not inserted here; it throws.
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("No rows modified");
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void deleteRows(String tableName, ShtFilename filename) throws StorageException {
        try {
            // checkOpen runs here outside the lock, and markDeleted then takes the lock itself for
            // the update.
            checkOpen();
            String filenameStr = filename.getFilename();
            // Passing the same name as id and as mainfile flags the file together with every row
            // that names it as main file.
            markDeleted(tableName, filenameStr, filenameStr);
        } catch (FileNameException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void purgeDeleted(String tableName) {
        // Rows disappear only when this runs after deleteRows; until then queryAll and queryNames
        // still list them.
        purgeMarked(tableName);
    }

    @Override
    public void deleteAllRows(String tableName) {
        synchronized (this.lock) {
            try {
                checkOpen();
                // Removes every row regardless of val4, with no two-phase flagging.
                this.database.compileStatement("DELETE FROM '" + tableName + "'").execute();
            } catch (Exception e) {
                throw new StorageException("Error while deleting data", e);
            }
        }
    }

    @Override
    public void commitTransaction() {
        synchronized (this.lock) {
            checkOpen();
            // This starts a non-exclusive transaction. It must be ended by beginTransaction to
            // commit, or by rollbackTransaction to roll back.
            this.database.beginTransactionNonExclusive();
        }
    }

    @Override
    public void beginTransaction() {
        synchronized (this.lock) {
            checkOpen();
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    @Override
    public void rollbackTransaction() {
        synchronized (this.lock) {
            checkOpen();
            // Ending without setTransactionSuccessful rolls back every change made since
            // commitTransaction.
            this.database.endTransaction();
        }
    }

    @Override
    public void attachDatabase(String path, String name) {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // The file at path becomes reachable under the schema name given. detachDatabase
                // detaches it under the same name.
                statement = this.database.compileStatement("ATTACH DATABASE '" + path + "' AS " + name);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("unable to attach database", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void detachDatabase(String name) {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // Must use the same schema name that was given to attachDatabase.
                statement = this.database.compileStatement("DETACH DATABASE " + name);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("unable to detach database", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void executeSql(String sql) {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();
                // Runs whatever statement text the caller supplies; any failure is reported with
                // the same "unable to migrate data" message.
                statement = this.database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("unable to migrate data", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public List queryAll(String tableName) {
        ArrayList<String> files = new ArrayList<>();
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                cursor = builder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    int idIndex = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        files.add(cursor.getString(idIndex));
                        cursor.moveToNext();
                    }
                }
                return files;
            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public String getPath() {
        String path = "";
        if (this.database != null) {
            return this.database.getPath();
        }
        return path;
    }

    @Override
    public void changeId(String guid, String tableName, String oldLabel, String newLabel) {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("UPDATE " + tableName + " SET id=? where id=?");
                statement.bindString(1, newLabel);
                statement.bindString(2, oldLabel);
                // executeUpdateDelete returns the row count, so an absent oldLabel changes 0 rows
                // and returns normally, while a newLabel already in use fails the primary key and
                // is wrapped below.
                if (statement.executeUpdateDelete() == -1) {
                    throw new StorageException("Error while updating data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }
}
