package com.telmerex.mobile.sdk.api.types;

/**
 * Push service the push token belongs to.
 */
public enum TelmerexMobileSdkPushType {
    GCM,
    FCM
}
