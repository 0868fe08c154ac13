/*
 * Names the access levels of a Bluetooth service, each carrying an integer 0 to 3 that toString
 * turns into a descriptive label.
 */
package com.telmerex.mobile.sdk.ble3;

/**
 * Enumeration class for Bluetooth service access.
 * 
 */
public enum ServiceAccess {
    NotSet(0), ReadOnly(1), WriteOnly(2), ReadWrite(3);

    private int access;

    private ServiceAccess(int access) {
        this.access = access;
    }

    @Override
    public String toString() {
        // The label is chosen by the stored number; ReadWrite, number 3, gives Bluetooth Service
        // Access Read/Write.
        switch (this.access) {
            case 0:
                return "Bluetooth Service Access Not Set";
            case 1:
                return "Bluetooth Service Access Read Only";
            case 2:
                return "Bluetooth Service Access Write Only";
            case 3:
                return "Bluetooth Service Access Read/Write";
            default:
                return "Unknown Service state " + access;
        }
    }
}
