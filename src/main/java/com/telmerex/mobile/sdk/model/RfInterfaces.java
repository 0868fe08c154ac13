package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are immutable. The public final fields and the getters return the same values.
 */
public final class RfInterfaces {
    public final boolean bleHardware;
    public final boolean blePeripheral;
    public final boolean bleCentral;
    public final boolean hceHardware;

    public RfInterfaces(boolean bleHardware, boolean blePeripheral, boolean bleCentral, boolean hceHardware) {
        this.bleHardware = bleHardware;
        this.blePeripheral = blePeripheral;
        this.bleCentral = bleCentral;
        this.hceHardware = hceHardware;
    }

    /**
     * Creates a RfInterfaces object from it's json representation.
     *
     * @param json The json representation.
     * @return RfInterfaces object.
     */
    public static RfInterfaces fromJson(JSONObject json) throws JSONException {
        // Only "ble" and "hce" are read, and getBoolean throws if either is missing. The single
        // ble flag fills hardware, peripheral and central, so {"ble":true,"hce":false} sets all
        // three BLE fields to true.
        boolean bleHw = json.getBoolean("ble");
        boolean hceHw = json.getBoolean("hce");
        return new RfInterfaces(bleHw, bleHw, bleHw, hceHw);
    }

    /**
     * Converts a RfInterfaces object into it's json representation.
     *
     * @param rfInterfaces RfInterfaces object.
     * @return The json representation.
     */
    public static JSONObject toJson(RfInterfaces rfInterfaces) throws JSONException {
        JSONObject json = new JSONObject();
        // Only the hardware flags are written. The peripheral and central roles are dropped, so
        // they do not survive a round trip through JSON.
        json.put("ble", rfInterfaces.isBleHardware());
        json.put("hce", rfInterfaces.isHceHardware());
        return json;
    }

    /**
     * Returns the value of the underlying BLE hardware module.
     *
     * @return True when BLE is available, False otherwise.
     */
    public boolean isBleHardware() {
        return bleHardware;
    }

    /**
     * Returns the value of the BLE peripheral role support.
     *
     * @return True when the BLE peripheral role is available, False otherwise.
     */
    public boolean isBlePeripheral() {
        return blePeripheral;
    }

    /**
     * Returns the value of the BLE central role support.
     *
     * @return True when the BLE central role is available, False otherwise.
     */
    public boolean isBleCentral() {
        return bleCentral;
    }

    /**
     * Returns the value of the underlying HCE hardware module.
     *
     * @return True when HCE is available, False otherwise.
     */
    public boolean isHceHardware() {
        return hceHardware;
    }

    /**
     * Returns the stringified RfInterfaces object.
     *
     * @return  The stringified RfInterfaces object.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RfInterfaces, ");
        b.append("BLW HW:").append(bleHardware).append(" ");
        b.append("BLE Peripheral:").append(blePeripheral).append(", ");
        b.append("BLE Central: ").append(bleCentral).append(", ");
        b.append("HCE HW: ").append(hceHardware);
        return b.toString();
    }

    /**
     * Return true, if the given object is the same as this one.
     *
     * @param obj  the object to be compared with this one
     * @return  boolean value {@code true} or {@code false}
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null) {
            if (RfInterfaces.class == obj.getClass()) {
                RfInterfaces rfInterfaces = (RfInterfaces) obj;
                // Equality ignores the peripheral and central roles, matching the JSON form. Two
                // objects that differ only in those roles compare equal.
                boolean bleCompare = this.bleHardware == rfInterfaces.bleHardware;
                boolean hceCompare = this.hceHardware == rfInterfaces.hceHardware;
                return bleCompare && hceCompare;
            }
        }
        return result;
    }

    /**
     * Returns the RfInterfaces object's hashcode.
     *
     * @return  The RfInterfaces object's hashcode.
     */
    @Override
    public int hashCode() {
        // Uses the same two flags as equals, so the only possible hashes are 0, 1, 31 and 32. For
        // example, BLE true and HCE false gives 31.
        int hash = 31 * (this.bleHardware ? 1 : 0) + (this.hceHardware ? 1 : 0);
        return hash;
    }

}
