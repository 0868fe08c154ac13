package com.telmerex.mobile.sdk.api.types;

/**
 * A file can be the default of its LC project or of the whole mobile app.
 */
public enum TelmerexNeonFileDefaultMode {
    LC_PROJECT_DEFAULT,
    MOBILE_APP_DEFAULT
}
