/*
 * Holds one value that is a string, a long, a base64 string or nothing, with valueType naming
 * which field is meaningful. Instances are built from an SDK ParamValue or from JSON and written
 * back to JSON. Only the active field is written, under its own key, so a toJson then fromJson
 * round trip keeps both the type and the value. Any field a factory does not set keeps the
 * non-null default from clear, which lets equals call equals on each field without null checks.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.json.ParamValue;

/**
 * The MetaValue class is used to store information about values.
 *
 */
public final class MetaValue {
    private String stringValue;
    private Long longValue;
    private String base64BinaryValue;
    /**
     * Package-private, so other classes in this package can read or set the type directly.
     */
    MetaValueType valueType;

    public MetaValue() {
        super();
        this.clear();
        this.valueType = MetaValueType.emptyValue;
    }

    public static MetaValue fromSdkValue(ParamValue paramValue) {
        MetaValue metaValue = new MetaValue();
        // The checks run in the order string, long, binary. A ParamValue with several values set
        // becomes a string value, and one with none set stays empty.
        if(paramValue.getStringValue() != null) {
            metaValue.stringValue = paramValue.getStringValue();
            metaValue.valueType = MetaValueType.stringValue;
        }
        else if(paramValue.getLongValue() != null) {
            metaValue.longValue = paramValue.getLongValue();
            metaValue.valueType = MetaValueType.longValue;
        }
        else if(paramValue.getBinaryValue() != null) {
            metaValue.base64BinaryValue = paramValue.getBinaryValue();
            metaValue.valueType = MetaValueType.base64Value;
        }
        else {
            metaValue.valueType = MetaValueType.emptyValue;
        }

        return metaValue;
    }

    public static MetaValue fromJson(JSONObject json) throws JSONException {
        MetaValue metaValue = new MetaValue();
        metaValue.valueType = MetaValueType.unknownValue;
        // Uses the same precedence as fromSdkValue. An object with none of the three keys, such as
        // the empty object toJson writes for an empty value, reads back as emptyValue.
        if(json.has("stringValue")) {
            metaValue.stringValue = json.getString("stringValue");
            metaValue.valueType = MetaValueType.stringValue;
        }
        else if(json.has("longValue")) {
            metaValue.longValue = json.getLong("longValue");
            metaValue.valueType = MetaValueType.longValue;
        }
        else if(json.has("base64BinaryValue")) {
            metaValue.base64BinaryValue = json.getString("base64BinaryValue");
            metaValue.valueType = MetaValueType.base64Value;
        }
        else {
            metaValue.valueType = MetaValueType.emptyValue;
        }

        return metaValue;
    }

    public static JSONObject toJson(MetaValue metaValue) throws JSONException {
        JSONObject json = new JSONObject();
        switch(metaValue.valueType) {
            case base64Value: {
                json.put("base64BinaryValue", metaValue.getBase64BinaryValue());
                break;
            }
            case emptyValue: {
                break;
            }
            case longValue: {
                json.put("longValue", metaValue.getLongValue());
                break;
            }
            case stringValue: {
                json.put("stringValue", metaValue.getStringValue());
                break;
            }
            case unknownValue: {
                // unknownValue is the only type that cannot be written, and meeting it fails the
                // whole serialization.
                throw new JSONException("Unknown meta value type");
            }
        }

        return json;
    }

    private void clear() {
        this.stringValue = "";
        this.longValue = 0L;
        this.base64BinaryValue = "";
    }

    public MetaValueType getValueType() {
        return this.valueType;
    }

    public String getBase64BinaryValue() {
        return this.base64BinaryValue;
    }

    public Long getLongValue() {
        return this.longValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(other != null) {
            if(MetaValue.class != other.getClass()) {
            }
            else {
                MetaValue that = (MetaValue)other;
                // Compares the three stored values only, not valueType. For example, an empty
                // value and a long value of 0 are equal, because both hold "", 0 and "".
                return this.stringValue.equals(that.stringValue) && this.longValue.equals(that.longValue) && this.base64BinaryValue.equals(that.base64BinaryValue);
            }
        }

        return false;
    }

    public int hashCode() {
        int base64Hash = 0;
        int stringHash = ((this.stringValue == null ? 0 : this.stringValue.hashCode())) + 249470;
        int longHash = ((this.longValue == null ? 0 : this.longValue.hashCode()));
        if(this.base64BinaryValue != null) {
            base64Hash = this.base64BinaryValue.hashCode();
        }

        // Mixes the three hashes with a multiplier of 37 at each step. A new empty value gives
        // stringHash 0 + 249470, then combined 249470 * 38 = 9479860, and a result of 9479860 * 38
        // = 360234680.
        int combined = stringHash + (stringHash * 37 + longHash);
        return combined + (combined * 37 + base64Hash);
    }
}
