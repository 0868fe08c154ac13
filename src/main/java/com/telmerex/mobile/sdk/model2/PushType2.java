/*
 * Maps push notification types to integer codes, and fromCode turns a code back into a type.
 */
package com.telmerex.mobile.sdk.model2;

/**
 * The PushType2 is used to identify push notification types.
 *
 */
public enum PushType2 {
    UNKNOWN(0),
    FCM(2);

    private int code;

    PushType2(int code) {
        this.code = code;
    }

    public static PushType2 fromCode(int code) {
        switch(code) {
            case 0: {
                return PushType2.UNKNOWN;
            }
            case 2: {
                return PushType2.FCM;
            }
        }

        // Any code other than 0 and 2, such as 1, falls back to UNKNOWN instead of throwing.
        return PushType2.UNKNOWN;
    }

    public int getCode() {
        return this.code;
    }
}
