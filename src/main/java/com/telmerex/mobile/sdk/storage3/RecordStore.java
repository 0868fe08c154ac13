/*
 * Declares the storage operations the SDK runs on record tables: choosing which helper's database
 * to use, table and index management, transactions, keyed upsert and lookup of byte records, and a
 * pair-record queue. In that queue, rows are first marked by age and then removed in a separate
 * step. Implementations need a helper set before any other call.
 */
package com.telmerex.mobile.sdk.storage3;

import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;

import java.util.ArrayList;
import java.util.List;

public interface RecordStore {
    void useWritableHelper(DatabaseHelper helper);
    void useReadableHelper(DatabaseHelper helper);

    void createTable(String tableName);
    boolean hasTable(String tableName);
    void createIndex(String tableName, String indexSuffix, String columnName);
    void enableAutoVacuum();
    void dropTable(String tableName);
    void setRecordTimestamp(String tableName, long timestamp) throws StorageException;

    void deleteRecord(String table, String uid) throws StorageException;
    int countRecords(String table);

    /**
     * beginTransaction is paired with exactly one of commitTransaction or endTransaction; ending
     * without committing rolls the work back.
     */
    void beginTransaction();
    void commitTransaction();
    void endTransaction();

    long saveFile(String table, SdkFile sdkFile) throws StorageException;
    long getRecordSize(String table) throws StorageException;

    void storeSecureData(String table, SecureData data);
    LongRecord getRecordByIndex(String table, int index) throws StorageException;
    LongRecord getRecordById(String table, String uid) throws StorageException;

    ArrayList<ExchangeRecord> listRecords(String table);
    void storeExchangeRecord(String table, ExchangeRecord exchangeRecord);

    void insertPairRecord(String table, PairRecord pairRecord);
    List listFlags(String table);
    /**
     * markOldest only flags rows and removeMarked deletes the flagged ones, so listMarked can read
     * the batch in between.
     */
    int markOldest(String table, int count);
    int removeMarked(String table);
    List<PairRecord> listMarked(String table);
}
