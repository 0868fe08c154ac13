package com.telmerex.mobile.sdk.database;

/**
 * The stored fields of the plugin database: iv, key, key version, table secret, magic word and
 * data version of the config and the files table.
 */
public enum DbKey {
    kDbConfigIv, kDbConfigKey, kDbConfigKeyVersion, kDbConfigTableSecret, kDbConfigMagicWord,
    kDbConfigDataVersion,
    kPluginFilesIv, kPluginFilesKey, kPluginFilesKeyVersion, kkPluginFilesTableSecret,
    kPluginFilesMagicWord, kPluginFilesDataVersion
}
