/*
 * Names the two ways a plugin call addresses its target, by project id or by mobile app id, with
 * codes 0 and 1 as described in the listener interfaces.
 */
package com.telmerex.mobile.sdk.plugin;

/**
 * @hide
 */
public enum AddressingMode2 {
    ProjectIdMode(0),
    MobileAppIdMode(1);

    private final int value;

    private AddressingMode2(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // value is read only here; both constants have a case.
        switch (this.value) {
            case 0:
                return "Addressing mode Project Id";
            case 1:
                return "Addressing Mode Mobile App Id";
            default:
                return "Unknown Addressing Mode " + this.value;
        }
    }

}
