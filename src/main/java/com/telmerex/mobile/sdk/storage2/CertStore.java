package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.channel.CardSession;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;
import com.telmerex.mobile.sdk.storage3.RecordStore;

/**
 * Storage layout of one version: table names and ids, per-field ids and names, and how records
 * are signed and checked. StorageManager holds one per mode.
 */
public abstract class CertStore {

    public enum Table {
        TABLE_SDK_CONFIG, TABLE_REGISTRATION, TABLE_FILES, TABLE_BLE_CONFIG, TABLE_DEVICE_INFO,
        TABLE_CERT_DATA, TABLE_LC_MESSAGES
    }

    public enum DbType {
        DB_SDK, DB_LC_MESSAGES
    }

    abstract String getTableName(Table table) throws StorageException;

    abstract int getTableId(Table table);

    abstract int getCertVersion(DataField field);

    abstract int getCertStatus(DataField field);

    abstract void save(SecureData data) throws StorageException;

    abstract void remove(SecureData data) throws StorageException;

    abstract String getCertFingerprint(DataField field) throws StorageException;

    abstract String getCertSubject(DataField field) throws StorageException;

    abstract int getCertSize(DataField field) throws StorageException;

    abstract LongRecord sign(DataField field, byte[] input) throws StorageException;

    abstract ExchangeRecord toRecord(SdkFile file);

    abstract PairRecord toCommand(LcMessage message);

    /**
     * Binds the key store and the record stores of the current mode; a layout that needs none
     * keeps this empty.
     */
    void initialize(CardSession cipher, RecordStore store, RecordStore messageStore) {
    }

    String getDbToken(DbType dbType) {
        return dbType.name();
    }

    /**
     * The default certificate of a slot. No certificates ship with the SDK: blanked values.
     */
    String getCertificate(DataField field) {
        return "";
    }
}
