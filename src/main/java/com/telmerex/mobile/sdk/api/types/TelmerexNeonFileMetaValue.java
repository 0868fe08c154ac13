package com.telmerex.mobile.sdk.api.types;

/**
 * Interface to represent a NEON file meta data value. This can be of type String, Long or
 * Base64 binary
 */
public interface TelmerexNeonFileMetaValue {

    /**
     * Gets type of the meta data value
     * @return The type of the meta data value
     */
    TelmerexNeonFileMetaValueType getType();

    /**
     * Returns a string representation of the meta data value.
     * @return The meta data value as string
     */
    String getStringValue();

    /**
     * Returns a long representation of the meta data value.
     * @return The meta data value as long
     */
    Long getLongValue();

    /**
     * Returns a string representation of the Base64 binary meta data.
     * @return The meta data value as Base64 string
     */
    String getBase64binaryValue();

}
