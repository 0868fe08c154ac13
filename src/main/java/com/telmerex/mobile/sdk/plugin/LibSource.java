/*
 * Tells which library, BLE or HCE, a lib event comes from, as passed to HceLibListener.
 */
package com.telmerex.mobile.sdk.plugin;

/**
 * @hide
 */
public enum LibSource {
    LibSourceBle(0),
    LibSourceHce(1);

    private final int value;

    private LibSource(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (this.value) {
            case 0:
                return "Lib Source Ble";
            case 1:
                return "Lib Source Hce";
            default:
                // No space separates the text from the value.
                return "Unknown Source" + this.value;
        }
    }
}
