/*
 * Names the ways a file is identified for a plugin, by project id or by mobile app id, and gives
 * each mode a readable label chosen by its number.
 */
package com.telmerex.mobile.sdk.plugintypes;

public enum AddressingMode {
    Unknown(0),
    ProjectIdMode(1),
    MobileAppIdMode(2);

    /**
     * Read only by toString; no getter exposes it.
     */
    private int value;

    private AddressingMode(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "Unknown";
            case 1:
                return "Addressing Mode Project Id";
            case 2:
                return "Addressing Mode Mobile App Id";
            default:
                return "Unknown Addressing Mode";
        }
    }
}
