/*
 * Names three addressing modes, each holding a fixed integer code from 0 to 2 that toString turns
 * into a readable label.
 */
package com.telmerex.mobile.sdk.device;

public enum AddressingMode2 {
    Unknown(0), ProjectIdMode(1), MobileAppIdMode(2);

    /**
     * Only toString reads the code; it is not exposed otherwise.
     */
    private int code;

    private AddressingMode2(int code) {
        this.code = code;
    }

    public String toString() {
        switch (this.code) {
            case 0:
                return "Unknown";
            case 1:
                return "Addressing Mode Project Id";
            case 2:
                return "Addressing Mode Mobile App Id";
        }
        return "Unknown Addressing Mode";
    }
}
