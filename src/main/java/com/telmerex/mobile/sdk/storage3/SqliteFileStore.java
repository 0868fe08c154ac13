/*
 * Stores SDK file and record rows in SQLite tables that share one nine-column layout, made by
 * createTable. A caller first points the store at a database with useWritableHelper or
 * useReadableHelper. Most public operations then check that a database is set and hold the shared
 * lock. They build and run SQL through the private query, insert and delete helpers. Failures
 * become a StorageException whose SdkStatus2 comes from translateError. Rows are keyed by id:
 * val0/val1 hold a tag and a label, val5/val6 hold two blobs, val3 holds an integer, and val2 is a
 * mark that markOldest sets and listMarked and removeMarked read.
 */
package com.telmerex.mobile.sdk.storage3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteFileStore implements RecordStore {

    /**
     * Monitor supplied by the creator; every synchronized block here uses it, so any other code
     * holding the same object is serialized with this store. Java monitors are reentrant, so
     * countRows can lock again while countRecords already holds it.
     */
    private final Object lock;
    /**
     * Set only by the two use*Helper methods and null until one of them runs, which
     * ensureDatabaseOpen reports as a GENERAL_ERROR.
     */
    private SQLiteDatabase database;

    public SqliteFileStore(final Object lock) {
        this.lock = lock;
    }

    /**
     * Checks only that a database reference was set, not that the database is still open.
     */
    private void ensureDatabaseOpen() {
        if (database == null) {
            SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Unable to open database");
            throw new StorageException(error);
        }
    }

    // Returns the stored record for the file, or null if none exists yet
    private ExchangeRecord readFile(final String table, final SdkFile sdkFile) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                // Looks up the row whose id equals the file's storage id; the projection is one
                // comma-joined string, which SQLite reads as five columns.
                cursor = queryById(table, sdkFile.getStorageId(), new String[]{"id, val0, val1, val5, val6"});
                int count = cursor.getCount();
                // id is the primary key, so at most one row is expected; more is reported as a
                // read error.
                if (count > 1) {
                    SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while reading file");
                    throw new StorageException(error);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    final int idIndex = cursor.getColumnIndex("id");
                    final int val0Index = cursor.getColumnIndex("val0");
                    final int val1Index = cursor.getColumnIndex("val1");
                    final int val5Index = cursor.getColumnIndex("val5");
                    final int val6Index = cursor.getColumnIndex("val6");
                    final int id = cursor.getInt(idIndex);
                    final String fileId = cursor.getString(val0Index);
                    final String fileDefinition = cursor.getString(val1Index);
                    final byte[] secret = cursor.getBlob(val5Index);
                    final byte[] extra = cursor.getBlob(val6Index);
                    cursor.close();
                    return new ExchangeRecord(id, secret, fileId, fileDefinition, extra);
                } else {
                    cursor.close();
                    return null;
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Binds the id as a string argument to 'id=?'. Callers hold the lock and must close the
     * returned cursor.
     */
    private Cursor queryById(final String table, final long id, final String[] selectedFields) {
        try {
            SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
            sqLiteQueryBuilder.setTables(table);
            final String tableIdSelection = "id=?";
            final String[] tableIdSelectionArgs = new String[]{String.valueOf(id)};
            final String groupBy = null;
            final String having = null;
            final String sortOrder = null;
            return sqLiteQueryBuilder.query(database, selectedFields, tableIdSelection, tableIdSelectionArgs, groupBy, having, sortOrder);
        } catch (Exception e) {
            SdkStatus2 error = translateError(e);
            throw new StorageException(error);
        }
    }

    /**
     * The selection text is used as given, with no bound arguments; listMarked passes 'val2=1'.
     */
    private Cursor queryWhere(final String table, final String[] projection, final String selection) {
        try {
            SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
            sqLiteQueryBuilder.setTables(table);
            final String[] tableIdSelectionArgs = null;
            final String groupBy = null;
            final String having = null;
            final String sortOrder = null;
            return sqLiteQueryBuilder.query(database, projection, selection, tableIdSelectionArgs, groupBy, having, sortOrder);
        } catch (Exception e) {
            SdkStatus2 error = translateError(e);
            throw new StorageException(error);
        }
    }

    /**
     * Selects the given columns of every row with no filter and no ordering.
     */
    private Cursor queryColumns(final String table, final String[] projection) {
        try {
            SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
            sqLiteQueryBuilder.setTables(table);
            final String selection = null;
            final String[] tableIdSelectionArgs = null;
            final String groupBy = null;
            final String having = null;
            final String sortOrder = null;
            return sqLiteQueryBuilder.query(database, projection, selection, tableIdSelectionArgs, groupBy, having, sortOrder);
        } catch (Exception e) {
            SdkStatus2 error = translateError(e);
            throw new StorageException(error);
        }
    }

    /**
     * sortOrder becomes the ORDER BY clause as given, such as 'id ASC' from listFlags.
     */
    private Cursor queryOrdered(final String table, final String[] projection, final String sortOrder) {
        try {
            SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
            sqLiteQueryBuilder.setTables(table);
            final String selection = null;
            final String[] tableIdSelectionArgs = null;
            final String groupBy = null;
            final String having = null;
            return sqLiteQueryBuilder.query(database, projection, selection, tableIdSelectionArgs, groupBy, having, sortOrder);
        } catch (Exception e) {
            SdkStatus2 error = translateError(e);
            throw new StorageException(error);
        }
    }

    /**
     * Returns a one-row cursor whose single column is aliased COUNT; COUNT(id) gives 0 for an
     * empty table.
     */
    private Cursor countRows(final String table) {
        synchronized (lock) {
            try {
                String countQuery = "SELECT COUNT(id) as COUNT from " + table;
                return database.rawQuery(countQuery, null);
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Tags the row 'FILE' in val0 with getFileIdLabel() in val1 when the file has a file id, and
     * 'DEF' with getFileDefinitionLabel() otherwise. The id is left to SQLite, and the new rowid
     * is returned.
     */
    private long insertSdkFile(final String tableNameExchange, final SdkFile file) {
        long id;
        try {
            SQLiteStatement statement;
            if (file.hasFileId()) {
                String insertSQL = "INSERT INTO " + tableNameExchange + " (val0, val1) VALUES('FILE', ?)";
                statement = database.compileStatement(insertSQL);
                statement.bindString(1, file.getFileIdLabel());
            } else {
                String insertSQL = "INSERT INTO " + tableNameExchange + " (val0, val1) VALUES('DEF', ?)";
                statement = database.compileStatement(insertSQL);
                statement.bindString(1, file.getFileDefinitionLabel());
            }
            // executeInsert returns the new rowid, or -1 when the insert failed.
            id = statement.executeInsert();
            if (id == -1) {
                SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                throw new StorageException(error);
            }
        } catch (Exception e) {
            SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data");
            throw new StorageException(error);
        }
        return id;
    }

    /**
     * Adds a row with only val2 and val3 set to 0 and all else at defaults. It returns the rowid
     * SQLite assigns, usually one past the largest id, e.g. 8 when ids 1 to 7 exist.
     */
    private long insertEmptyRow(final String exchangeTableName) {
        long id;
        try {
            String insertSQL = "INSERT INTO " + exchangeTableName + " (val2, val3) VALUES(0, 0)";
            SQLiteStatement statement = database.compileStatement(insertSQL);
            id = statement.executeInsert();
            if (id == -1) {
                SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                throw new StorageException(error);
            }
        } catch (Exception e) {
            SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data");
            throw new StorageException(error);
        }
        return id;
    }

    /**
     * Inserts with an explicit id taken from getTimestamp(), so an id that already exists fails on
     * the primary key; storeSecureData calls this only after its UPDATE matched no row.
     */
    private void insertFile(final String tableNameExchange, final SecureData securedData) {
        try {
            String insertSQL = "INSERT INTO '" + tableNameExchange + "' (id, val5, val6) VALUES(?, ?, ?)";
            SQLiteStatement statement = database.compileStatement(insertSQL);
            statement.bindLong(1, securedData.getTimestamp());
            statement.bindBlob(2, securedData.getSecret());
            statement.bindBlob(3, securedData.getNonce());
            long id = statement.executeInsert();
            if (id == -1) {
                SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                throw new StorageException(error);
            }
        } catch (Exception e) {
            SdkStatus2 error = translateError(e);
            throw new StorageException(error);
        }
    }

    /**
     * Removing zero rows counts as failure, so deleting an absent id throws instead of returning
     * quietly.
     */
    private void deleteRecord(final String table, final long recordId) {
        try {
            String updateSQL = "DELETE FROM '" + table + "' WHERE id=?";
            SQLiteStatement statement = database.compileStatement(updateSQL);
            statement.bindLong(1, recordId);
            long count = statement.executeUpdateDelete();
            if (count <= 0) {
                SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while removing data");
                throw new StorageException(error);
            }
        } catch (Exception e) {
            SdkStatus2 error = translateError(e);
            throw new StorageException(error);
        }
    }

    /**
     * Defaults to GENERAL_ERROR 'Error'; only SQLiteFullException is mapped to DEVICE_STORAGE_FULL
     * 'Disk full'. Both keep the caught exception.
     */
    private SdkStatus2 translateError(final Exception e) {
        SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
        if (e instanceof SQLiteFullException) {
            error = ErrorFactory.createError(ErrorCode.DEVICE_STORAGE_FULL, "Disk full", e);
        }
        return error;
    }

    /**
     * Both helper setters overwrite the same field without taking the lock, so the last call
     * decides which database all later operations use.
     */
    @Override
    public void useWritableHelper(DatabaseHelper dbHelper) {
        this.database = dbHelper.getPrimaryDatabase();
    }

    @Override
    public void useReadableHelper(DatabaseHelper dbHelper) {
        this.database = dbHelper.getSecondaryDatabase();
    }

    /**
     * There is no IF NOT EXISTS, so creating an existing table throws; hasTable can be checked
     * first. id INTEGER PRIMARY KEY is the rowid, which is why inserts without an id get one
     * assigned. val4 and val7 are not read or written elsewhere in this class.
     */
    @Override
    public void createTable(final String table) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                final String sql = "CREATE TABLE '" + table + "' (id INTEGER PRIMARY KEY, val0 TEXT DEFAULT NULL, val1 TEXT DEFAULT NULL, val2 INTEGER DEFAULT 0, val3 INTEGER DEFAULT 0, val4 INTEGER DEFAULT 0, val5 BLOB DEFAULT NULL, val6 BLOB DEFAULT NULL, val7 BLOB DEFAULT NULL)";
                final SQLiteStatement statement = database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * sqlite_master also lists indexes and triggers under their table's tbl_name, and DISTINCT
     * folds them into one row; any row means the name is present.
     */
    @Override
    public boolean hasTable(final String table) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                final String checkSQL = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = database.rawQuery(checkSQL, new String[]{table});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }
                return false;
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The index is named table_indexName and indexParams is pasted in as the column list, e.g.
     * ("t", "ts", "val3") gives 'CREATE INDEX t_ts on t (val3)'. Creating the same index twice
     * throws.
     */
    @Override
    public void createIndex(final String table, final String indexName, final String indexParams) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                String sql = "CREATE INDEX " + table + "_" + indexName + " on " + table + " (" + indexParams + ")";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Sets auto_vacuum to 1 (full). SQLite applies a change away from none only before any table
     * exists or after a VACUUM, so this belongs before createTable.
     */
    @Override
    public void enableAutoVacuum() {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                String sql = "PRAGMA auto_vacuum = '1';";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Dropping a table that does not exist throws, and the error passes through translateError.
     */
    @Override
    public void dropTable(final String table) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                String dropSQL = "DROP TABLE '" + table + "'";
                SQLiteStatement statement = database.compileStatement(dropSQL);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Deletes the row whose id equals flag, through deleteRecord, so an absent id raises an error.
     */
    @Override
    public void setRecordTimestamp(final String table, final long flag) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                deleteRecord(table, flag);
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    @Override
    public void deleteRecord(String table, String fileDefLabel) throws StorageException {
        SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.4");
        throw new StorageException(error);
    }

    /**
     * Reads the COUNT column of the single row from countRows, e.g. 4 for a table holding four
     * rows.
     */
    @Override
    public int countRecords(final String table) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                cursor = countRows(table);
                cursor.moveToFirst();
                final int totalIndex = cursor.getColumnIndex("COUNT");
                final int totalRecords = cursor.getInt(totalIndex);
                cursor.close();
                return totalRecords;
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * beginTransactionNonExclusive opens an immediate transaction. Each begin needs exactly one
     * matching commitTransaction or endTransaction. The lock is held only during each call, not
     * across the whole transaction.
     */
    @Override
    public void beginTransaction() {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                database.beginTransactionNonExclusive();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Marks the transaction successful before ending it, so the work is committed; endTransaction
     * alone rolls it back.
     */
    @Override
    public void commitTransaction() {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    @Override
    public void endTransaction() {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                database.endTransaction();
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * The null check is inside the try, so its status is wrapped again by translateError. When
     * readFile finds a row for the storage id, the existing record's getTimestamp() is returned.
     * Otherwise a new tagged row is inserted and its SQLite-assigned id is returned, which need
     * not equal the storage id.
     */
    @Override
    public long saveFile(final String tableName, final SdkFile sdkFile) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                if (sdkFile == null) {
                    SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "SDK file is null");
                    throw new StorageException(error);
                }
                ExchangeRecord record = readFile(tableName, sdkFile);
                if (record == null) {
                    long id = insertSdkFile(tableName, sdkFile);
                    return id;
                } else {
                    return record.getTimestamp();
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Each call adds an empty row through insertEmptyRow and returns the new row's id; nothing is
     * read.
     */
    @Override
    public long getRecordSize(String table) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                long row = insertEmptyRow(table);
                return row;
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * The row is chosen by id = getTimestamp(), with the secret in val5 and the nonce in val6. For
     * example, if id 42 is absent the UPDATE changes no rows, and insertFile then creates row 42
     * with the same values.
     */
    @Override
    public void storeSecureData(final String tableName, final SecureData securedData) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                String updateSQL = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(updateSQL);
                statement.bindBlob(1, securedData.getSecret());
                statement.bindBlob(2, securedData.getNonce());
                statement.bindLong(3, securedData.getTimestamp());
                long count = statement.executeUpdateDelete();
                // No existing row was updated, so insert a new one
                if (count <= 0) {
                    insertFile(tableName, securedData);
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * flag is used directly as the row id. Returns a LongRecord of id, val5 and val6, or null when
     * no row matches.
     */
    @Override
    public LongRecord getRecordByIndex(final String table, final int flag) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                cursor = queryById(table, flag, new String[]{"id, val5, val6"});
                int count = cursor.getCount();
                if (count > 1) {
                    SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + count);
                    throw new StorageException(error);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    final int idIndex = cursor.getColumnIndex("id");
                    final int val5Index = cursor.getColumnIndex("val5");
                    final int val6Index = cursor.getColumnIndex("val6");
                    final long id = cursor.getLong(idIndex);
                    final byte[] val5 = cursor.getBlob(val5Index);
                    final byte[] val6 = cursor.getBlob(val6Index);
                    cursor.close();
                    return new LongRecord(id, val5, val6);
                } else {
                    cursor.close();
                    return null;
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public LongRecord getRecordById(String table, String label) throws StorageException {
        SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.4");
        throw new StorageException(error);
    }

    /**
     * Returns each row as an ExchangeRecord with the same column mapping as readFile. Order is
     * whatever SQLite yields, since queryColumns sets no ORDER BY. An empty table gives an empty
     * list, not null.
     */
    @Override
    public ArrayList listRecords(final String table) {
        ArrayList<ExchangeRecord> recordSet = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                cursor = queryColumns(table, new String[]{"id, val0, val1, val5, val6"});
                if (cursor.getCount() > 0) {
                    final int idIndex = cursor.getColumnIndex("id");
                    final int val0Index = cursor.getColumnIndex("val0");
                    final int val1Index = cursor.getColumnIndex("val1");
                    final int val5Index = cursor.getColumnIndex("val5");
                    final int val6Index = cursor.getColumnIndex("val6");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final int id = cursor.getInt(idIndex);
                        final String fileId = cursor.getString(val0Index);
                        final String fileDefinition = cursor.getString(val1Index);
                        final byte[] secret = cursor.getBlob(val5Index);
                        final byte[] extra = cursor.getBlob(val6Index);
                        recordSet.add(new ExchangeRecord(id, secret, fileId, fileDefinition, extra));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return recordSet;
        }
    }

    /**
     * Unlike storeSecureData, a missing row is an error here: nothing is inserted when the UPDATE
     * matches no row.
     */
    @Override
    public void storeExchangeRecord(final String table, final ExchangeRecord record) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                String updateSQL = "UPDATE '" + table + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(updateSQL);
                statement.bindBlob(1, record.getSecret());
                statement.bindBlob(2, record.getNonce());
                statement.bindLong(3, record.getTimestamp());
                long count = statement.executeUpdateDelete();
                if (count <= 0) {
                    SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while storing file");
                    throw new StorageException(error);
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    @Override
    public void insertPairRecord(final String table, final PairRecord entity) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                // The row is picked by getTimestamp(), and getEnd() is stored in val3. listMarked
                // later returns val3 as the second PairRecord value and val5/val6 as the two
                // blobs.
                String updateSQL = "UPDATE '" + table + "' SET val3=?, val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(updateSQL);
                statement.bindLong(1, entity.getEnd());
                statement.bindBlob(2, entity.getSecret());
                statement.bindBlob(3, entity.getNonce());
                statement.bindLong(4, entity.getTimestamp());
                long count = statement.executeUpdateDelete();
                if (count <= 0) {
                    SdkStatus2 error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while storing lc message");
                    throw new StorageException(error);
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Collects val3 of every row in ascending id order; rows made by insertEmptyRow give 0 until
     * insertPairRecord sets val3.
     */
    @Override
    public List listFlags(String table) {
        ArrayList<Integer> result = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                cursor = queryOrdered(table, new String[]{"val3"}, "id ASC");
                if (cursor.getCount() > 0) {
                    final int val3Index = cursor.getColumnIndex("val3");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final int flag = cursor.getInt(val3Index);
                        result.add(flag);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    // Flags the given number of oldest rows (val2=1) for later removal
    @Override
    public int markOldest(final String table, final int distance) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                // The subquery picks the lowest ids, and rows already marked still count toward
                // the limit. For example, ids 3, 5, 9 and 12 with distance 2 mark 3 and 5 and
                // return 2. A negative LIMIT means no limit in SQLite, which marks every row.
                String updateSQL = "UPDATE '" + table + "' set val2=1 WHERE id IN (select id from '" + table + "' ORDER BY id ASC LIMIT ?)";
                SQLiteStatement statement = database.compileStatement(updateSQL);
                statement.bindLong(1, distance);
                int change = statement.executeUpdateDelete();
                return change;
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Deletes every row with val2=1 and returns how many went; unlike deleteRecord, zero is not an
     * error. Calling listMarked first shows which rows will be removed.
     */
    @Override
    public int removeMarked(final String table) {
        synchronized (lock) {
            try {
                ensureDatabaseOpen();
                String updateSQL = "DELETE FROM '" + table + "' where val2=1";
                SQLiteStatement statement = database.compileStatement(updateSQL);
                int change = statement.executeUpdateDelete();
                return change;
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            }
        }
    }

    /**
     * Builds a PairRecord of id, val3, val5 and val6 for each row with val2=1, in no set order. An
     * empty result gives an empty list, not null.
     */
    @Override
    public List listMarked(String table) {
        ArrayList<PairRecord> results = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureDatabaseOpen();
                cursor = queryWhere(table, new String[]{"id, val3, val5, val6"}, "val2=1");
                if (cursor.getCount() > 0) {
                    final int recordIdIndex = cursor.getColumnIndex("id");
                    final int importFlagIndex = cursor.getColumnIndex("val3");
                    final int dataIndex = cursor.getColumnIndex("val5");
                    final int secretIndex = cursor.getColumnIndex("val6");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final long recordId = cursor.getLong(recordIdIndex);
                        final long importFlag = cursor.getLong(importFlagIndex);
                        final byte[] data = cursor.getBlob(dataIndex);
                        final byte[] secret = cursor.getBlob(secretIndex);
                        results.add(new PairRecord(recordId, importFlag, data, secret));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus2 error = translateError(e);
                throw new StorageException(error);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return results;
        }
    }
}
