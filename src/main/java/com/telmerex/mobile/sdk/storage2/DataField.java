package com.telmerex.mobile.sdk.storage2;

/**
 * The stored fields of the SDK state: per table its iv, key, key version, table secret, magic
 * word and data version, then the certificate slots and the registration and device values.
 */
public enum DataField {
    kSdkConfigDataIv, kSdkConfigDataKey, kSdkConfigDataKeyVersion, kSdkConfigDataTableSecret,
    kSdkConfigDataMagicWord, kSdkConfigDataVersion,
    kRegistrationDataIv, kRegistrationDataKey, kRegistrationDataKeyVersion, kRegistrationDataTableSecret,
    kRegistrationDataMagicWord, kRegistrationDataVersion,
    kFileDataIv, kFileDataKey, kFileDataKeyVersion, kFileDataTableSecret,
    kFileDataMagicWord, kFileDataVersion,
    kBleConfigDataIv, kBleConfigDataKey, kBleConfigDataKeyVersion, kBleConfigDataTableSecret,
    kBleConfigDataMagicWord, kBleConfigDataVersion,
    kDeviceInfoDataIv, kDeviceInfoDataKey, kDeviceInfoDataKeyVersion, kDeviceInfoDataTableSecret,
    kDeviceInfoDataMagicWord, kDeviceInfoDataVersion,
    kCertDataIv, kCertDataKey, kCertDataKeyVersion, kCertDataTableSecret,
    kCertDataMagicWord, kCertDataVersion,
    kLcMessageDataIv, kLcMessageDataKey, kLcMessageDataKeyVersion, kLcMessageDataTableSecret,
    kLcMessageDataMagicWord, kLcMessageDataVersion,
    kCertSlot1, kCertSlot2, kCertSlot3, kCertSlot4, kCertSlot5, kCertSlot6,
    kIsRegistered, kMobileInstanceId, kMobileAppId, kDeviceId, kMetadataVersion,
    kBleRegistered, kHceRegistered, kBleRole, kRSSI, kBlePowerLevel,
    kPhoneVendor, kPhoneModel, kOsVersion, kSdkVersion, kPushType, kPushToken,
    kBleSupported, kHceSupported, kOsType, kDeviceInfoSecurityCategory,
    kCurrentSecurityCategory
}
