package com.telmerex.mobile.sdk.json;

/**
 * How the backend confirms a registration. Sent as its name.
 */
public enum ConfirmationMethod {
    NONE, EMAIL, SMS
}
