package com.telmerex.mobile.sdk.api.types;

/**
 * Type of a NEON file meta data value.
 */
public enum TelmerexNeonFileMetaValueType {
    stringValue,
    longValue,
    base64Value,
    unknownValue
}
