package com.telmerex.mobile.sdk.api.types;

/**
 * A key/value parameter sent with a request to add a file.
 */
public interface TelmerexNeonFileParameter {

    String getKey();

    String getValue();
}
