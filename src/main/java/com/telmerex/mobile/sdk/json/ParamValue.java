/*
 * Holds a parameter value of one of three kinds: text, a 64-bit number or base64 text. It is
 * parsed from optional JSON keys. fromJson rejects objects carrying more than one kind, so after
 * parsing at most one field is set, and isSingleValue then separates one from none. The setters do
 * not enforce this rule, so direct calls can set several fields.
 */
package com.telmerex.mobile.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamValue {

    private String stringValue;
    private Long longValue;
    private String binaryValue;

    /**
     * Counts the non-null fields; for example, text and a number both set gives 2, which is more
     * than 1.
     */
    private boolean hasMultipleValues() {
        int numValues = 0;

        //count values
        if (longValue != null) {
            numValues++;
        }
        if (stringValue != null) {
            numValues++;
        }
        if (binaryValue != null) {
            numValues++;
        }

        if (numValues > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each value key is optional, so an object with none yields a value with all three fields
     * null.
     */
    public static ParamValue fromJson(JSONObject jSONObject) throws JSONException {
        ParamValue value = new ParamValue();

        if (jSONObject.has("stringValue")) {
            value.setStringValue(jSONObject.getString("stringValue"));
        }

        if (jSONObject.has("longValue")) {
            // Stored as a boxed Long so that null can mean absent.
            value.setLongValue(jSONObject.getLong("longValue"));
        }

        if (jSONObject.has("base64BinaryValue")) {
            // The binary value is kept as the base64 string and is not decoded.
            value.setBinaryValue(jSONObject.getString("base64BinaryValue"));
        }

        if (value.hasMultipleValues()) {
            throw new JSONException("Multiple values set!");
        }

        return value;
    }

    /**
     * @return the binaryValue
     */
    public String getBinaryValue() {
        return binaryValue;
    }

    /**
     * @param binaryValue
     *            the binaryValue to set
     */
    public void setBinaryValue(String binaryValue) {
        this.binaryValue = binaryValue;
    }

    /**
     * @return the longValue
     */
    public Long getLongValue() {
        return longValue;
    }

    /**
     * @param longValue
     *            the longValue to set
     */
    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }

    /**
     * @return the stringValue
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * @param stringValue
     *            the stringValue to set
     */
    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isSingleValue() {
        int numValues = 0;

        //count values
        if (longValue != null) {
            numValues++;
        }
        if (stringValue != null) {
            numValues++;
        }
        if (binaryValue != null) {
            numValues++;
        }

        // A count of 0 gives false as well, so an empty value and a value with several kinds both
        // answer false; ParamEntry relies on this to skip its type check.
        if (numValues == 1) {
            return true;
        }
        return false;
    }

}
