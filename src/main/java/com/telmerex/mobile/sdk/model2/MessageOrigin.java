package com.telmerex.mobile.sdk.model2;

/**
 * Where an LC message to the backend goes: the LC project or the LC mobile app.
 */
public enum MessageOrigin {
    LCPROJ, LCMOB
}
