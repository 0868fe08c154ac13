/*
 * Lists the two NFC adapter states, each tagged with a numeric code that toString maps to a
 * readable label, falling back to Unknown State.
 */
package com.telmerex.mobile.sdk.hce;

public enum NfcAdapterState {
    NfcAdapterStateOff(0), NfcAdapterStateOn (1);

    NfcAdapterState(int stateCode) {
        this.stateCode = stateCode;
    }

    private int stateCode;

    public String toString() {
        switch (stateCode) {
            case (0):
                return "Nfc Adapter State Off";
            case (1):
                return "Nfc Adapter State On";
            default:
                return "Unknown State";
        }
    }
}
