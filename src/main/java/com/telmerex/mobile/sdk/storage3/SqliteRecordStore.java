/*
 * Implements RecordStore on an Android SQLiteDatabase taken from a DatabaseHelper. Each database
 * operation synchronizes on a lock object supplied by the caller, runs checkOpen, and wraps any
 * failure in a StorageException built by toError. Keyed tables hold one blob per text id, written
 * through an update-then-insert upsert. The OWPAC table instead gets auto-assigned integer ids and
 * works as a queue whose oldest rows are flagged in val1 and later deleted. useWritableHelper or
 * useReadableHelper must run before anything else.
 */
package com.telmerex.mobile.sdk.storage3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class SqliteRecordStore implements RecordStore {
    /**
     * Monitor supplied by the caller; database operations run inside synchronized on it, so stores
     * built with the same object never interleave statements.
     */
    private final Object lock ;
    /**
     * Null until a use...Helper call; while it stays null, checkOpen and the private helpers
     * reject every operation.
     */
    private SQLiteDatabase database ;

    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    // constructor
    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    public SqliteRecordStore(Object lock) {
        this.lock = lock;
    }

    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    // public methods (implemented from interface)
    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    @Override
    public void useWritableHelper(DatabaseHelper helper){
        // Because getPrimaryDatabase reads the static field, this takes the primary singleton's
        // writable database whichever helper is passed.
        this.database = helper.getPrimaryDatabase() ;
    }

    @Override
    public void useReadableHelper(DatabaseHelper helper){
        // This is also a writable database, taken from the secondary singleton; the store has no
        // read-only connection.
        this.database = helper.getSecondaryDatabase() ;
    }

    // creates a record table; the OWPAC table gets an integer id and an additional val4 column
    @Override
    @SneakyThrows
    public void createTable(String tableName) {
        synchronized (lock) {
            // Only the exact name OWPAC gets the integer layout; INTEGER PRIMARY KEY makes id an
            // alias of rowid, so inserts that omit id receive the next number, which markOldest
            // and listFlags use as age order.
            boolean pairTable = tableName.equals("OWPAC") ;
            try {
                checkOpen();
                String queryAsString;
                if (pairTable) {
                    queryAsString = "CREATE TABLE '" + tableName + "'(id INTEGER PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB, val4 INTEGER DEFAULT 0, record BLOB)" ;
                } else{
                    // Other tables are keyed by caller-supplied text ids, as written by
                    // updateRecord and read by queryRecord. Without IF NOT EXISTS, creating a
                    // table that already exists fails and surfaces as a StorageException.
                    queryAsString = "CREATE TABLE '" + tableName + "'(id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)" ;
                }

                SQLiteStatement query = database.compileStatement(queryAsString) ;
                query.execute();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public boolean hasTable(String tableName) {
        synchronized (lock) {
            Cursor c = null;

            try {
                checkOpen();
                // sqlite_master lists indexes under their table's tbl_name as well, hence
                // DISTINCT; any returned row means the table exists.
                String statement = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                c = database.rawQuery(statement, new String[] { String.valueOf(tableName) });
                if (c != null) {
                    if (c.getCount() > 0) {
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                throw new StorageException(toError(e));
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Reached when the cursor has zero rows.
            return false;
        }
    }

    @Override
    @SneakyThrows
    public void createIndex(String table, String suffix, String columnToIndex) {
        synchronized (lock) {
            try {
                checkOpen();
                // The index is named table_suffix, so table OWPAC with suffix val4 gives
                // OWPAC_val4. Reusing an existing index name makes the statement fail.
                String statement = "CREATE INDEX " + table + "_" + suffix + " on " + table + " (" + columnToIndex + ")";
                SQLiteStatement query = database.compileStatement(statement);
                query.execute();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public void enableAutoVacuum() {
        synchronized (lock) {
            try {
                checkOpen();
                // SQLite applies a change to auto_vacuum only before the first table is created or
                // after a VACUUM, so this must run before createTable to take effect.
                SQLiteStatement query = database.compileStatement("PRAGMA auto_vacuum = '1';") ;
                query.execute();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public void dropTable(String tableName) {
        synchronized (lock) {
            try {
                checkOpen();
                // There is no IF EXISTS, so dropping a missing table raises a StorageException.
                String queryAsString = "DROP TABLE '" + tableName + "'" ;
                SQLiteStatement query = database.compileStatement(queryAsString) ;
                query.execute();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    public void setRecordTimestamp(String tableName, long currentTimeUtc) throws StorageException{
        throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    // delete one record
    @Override
    @SneakyThrows
    public void deleteRecord(String tableName, String recordId) {
        synchronized (lock) {
            try {
                checkOpen();
                // removeRecord throws when no row matched, so deleting an unknown id is an error
                // rather than a no-op. Its StorageException is caught below and rewrapped as
                // GENERAL_ERROR, with it as cause.
                removeRecord(tableName, recordId);
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    // get # of records
    @Override
    @SneakyThrows
    public int countRecords(String tableName) {
        synchronized (lock) {
            Cursor cursor = null;

            try {
                checkOpen();
                // A null id adds no WHERE clause, so the cursor spans every row and only its count
                // is used.
                cursor = queryRecord(tableName, null);
                return cursor.getCount();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public void beginTransaction() {
        synchronized (lock) {
            try {
                checkOpen();
                // Non-exclusive (IMMEDIATE) mode takes the write lock at once but lets other
                // connections keep reading.
                database.beginTransactionNonExclusive();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public void commitTransaction() {
        synchronized (lock) {
            try {
                checkOpen();
                // Marking success before endTransaction makes the end commit instead of rolling
                // back.
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public void endTransaction() {
        synchronized (lock) {
            try {
                checkOpen();
                // Without setTransactionSuccessful, this rolls back everything since
                // beginTransaction; with no open transaction it throws, which surfaces as a
                // StorageException.
                database.endTransaction();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    public long saveFile(String table, SdkFile file) throws StorageException {
        throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public long getRecordSize(String table) throws StorageException {
        throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    @SneakyThrows
    public void storeSecureData(String table, SecureData data) {
        synchronized (lock) {
            try {
                checkOpen();
                // The label becomes the row id and the secret the stored blob; an existing row
                // with that id is overwritten, otherwise a new one is inserted.
                updateRecord(table, data.getLabel(), data.getSecret()) ;
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    public LongRecord getRecordByIndex(String table, int recordIndex) throws StorageException {
        throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    @SneakyThrows
    public LongRecord getRecordById(String table, String recordId) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                cursor = queryRecord(table, recordId) ;
                int recordCount = cursor.getCount();
                // id is the primary key, so at most one row is expected. More raises an error,
                // which the catch below rewraps as GENERAL_ERROR.
                if (recordCount > 1) {
                    throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + recordCount)) ;
                } else
                if (recordCount == 1) {
                    cursor.moveToFirst() ;
                    // queryRecord selects only the record column, so the id in the result is the
                    // argument, not a value read back.
                    return new LongRecord(recordId, cursor.getBlob(cursor.getColumnIndex("record"))) ;
                } else{
                    // An unknown id yields null rather than an exception.
                    return null;
                }
            } catch (Exception e) {
                throw new StorageException(toError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    // public methods
    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    @Override
    @SneakyThrows
    public ArrayList listRecords(String table) {
        synchronized (lock) {
            List<ExchangeRecord> result = new ArrayList<ExchangeRecord>();
            Cursor cursor = null;

            try {
                checkOpen();
                // Rows arrive by id in descending text order; ids b, a10 and a2 are read as b, a2,
                // a10, because the character 2 sorts after 1.
                cursor = queryAll(table) ;
                // An empty table skips the loop and returns the empty list.
                if (cursor.getCount()>0){
                    int idColumn     = cursor.getColumnIndex("id");
                    int recordColumn = cursor.getColumnIndex("record");

                    cursor.moveToFirst() ;
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(idColumn);
                        byte[] secureData = cursor.getBlob(recordColumn);
                        result.add(new ExchangeRecord(id, secureData));
                        cursor.moveToNext();
                    }
                }
                // result was created as an ArrayList, so this cast cannot fail.
                return (ArrayList) result;
            } catch (Exception e) {
                throw new StorageException(toError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public void storeExchangeRecord(String table, ExchangeRecord record) {
        synchronized (lock) {
            try {
                checkOpen();
                // This is the same upsert as storeSecureData, keyed by the record's label.
                updateRecord(table, record.getLabel(), record.getSecret()) ;
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    // -------- -------- -------- -------- -------- -------- -------- --------
    // pair record tables
    // -------- -------- -------- -------- -------- -------- -------- --------
    @Override
    @SneakyThrows
    public void insertPairRecord(String table, PairRecord record) {
        synchronized (lock) {
            try {
                checkOpen();
                // id is omitted so SQLite assigns the next integer key, which fixes the row's
                // place in age order; val1 keeps its default 0, meaning not yet marked.
                String statementQuery = "INSERT INTO '" + table + "' (record, val4) VALUES(?, ?)";
                SQLiteStatement statement = database.compileStatement(statementQuery);
                statement.bindBlob(1, record.getSecret());
                statement.bindLong(2, record.getEnd());

                long row = statement.executeInsert();
                // executeInsert returns -1 when no row was inserted; the error thrown here is
                // caught below and rewrapped.
                if (row == -1) {
                    throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data")) ;
                }
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public List listFlags(String table) {
        synchronized (lock) {
            List<Integer> result = new ArrayList<Integer>();
            Cursor cursor = null;

            try {
                checkOpen();
                // Returns val4 of every row, oldest first, so list position follows insertion
                // order, not the id value, since ids can have gaps.
                cursor = database.query(table, new String[] {  "val4"}, null, null, null, null, "id ASC");
                if (cursor.getCount() > 0) {
                    int f_column = cursor.getColumnIndex("val4");

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int val0 = cursor.getInt(f_column);
                        result.add(val0);
                        cursor.moveToNext();
                    }
                }
                return result ;
            } catch (Exception e) {
                throw new StorageException(toError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    @SneakyThrows
    public int markOldest(String table, int count) {
        synchronized (lock) {
            try {
                checkOpen();
                // The subquery takes the count smallest ids, which are the oldest rows. For
                // example, ids 3, 4, 7, 9 with count 2 set val1 on 3 and 4. Rows that are already
                // marked still count toward the limit, count 0 marks nothing, and a negative count
                // marks every row, because SQLite treats a negative LIMIT as none. The result is
                // the number of rows matched.
                String statementQuery = "UPDATE '" + table + "' set val1=1 WHERE id IN (select id from '" + table + "' ORDER BY id ASC LIMIT ?)";
                SQLiteStatement statement = database.compileStatement(statementQuery);
                statement.bindLong(1, count);
                return statement.executeUpdateDelete();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public int removeMarked(String table) {
        synchronized (lock) {
            try {
                checkOpen();
                // Returns how many rows were deleted; when nothing is marked this is 0 and, unlike
                // removeRecord, no error is raised.
                String statementQuery = "DELETE FROM '" + table + "' where val1=1";
                SQLiteStatement statement = database.compileStatement(statementQuery);
                return statement.executeUpdateDelete();
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }
    }

    @Override
    @SneakyThrows
    public List listMarked(String table) {
        synchronized (lock) {
            List<PairRecord> result = new ArrayList<PairRecord>();
            Cursor cursor = null;

            try {
                checkOpen();
                // The single string "id, val4, record" is passed into the SELECT list as is and
                // yields three columns. There is no ORDER BY, so the row order is left to SQLite.
                cursor = database.query(table, new String[] { "id, val4, record"}, "val1=1", null, null, null, null);

                if (cursor.getCount() > 0) {
                    int id_column      = cursor.getColumnIndex("id");
                    int f_column       = cursor.getColumnIndex("val4");
                    int record_column  = cursor.getColumnIndex("record");

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // The fourth PairRecord argument is filled with an empty array, since the
                        // table stores nothing for it.
                        int val0 = cursor.getInt(id_column);
                        long val4 = cursor.getLong(f_column);
                        byte[] record = cursor.getBlob(record_column);
                        result.add(new PairRecord(val0, val4, record, new byte[] {}));
                        cursor.moveToNext();
                    }
                }
                return result ;
            } catch (Exception e) {
                throw new StorageException(toError(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    // support
    // ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    @SneakyThrows
    private void checkOpen() {
        // Every public operation calls this guard first inside the lock, so a missing database
        // surfaces as a StorageException.
        if (database == null) {
            throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
    }

    @SneakyThrows
    private Cursor queryRecord(String table, String id) {
        if (database != null) {
            SQLiteQueryBuilder storage = new SQLiteQueryBuilder() ;
            storage.setTables(table) ;
            if (id != null) {
                storage.appendWhere("id=") ;
                // The id is quoted as an SQL string literal, so o'k becomes 'o''k' and cannot end
                // the literal early.
                storage.appendWhereEscapeString(id) ;
            }
            String[] columns = new String[] { "record" } ;
            // The descending id order matters only when id is null and every row comes back.
            return storage.query(database, columns, null, null, null, null, "id DESC") ;
        } else{
            throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database")) ;
        }
    }

    @SneakyThrows
    private Cursor queryAll(String table) {
        if (database != null) {
            SQLiteQueryBuilder storage = new SQLiteQueryBuilder() ;
            storage.setTables(table) ;
            // As in listMarked, one string containing a comma yields two columns, id and record.
            String[] columns = new String[] { "id, record" } ;
            return storage.query(database, columns, null, null, null, null, "id DESC") ;
        } else{
            throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database")) ;
        }
    }

    @SneakyThrows
    private void insertRecord(String table, String id, byte[] data) {
        if (database != null) {
            try {
                // Called only from updateRecord after its UPDATE matched nothing, so the id should
                // be new; an existing id would break the primary key and fail the insert.
                String insertStatement = "INSERT INTO '" + table + "' (id, record) VALUES(?, ?)";
                SQLiteStatement q = database.compileStatement(insertStatement);
                q.bindString(1, id);
                q.bindBlob(2, data);
                long insert0 = q.executeInsert();
                if (insert0 == -1) {
                    throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data")) ;
                }
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }else{
            throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database")) ;
        }
    }

    // updates the record, inserts it when no row was updated
    @SneakyThrows
    private void updateRecord(String table, String id, byte[] data) {
        if (database != null) {
            try {
                String statement = "UPDATE '" + table + "' SET record=? WHERE id=?";
                SQLiteStatement query = database.compileStatement(statement);

                query.bindBlob(1, data);
                query.bindString(2, id);

                // Update first, then insert on zero rows: storing id a twice leaves one row
                // holding the second blob. Both steps run under the caller's lock, so no other
                // call on this store can insert the same id between them.
                int count = query.executeUpdateDelete();
                if (count<=0) {
                    insertRecord(table, id, data);
                }
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }else{
            throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database")) ;
        }
    }

    @SneakyThrows
    private void removeRecord(String table, String recordId) {
        if (database != null) {
            try {
                String statement = "DELETE FROM '" + table + "' WHERE id=?";
                SQLiteStatement query = database.compileStatement(statement);

                query.bindString(1, recordId);

                int count = query.executeUpdateDelete();
                // Zero deleted rows, for example an unknown id, counts as failure.
                if (count<=0) {
                    throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while removing data")) ;
                }
            } catch (Exception e) {
                throw new StorageException(toError(e));
            }
        }else{
            throw new StorageException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database")) ;
        }
    }

    private SdkStatus2 toError(Exception e) {
        // Failures default to GENERAL_ERROR with the exception as cause. Only an exception that is
        // itself an SQLiteFullException maps to DEVICE_STORAGE_FULL; one that arrives already
        // wrapped in a StorageException stays GENERAL_ERROR.
        SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
        if (e instanceof SQLiteFullException) {
            error = ErrorFactory.createError(ErrorCode.DEVICE_STORAGE_FULL, "Disk full", e);
        }
        return error;
    }
}
