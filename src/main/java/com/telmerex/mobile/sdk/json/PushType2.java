package com.telmerex.mobile.sdk.json;

/**
 * The push type as the backend API sends it (getValue); the codes are those of model2.PushType2.
 */
public enum PushType2 {
    NONE(0),
    FCM(2);

    private int code;

    PushType2(int code) {
        this.code = code;
    }

    public int getValue() {
        return this.code;
    }
}
