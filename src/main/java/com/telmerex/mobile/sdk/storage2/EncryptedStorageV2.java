/*
 * Maps storage tables and data fields to fixed names, ids and numbers, appends and checks a
 * 32-byte value on secret payloads, and packs files and messages into records for exchange. Every
 * cryptographic step goes through the CardSession held in cipher. Files are saved through the
 * counter store, and message sequence numbers come from the sequenceStore. initialize must set all
 * three before any other method runs. Until then, calls that use them hit a null reference, and
 * most of them wrap that as a StorageException.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.channel.CardSession;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;
import com.telmerex.mobile.sdk.serialization.SerializationException;
import com.telmerex.mobile.sdk.serialization.Serializer;
import com.telmerex.mobile.sdk.storage3.RecordStore;

import java.util.Arrays;

final class EncryptedStorageV2 extends CertStore {
    /**
     * Table names returned by getTableName. fileTable and messageTable are also the names that
     * toRecord and toCommand pass straight to the record stores, so changing them moves where
     * those records go.
     */
    private static String defaultTable = "AFSPV";
    private static String fileTable = "NRIVT";
    private static String messageTable = "WZBXN";

    /**
     * counter assigns storage ids to saved files, and sequenceStore supplies message sequence
     * numbers; both are set only by initialize.
     */
    private RecordStore counter = null;
    private RecordStore sequenceStore = null;
    private CardSession cipher = null;

    /**
     * Returns the session key from the card session; the byte[] is handed on unchanged as the last
     * argument of ExchangeRecord and PairRecord. Any failure, including a null cipher before
     * initialize, becomes a StorageException with GENERAL_ERROR and the original cause.
     */
    private byte[] readEncryptedBlob() throws StorageException {
        byte[] sessionKey;
        try {
            sessionKey = this.cipher.getSessionKey();
            return sessionKey;
        } catch (Exception e1) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e1);
            throw new StorageException(status, e1);
        }
    }

    @Override
    void initialize(CardSession cipher, RecordStore counter, RecordStore sequenceStore) {
        this.cipher = cipher;
        this.counter = counter;
        this.sequenceStore = sequenceStore;
    }

    @Override
    String getTableName(CertStore.Table table) throws StorageException {
        // Only TABLE_FILES and TABLE_LC_MESSAGES get their own names; the other five share
        // defaultTable. A null table makes the enum switch throw NullPointerException before any
        // case is checked.
        switch(table) {
            case TABLE_SDK_CONFIG:
                return defaultTable;
            case TABLE_REGISTRATION:
                return defaultTable;
            case TABLE_FILES:
                return fileTable;
            case TABLE_BLE_CONFIG:
                return defaultTable;
            case TABLE_DEVICE_INFO:
                return defaultTable;
            case TABLE_CERT_DATA:
                return defaultTable;
            case TABLE_LC_MESSAGES:
                return messageTable;
        }

        // Reached only by a constant with no case above, which is reported as an error rather than
        // a default name.
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "table not found");
        throw new StorageException(status);
    }

    @Override
    int getTableId(CertStore.Table table) {
        // The ids follow the same grouping as getTableName: files give 3, messages give 7 and
        // every shared-table entry gives 1.
        switch(table) {
            case TABLE_SDK_CONFIG:
                return 1;
            case TABLE_REGISTRATION:
                return 1;
            case TABLE_FILES:
                return 3;
            case TABLE_BLE_CONFIG:
                return 1;
            case TABLE_DEVICE_INFO:
                return 1;
            case TABLE_CERT_DATA:
                return 1;
            case TABLE_LC_MESSAGES:
                return 7;
        }

        // Unmatched constants return 10000 instead of throwing, unlike getTableName.
        return 10000;
    }

    @Override
    int getCertVersion(DataField certId) {
        // Per-table version fields map to the same numbers as getTableId for their table, for
        // example kFileDataVersion to 3 and kLcMessageDataVersion to 7.
        switch(certId) {
            case kSdkConfigDataVersion:
                return 1;
            case kRegistrationDataVersion:
                return 1;
            case kFileDataVersion:
                return 3;
            case kBleConfigDataVersion:
                return 1;
            case kDeviceInfoDataVersion:
                return 1;
            case kCertDataVersion:
                return 1;
            case kLcMessageDataVersion:
                return 7;
        }

        // Any other field, including the magic-word fields handled by getCertStatus, gives 10000.
        return 10000;
    }

    @Override
    int getCertStatus(DataField certId) {
        // Magic-word fields map to the same per-table numbers as getCertVersion, so the version
        // and magic-word values of a table always agree.
        switch(certId) {
            case kSdkConfigDataMagicWord:
                return 1;
            case kRegistrationDataMagicWord:
                return 1;
            case kFileDataMagicWord:
                return 3;
            case kBleConfigDataMagicWord:
                return 1;
            case kDeviceInfoDataMagicWord:
                return 1;
            case kCertDataMagicWord:
                return 1;
            case kLcMessageDataMagicWord:
                return 7;
        }

        return 10000;
    }

    @Override
    void save(SecureData data) throws StorageException {
        try {
            // The stored data becomes the secret followed by the wrap result, which remove expects
            // to be exactly 32 bytes. For example, a 10-byte secret gives a 42-byte output.
            byte[] secret = data.getSecret();
            byte[] crc;
            crc = this.cipher.wrap(secret);

            byte[] output = new byte[secret.length + crc.length];
            System.arraycopy(secret, 0, output, 0, secret.length);
            System.arraycopy(crc, 0, output, secret.length, crc.length);

            data.setData(output);
        } catch(Exception e) {
            // Any failure, including a null secret or cipher, is reported as GENERAL_ERROR with
            // the cause attached.
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(status, e);
        }
    }

    @Override
    void remove(SecureData data) throws StorageException {
        try {
            byte[] input = data.getSecret();
            // the last 32 bytes hold the check value computed over the payload
            byte[] crc = new byte[32];
            // Input shorter than 32 bytes gives a negative array size. The exception that follows
            // is caught below and reported as a StorageException.
            byte[] secret = new byte[input.length - 32];

            System.arraycopy(input, 0, secret, 0, input.length - 32);
            System.arraycopy(input, input.length - 32, crc, 0, 32);

            // The payload is wrapped again and compared byte by byte with the stored tail. This
            // only matches if wrap is deterministic for the same cipher and secret.
            if (!Arrays.equals(this.cipher.wrap(secret), crc)) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Error");
                throw new SerializationException(status);
            }

            // On success the data is replaced by the payload alone. A 42-byte input leaves the 10
            // bytes that save started with.
            data.setData(secret);
        } catch(Exception e) {
            // The INVALID_STORAGE_DATA error thrown above is also caught here, so callers see
            // GENERAL_ERROR with that error as the cause.
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new StorageException(status, e);
        }
    }

    @Override
    String getCertFingerprint(DataField certId) throws StorageException {
        // Only the magic-word fields of the config, files and messages tables have a fingerprint;
        // every other field throws.
        switch(certId) {
            case kSdkConfigDataMagicWord:
                return "WMJYL";
            case kFileDataMagicWord:
                return "HHPHM";
            case kLcMessageDataMagicWord:
                return "FJEAI";
        }

        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error");
        throw new StorageException(status);
    }

    @Override
    String getCertSubject(DataField certId) throws StorageException {
        // Throws for every field, so callers must not depend on a subject value from this store.
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not implemented in V2.4");
        throw new StorageException(status);
    }

    @Override
    int getCertSize(DataField certId) throws StorageException {
        // Per-table fields use blocks of five numbers in the order Iv, Version, Key, MagicWord,
        // KeyVersion. The SDK config block starts at 100, and each later table starts five higher,
        // up to 130 to 134 for messages. Table secrets take 137 to 143, certificate slots 500 to
        // 505, and registration, BLE and device fields use the 200, 300 and 400 ranges.
        switch(certId) {
            case kSdkConfigDataVersion:
                return 101;
            case kRegistrationDataVersion:
                return 106;
            case kFileDataVersion:
                return 111;
            case kBleConfigDataVersion:
                return 116;
            case kDeviceInfoDataVersion:
                return 121;
            case kCertDataVersion:
                return 126;
            case kLcMessageDataVersion:
                return 131;
            case kSdkConfigDataMagicWord:
                return 103;
            case kRegistrationDataMagicWord:
                return 108;
            case kFileDataMagicWord:
                return 113;
            case kBleConfigDataMagicWord:
                return 118;
            case kDeviceInfoDataMagicWord:
                return 123;
            case kCertDataMagicWord:
                return 128;
            case kLcMessageDataMagicWord:
                return 133;
            case kSdkConfigDataIv:
                return 100;
            case kRegistrationDataIv:
                return 105;
            case kFileDataIv:
                return 110;
            case kBleConfigDataIv:
                return 115;
            case kDeviceInfoDataIv:
                return 120;
            case kCertDataIv:
                return 125;
            case kLcMessageDataIv:
                return 130;
            case kSdkConfigDataKey:
                return 102;
            case kRegistrationDataKey:
                return 107;
            case kFileDataKey:
                return 112;
            case kBleConfigDataKey:
                return 117;
            case kDeviceInfoDataKey:
                return 122;
            case kCertDataKey:
                return 127;
            case kLcMessageDataKey:
                return 132;
            case kSdkConfigDataKeyVersion:
                return 104;
            case kRegistrationDataKeyVersion:
                return 109;
            case kFileDataKeyVersion:
                return 114;
            case kBleConfigDataKeyVersion:
                return 119;
            case kDeviceInfoDataKeyVersion:
                return 124;
            case kCertDataKeyVersion:
                return 129;
            case kLcMessageDataKeyVersion:
                return 134;
            case kCurrentSecurityCategory:
                return 135;
            case kSdkConfigDataTableSecret:
                return 137;
            case kRegistrationDataTableSecret:
                return 138;
            case kFileDataTableSecret:
                return 139;
            case kBleConfigDataTableSecret:
                return 140;
            case kDeviceInfoDataTableSecret:
                return 141;
            case kCertDataTableSecret:
                return 142;
            case kLcMessageDataTableSecret:
                return 143;
            case kCertSlot1:
                return 500;
            case kCertSlot2:
                return 501;
            case kCertSlot3:
                return 502;
            case kCertSlot4:
                return 503;
            case kCertSlot5:
                return 504;
            case kCertSlot6:
                return 505;
            case kIsRegistered:
                return 200;
            case kBleRegistered:
                return 201;
            case kHceRegistered:
                return 202;
            case kMobileInstanceId:
                return 203;
            case kMobileAppId:
                return 204;
            case kDeviceId:
                return 205;
            case kMetadataVersion:
                return 206;
            case kBleRole:
                return 300;
            case kRSSI:
                return 301;
            case kBlePowerLevel:
                return 302;
            case kPhoneVendor:
                return 400;
            case kPhoneModel:
                return 401;
            case kOsVersion:
                return 402;
            case kSdkVersion:
                return 403;
            case kPushType:
                return 404;
            case kPushToken:
                return 405;
            case kBleSupported:
                return 406;
            case kHceSupported:
                return 407;
            case kOsType:
                return 408;
            case kDeviceInfoSecurityCategory:
                return 409;
        }

        // Fields with no case here throw, so sign also fails for them.
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error");
        throw new StorageException(status);
    }

    @Override
    LongRecord sign(DataField certId, byte[] input) throws StorageException {
        try {
            // The field's number from getCertSize goes into the record as its first argument,
            // together with the input and the current session key. An unknown field fails here
            // before the session key is read.
            int version = getCertSize(certId);
            byte[] sessionKey = this.cipher.getSessionKey();
            return new LongRecord(version, input, sessionKey);
        } catch(Exception e1) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e1);
            throw new StorageException(status, e1);
        }
    }

    @Override
    ExchangeRecord toRecord(SdkFile file) {
        // The inner catch turns checked failures into StorageException. The outer catch rethrows
        // any throwable through sneakyThrow, because this override declares no checked exceptions.
        try {
            try {
                // The JSON form is serialized before the save, so a file that cannot be converted
                // is never written to the store.
                byte[] serialized = Serializer.serializeString(SdkFile.toJson(file).toString());
                // The save must come first, because the id it returns is stored on the file and
                // used as the record id.
                long id = counter.saveFile(fileTable, file);
                byte[] blob = this.readEncryptedBlob();
                file.setStorageId(id);

                String type;
                String label;
                // A file with a file id is tagged FILE and labelled by that id. Otherwise it is
                // tagged DEF and labelled by its definition label.
                if (file.hasFileId()) {
                    type = "FILE";
                    label = file.getFileIdLabel();
                } else {
                    type = "DEF";
                    label = file.getFileDefinitionLabel();
                }

                return new ExchangeRecord(id, serialized, type, label, blob);
            } catch(Exception e1) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e1);
                throw new StorageException(status, e1);
            }
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    PairRecord toCommand(LcMessage msg) {
        try {
            try {
                byte[] serialized = Serializer.serializeString(LcMessage.toJson(msg).toString());
                long size = serialized.length;
                // The current record size of the message table is used as the next sequence
                // number. For example, with 4 stored records the new message gets 4, which assumes
                // each message adds one record before the next call.
                long sequenceNumber = sequenceStore.getRecordSize(messageTable);
                byte[] keyTableBlob = readEncryptedBlob();
                return new PairRecord(sequenceNumber, size, serialized, keyTableBlob);
            } catch(Exception e1) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e1);
                throw new StorageException(status, e1);
            }
        } catch(Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached at runtime. It is only
            // there to satisfy the compiler's return-path check.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, this cast is not checked at runtime, so the original throwable,
        // checked or not, leaves unchanged.
        throw (T) thrown;
    }
}
