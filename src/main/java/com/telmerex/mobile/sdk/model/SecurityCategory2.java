/*
 * Maps integer security category values to enum constants and readable labels. fromValue turns a
 * raw int into a constant, getValue gives the int back, and toString labels it. Any int outside
 * the five defined values maps to UNKNOWN, whose own value is 0xFFFF.
 */
package com.telmerex.mobile.sdk.model;

public enum SecurityCategory2 {
    UNKNOWN(0xFFFF),
    NONE(0x100),
    NO_PROTECTION(0x200),
    SW_PROTECTION(0x300),
    OS_PROTECTION(0x400),
    HW_PROTECTION(0x500);

    private int value;
    private SecurityCategory2(int value) {
        this.value = value;
    }

    /**
     * Example: fromValue(0x300) gives SW_PROTECTION, while fromValue(0x301) or fromValue(0) falls
     * to default and gives UNKNOWN. getValue then returns 0xFFFF instead of the input, so the
     * round trip loses unknown values.
     */
    public static SecurityCategory2 fromValue(int value) {
        SecurityCategory2 category;
        switch(value) {
            case 0x100:
                category = NONE;
                break;
            case 0x200:
                category = NO_PROTECTION;
                break;
            case 0x300:
                category = SW_PROTECTION;
                break;
            case 0x400:
                category = OS_PROTECTION;
                break;
            case 0x500:
                category = HW_PROTECTION;
                break;
            // The explicit 0xFFFF case yields the same constant as default.
            case 0xFFFF:
                category = UNKNOWN;
                break;
            default:
                category = UNKNOWN;
                break;
        }
        return category;
    }

    /**
     * Returns the SecurityCategory value of the SecurityCategory object.
     *
     * @return  The value of the SecurityCategory object.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Returns the stringified SecurityCategory object.
     *
     * @return  The stringified SecurityCategory object.
     */
    @Override
    public String toString() {
        String category;
        // Every constant's value matches one of these cases, so the default label is never
        // produced by the existing constants, and UNKNOWN always gets the 0xFFFF label.
        switch(this.value) {
            case 0x100:
                category = "Security Category None";
                break;
            case 0x200:
                category = "Security Category No Protection";
                break;
            case 0x300:
                category = "Security Category SW Protection";
                break;
            case 0x400:
                category = "Security Category OS Protection";
                break;
            case 0x500:
                category = "Security Category HW Protection";
                break;
            case 0xFFFF:
                category = "Security Category Unknown";
                break;
            default:
                category = "Unknown Security Category";
                break;
        }
        return category;
    }

}
