package com.telmerex.mobile.sdk.api.types;

/**
 * How a reader addresses the files: by LC project id or by mobile app id.
 */
public enum TelmerexMobileSdkFileAddressingMode {
    LC_PROJECT_ID,
    LC_MOBILE_APP_ID
}
