package com.telmerex.mobile.sdk.json;

/**
 * The operating system as the backend API sends it (getValue).
 */
public enum OsType {
    NONE(0),
    ANDROID(1),
    IOS(2);

    private int code;

    OsType(int code) {
        this.code = code;
    }

    public int getValue() {
        return this.code;
    }
}
