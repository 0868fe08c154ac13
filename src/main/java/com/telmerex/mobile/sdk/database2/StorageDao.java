/*
 * Declares storage operations over an SQLite database passed in through initialize: creating,
 * indexing and dropping tables, writing, reading and deleting rows of credential and file-name
 * records, attaching other database files, and explicit transaction control. Only insertRow,
 * deleteRows, loadByKey and loadById declare the checked StorageException; the other calls declare
 * none.
 */
package com.telmerex.mobile.sdk.database2;

import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.plugin2.PlainCredential;
import com.telmerex.mobile.sdk.plugin2.SecureCredential;

import java.util.List;

public interface StorageDao {
    void initialize(SQLiteDatabase sqLiteDatabase);

    void rollbackTransaction();

    boolean tableExists(String str);

    void createFilesTable(String str);

    void createTable(String str);

    void dropTable(String str);

    void enableAutoVacuum();

    void disableBusyTimeout();

    void createIndex(String str, String str2, String str3);

    void changeId(String str, String str2, String str3, String str4);

    long insertRow(String str, ShtFilename shtFilename, ShtFilename shtFilename2) throws StorageException;

    void saveEntity(String str, SecureCredential secureCredential);

    void updateEntity(String str, SecureCredential secureCredential);

    void deleteRows(String str, ShtFilename shtFilename) throws StorageException;

    void attachDatabase(String str, String str2);

    void executeSql(String str);

    void updateOrInsert(String str, SecureData secureData);

    PlainCredential loadByKey(String str, String str2) throws StorageException;

    PlainCredential loadById(String str, int i) throws StorageException;

    SecureCredential queryEntity(String str, ShtFilename shtFilename);

    /**
     * Returns a raw List, so the compiler does not check element types and callers must cast each
     * element; queryNames has the same raw type.
     */
    List queryAll(String str);

    List queryNames(String str);

    void purgeDeleted(String str);

    void deleteAllRows(String str);

    void detachDatabase(String str);

    /**
     * beginTransaction and commitTransaction or rollbackTransaction are separate calls, so each
     * begin must be matched by an end, even when work in between throws.
     */
    void beginTransaction();

    void commitTransaction();

    String getPath();
}
