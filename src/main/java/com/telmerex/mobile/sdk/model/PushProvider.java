package com.telmerex.mobile.sdk.model;

/**
 * The PushProvider is a representation of the current Push Notifications supported
 * by the SDK. These values could be used by the Application as a way to know which
 * notification provider is currently in use by the SDK.
 *
 */
public enum PushProvider {
    UNKNOWN(0),
    /**
     * Google Cloud Messaging GCM.
     */
    GCM(1),

    /**
     * Firebase Cloud Messaging FCM.
     */
    FCM(2);

    private int code;

    PushProvider(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes 1 and 2 map to GCM and FCM. Code 0 and any other code yield UNKNOWN, so this never
     * throws.
     */
    public static PushProvider fromCode(int code) {
        switch (code) {
            case 1:
                return GCM;
            case 2:
                return FCM;

            case 0:
            default:
                return UNKNOWN;

        }

    }
}
