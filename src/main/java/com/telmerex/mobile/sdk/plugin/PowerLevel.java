/*
 * BLE power level with codes 0 to 3, declared highest first, whose toString names the level.
 */
package com.telmerex.mobile.sdk.plugin;

/**
 * The power level for the Ble device.
 * @hide
 */
public enum PowerLevel {
    /**
     * Declared from High down, so the code is the reverse of the ordinal: High has ordinal 0 and
     * code 3.
     */
    High(3),
    Medium(2),
    Low(1),
    UltraLow(0);

    /**
     * Set only by the constructor and read only by toString.
     */
    private int value;

    PowerLevel(int i) {
        this.value = i;
    }

    @Override
    public String toString() {
        switch (this.value) {
            case 0:
                return "BLE lib Power Level Ultra Low";
            case 1:
                return "BLE lib Power Level Low";
            case 2:
                return "BLE Lib Power Level Medium";
            case 3:
                return "BLE Lib Power Level High";
            default:
                return "Unknown BLE Lib Power Level" + value;
        }
    }
}
