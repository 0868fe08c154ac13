/*
 * Supplies the fixed lookup values that CertStore needs for each storage table and data field, and
 * serializes SDK files and LC messages to UTF-8 JSON records. Each table maps to a short name and
 * a numeric id, and that table's version and magic-word fields map to the same number, from 1 to
 * 7. getCertSubject names the fields it lists, and sign pairs that name with input bytes; only
 * magic-word fields also get a name from getCertFingerprint. Unknown keys either throw
 * StorageException or return 10000.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.serialization.ExchangeRecord;
import com.telmerex.mobile.sdk.serialization.LongRecord;
import com.telmerex.mobile.sdk.serialization.PairRecord;

import org.json.JSONObject;

import lombok.SneakyThrows;

final class StorageKeyMap extends CertStore {

	/**
	 * Each of the seven tables gets its own five-letter name; any other value throws
	 * StorageException with a general error.
	 */
	@Override
	String getTableName(Table table) throws StorageException {

		switch (table) {

			case TABLE_SDK_CONFIG:
				return "JDRJK";
			case TABLE_REGISTRATION:
				return "LHTEG";
			case TABLE_FILES:
				return "TPBYN";
			case TABLE_BLE_CONFIG:
				return "HVGAO";
			case TABLE_DEVICE_INFO:
				return "RUNWC";
			case TABLE_CERT_DATA:
				return "JPXBG";
			case TABLE_LC_MESSAGES:
				return "OWPAC";

			default:
				final SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "table not found");
				throw new StorageException(status);
		}
	}

	@Override
	int getTableId(Table table) {

		// Ids run 1 to 7, with certificate data at 4, BLE config at 5 and device info at 6;
		// anything else gets 10000.
		switch (table) {

			case TABLE_SDK_CONFIG:
				return 1;
			case TABLE_REGISTRATION:
				return 2;
			case TABLE_FILES:
				return 3;
			case TABLE_BLE_CONFIG:
				return 5;
			case TABLE_DEVICE_INFO:
				return 6;
			case TABLE_CERT_DATA:
				return 4;
			case TABLE_LC_MESSAGES:
				return 7;

			default:
				return 10000;
		}
	}

	@Override
	int getCertVersion(DataField df) {

		// Uses the same number as getTableId for the matching table; for example, kCertDataVersion
		// and TABLE_CERT_DATA both give 4.
		switch (df) {

			case kSdkConfigDataVersion:
				return 1;
			case kRegistrationDataVersion:
				return 2;
			case kFileDataVersion:
				return 3;
			case kBleConfigDataVersion:
				return 5;
			case kDeviceInfoDataVersion:
				return 6;
			case kCertDataVersion:
				return 4;
			case kLcMessageDataVersion:
				return 7;

			default:
				return 10000;
		}
	}

	@Override
	int getCertStatus(DataField df) {

		// Same numbering as getCertVersion, but keyed by the magic-word fields, so a version field
		// passed here falls to the default 10000.
		switch (df) {

			case kSdkConfigDataMagicWord:
				return 1;
			case kRegistrationDataMagicWord:
				return 2;
			case kFileDataMagicWord:
				return 3;
			case kBleConfigDataMagicWord:
				return 5;
			case kDeviceInfoDataMagicWord:
				return 6;
			case kCertDataMagicWord:
				return 4;
			case kLcMessageDataMagicWord:
				return 7;

			default:
				return 10000;
		}
	}

	@Override
	void save(SecureData data) {
	}

	@Override
	void remove(SecureData data) {
	}

	@Override
	String getCertFingerprint(DataField df) throws StorageException {

		// Only the seven magic-word fields have a name here; every other field throws.
		switch (df) {

			case kSdkConfigDataMagicWord:
				return "WMJYL";
			case kRegistrationDataMagicWord:
				return "RYIBO";
			case kFileDataMagicWord:
				return "HHPHM";
			case kBleConfigDataMagicWord:
				return "YNCRK";
			case kDeviceInfoDataMagicWord:
				return "BEXKM";
			case kCertDataMagicWord:
				return "IXPZN";
			case kLcMessageDataMagicWord:
				return "FJEAI";

			default: {

				final SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error");
				throw new StorageException(status);
			}
		}
	}

	@Override
	String getCertSubject(DataField df) throws StorageException {

		// Covers each table's version, magic-word, IV, key and key-version fields, plus the
		// certificate slots and device settings; a field outside these cases throws. The
		// magic-word fields get a different name here than from getCertFingerprint.
		switch (df) {

			case kSdkConfigDataVersion:
				return "CDVHX";
			case kRegistrationDataVersion:
				return "WSMMZ";
			case kFileDataVersion:
				return "TSRIU";
			case kBleConfigDataVersion:
				return "YONUT";
			case kDeviceInfoDataVersion:
				return "ZNWRW";
			case kCertDataVersion:
				return "BOFAJ";
			case kLcMessageDataVersion:
				return "YBTKZ";
			case kSdkConfigDataMagicWord:
				return "TOLYM";
			case kRegistrationDataMagicWord:
				return "NJRLJ";
			case kFileDataMagicWord:
				return "VVZMW";
			case kBleConfigDataMagicWord:
				return "YMKXY";
			case kDeviceInfoDataMagicWord:
				return "QTJQP";
			case kCertDataMagicWord:
				return "TYVEI";
			case kLcMessageDataMagicWord:
				return "ZXTAF";
			case kSdkConfigDataIv:
				return "VZZGG";
			case kRegistrationDataIv:
				return "GBDEJ";
			case kFileDataIv:
				return "GNMUQ";
			case kBleConfigDataIv:
				return "YBHEY";
			case kDeviceInfoDataIv:
				return "OMXXQ";
			case kCertDataIv:
				return "XLMUM";
			case kLcMessageDataIv:
				return "NJSGS";
			case kSdkConfigDataKey:
				return "FNCXI";
			case kRegistrationDataKey:
				return "LDDAB";
			case kFileDataKey:
				return "HLZGL";
			case kBleConfigDataKey:
				return "SSCVY";
			case kDeviceInfoDataKey:
				return "EATIO";
			case kCertDataKey:
				return "FILCM";
			case kLcMessageDataKey:
				return "MVPPR";
			case kSdkConfigDataKeyVersion:
				return "FSKSV";
			case kRegistrationDataKeyVersion:
				return "FFHBZ";
			case kFileDataKeyVersion:
				return "OYRDM";
			case kBleConfigDataKeyVersion:
				return "DBIYD";
			case kDeviceInfoDataKeyVersion:
				return "YZIRQ";
			case kCertDataKeyVersion:
				return "ZZATF";
			case kLcMessageDataKeyVersion:
				return "ZGUKU";
			case kCurrentSecurityCategory:
				return "FEFLA";
			case kCertSlot1:
				return "UZWEW";
			case kCertSlot2:
				return "AOSMK";
			case kCertSlot3:
				return "FCMCZ";
			case kCertSlot4:
				return "FIYJZ";
			case kCertSlot5:
				return "CEASO";
			case kCertSlot6:
				return "KMQUI";
			case kIsRegistered:
				return "FBOAO";
			case kBleRegistered:
				return "HLSJL";
			case kHceRegistered:
				return "IKOZH";
			case kMobileInstanceId:
				return "UWXTR";
			case kMobileAppId:
				return "TXXGD";
			case kDeviceId:
				return "RZCGT";
			case kMetadataVersion:
				return "STOCO";
			case kBleRole:
				return "FHZOD";
			case kRSSI:
				return "CCWFM";
			case kBlePowerLevel:
				return "CDTRZ";
			case kPhoneVendor:
				return "TQSCU";
			case kPhoneModel:
				return "FPUIB";
			case kOsVersion:
				return "NIAPE";
			case kSdkVersion:
				return "IGSPQ";
			case kPushType:
				return "QBQDJ";
			case kPushToken:
				return "HUEJX";
			case kBleSupported:
				return "UEJZW";
			case kHceSupported:
				return "XXAHE";
			case kOsType:
				return "LXQNF";
			case kDeviceInfoSecurityCategory:
				return "TQMPA";

			default: {

				final SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "error");
				throw new StorageException(status);
			}
		}
	}

	@Override
	int getCertSize(DataField df) throws StorageException {

		final SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Not implemented in V2.3");
		throw new StorageException(status);
	}

	@Override
	LongRecord sign(DataField df, byte[] input) throws StorageException {

		// An unknown field throws from getCertSubject before any record is built; otherwise the
		// record pairs that name with the input bytes.
		final String subject = getCertSubject(df);
		return new LongRecord(subject, input);
	}

	@Override
	@SneakyThrows
	ExchangeRecord toRecord(SdkFile msg) {

		try {

			msg.updateLabel();

			final JSONObject json = SdkFile.toJson(msg);
			final byte[] data = json.toString().getBytes("UTF-8");

			return new ExchangeRecord(msg.getLabel(), data);
		}
		catch (final Exception ex) {

			final SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);
			throw new StorageException(status, ex);
		}
	}

	/**
	 * The second argument is the payload's UTF-8 byte count, not its character count; for example,
	 * a JSON text of {} gives 2. Failures become StorageException, as in toRecord.
	 */
	@Override
	@SneakyThrows
	PairRecord toCommand(LcMessage msg) {

		try {

			final JSONObject json = LcMessage.toJson(msg);
			final byte[] data = json.toString().getBytes("UTF-8");

			return new PairRecord(0L, data.length, data, new byte[0]);
		}
		catch (final Exception ex) {

			final SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);
			throw new StorageException(status, ex);
		}
	}
}
