package com.telmerex.mobile.sdk.model2;

/**
 * The type of a metadata value.
 */
public enum MetaValueType {
    stringValue, longValue, base64Value, emptyValue, unknownValue
}
