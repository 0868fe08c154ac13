/*
 * Holds two flags telling whether a file offers BLE and HCE interfaces, and maps them to and from
 * a JSON object with the boolean keys ble and hce. Both fields are final and set only in the
 * constructor, so instances never change. equals and hashCode both compare the two flags.
 */
package com.telmerex.mobile.sdk.model3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The protocol information of a file.
 */
public final class RfInterfaces {

    public final boolean bleEnabled;
    public final boolean hceEnabled;

    public RfInterfaces(final boolean bleEnabled, final boolean hceEnabled) {
        this.bleEnabled = bleEnabled;
        this.hceEnabled = hceEnabled;
    }
    /**
     * Whether or not the file provides a BLE interface
     */
    public boolean getBleEnabled() {
        return bleEnabled;
    }
    /**
     * Whether or not the file provides an HCE interface
     */
    public boolean getHceEnabled() {
        return hceEnabled;
    }

    @Override
    public String toString() {
        return "RfInterfaces, BLE:" + bleEnabled + ", HCE: " + hceEnabled;
    }

    /*
        Helpers
     */
    public static final RfInterfaces fromJson(final JSONObject data) throws JSONException {

        // getBoolean throws JSONException when a key is absent or holds neither a boolean nor the
        // string true or false, so both keys are required.
        final boolean bleInterface = data.getBoolean("ble");
        final boolean hceInterface = data.getBoolean("hce");


        final RfInterfaces ifaces = new RfInterfaces(bleInterface, hceInterface);

        return ifaces;
    }

    public static JSONObject toJson(final RfInterfaces intfaces) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("ble", intfaces.getBleEnabled());
        jo.put("hce", intfaces.getHceEnabled());
        return jo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RfInterfaces that = (RfInterfaces) o;

        if (bleEnabled != that.bleEnabled) return false;
        return hceEnabled == that.hceEnabled;

    }

    @Override
    public int hashCode() {
        // Gives a distinct hash for each of the four flag combinations: 0 (neither), 1 (HCE only),
        // 31 (BLE only) and 32 (both).
        int result = (bleEnabled ? 1 : 0);
        result = 31 * result + (hceEnabled ? 1 : 0);
        return result;
    }
}
