package com.telmerex.mobile.sdk.model2;

/**
 * The operating system of the device, stored by its code.
 */
public enum OsType {
    UNKNOWN(0),
    ANDROID(1),
    IOS(2);

    private int code;

    OsType(int code) {
        this.code = code;
    }

    /**
     * Unmatched codes map to UNKNOWN, so this never throws.
     */
    public static OsType fromCode(int code) {
        for (OsType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getCode() {
        return this.code;
    }
}
