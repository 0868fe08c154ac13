package com.telmerex.mobile.sdk.api.types;

/**
 * How the backend confirms a registration to the user.
 */
public enum LcConfirmationMethod {
    NONE,
    EMAIL,
    SMS
}
