/*
 * Enumerates addressing modes, each holding an int code; toString switches on that stored code,
 * not on the constant name, to pick the display label.
 */
package com.telmerex.mobile.sdk.config;

public enum AddressingMode2 {

    Unknown(0x00),
    ProjectIdMode(0x01),
    MobileAppIdMode(0x02);

    private int value;

    private AddressingMode2(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (value) {
        case 0x01:
            return "Addressing Mode Project Id";

        case 0x02:
            return "Addressing Mode Mobile App Id";

        case 0x00:
            return "Unknown";

        default:
            return "Unknown Addressing Mode";
        }
    }

}
