/*
 * Holds a parameter value in at most one of three typed slots: string, long or base64 text.
 * fromJson fills whichever keys are present, then rejects the object if more than one slot is set.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class ParameterValue {

    private String stringValue;
    /**
     * Boxed, so null can mark the slot as unset for the counts below.
     */
    private Long longValue;
    private String base64BinaryValue;

    public String getBase64BinaryValue() {
        return this.base64BinaryValue;
    }

    public void setBase64BinaryValue(String base64BinaryValue) {
        this.base64BinaryValue = base64BinaryValue;
    }

    public Long getLongValue() {
        return this.longValue;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * An empty value is neither single nor multiple, so both this method and hasMultipleValues
     * return false for it.
     */
    public boolean hasSingleValue() {
        int valueCount = 0;
        if (this.longValue != null) {
            valueCount++;
        }
        if (this.stringValue != null) {
            valueCount++;
        }
        if (this.base64BinaryValue != null) {
            valueCount++;
        }
        return valueCount == 1;
    }

    private boolean hasMultipleValues() {
        int valueCount = 0;
        if (this.longValue != null) {
            valueCount++;
        }
        if (this.stringValue != null) {
            valueCount++;
        }
        if (this.base64BinaryValue != null) {
            valueCount++;
        }
        return valueCount > 1;
    }

    /**
     * Each key is read independently, so the order of keys in the JSON does not matter.
     */
    public static ParameterValue fromJson(JSONObject json) throws JSONException {
        ParameterValue value = new ParameterValue();
        if (json.has("stringValue")) {
            value.setStringValue(json.getString("stringValue"));
        }
        if (json.has("longValue")) {
            value.setLongValue(json.getLong("longValue"));
        }
        if (json.has("base64BinaryValue")) {
            value.setBase64BinaryValue(json.getString("base64BinaryValue"));
        }
        // Example: {"stringValue":"a","longValue":1} counts 2 and throws, while {} counts 0 and is
        // returned with every field null.
        if (value.hasMultipleValues()) {
            throw new JSONException("Multiple values set!");
        }
        return value;
    }

}
