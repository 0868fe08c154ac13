/*
 * Holds one metadata value that is a string, a long or Base64 text, with valueType telling which
 * field is meaningful; the other two keep the defaults "" and 0L. Values come from the
 * constructors, from a ParameterValue through fromSpec, or from JSON through fromJson, and toJson
 * writes back only the field the type selects.
 */
package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.model2.MetaValueType;
import com.telmerex.mobile.sdk.model2.ParameterValue;

public final class MetaValue {
    private String stringValue;
    private Long longValue;
    private String base64Value;
    /**
     * Package access lets the static factories below set the type directly after calling the
     * default constructor.
     */
    MetaValueType valueType;

    public MetaValue() {
        this.stringValue = "";
        this.longValue = 0L;
        this.base64Value = "";
        this.valueType = MetaValueType.emptyValue;
    }

    /**
     * The string is kept only when the type is stringValue or base64Value; with any other type it
     * is dropped and the defaults stay.
     */
    public MetaValue(String value, MetaValueType valueType) {
        this();
        this.valueType = valueType;
        if (this.valueType == MetaValueType.stringValue) {
            this.stringValue = value;
        } else if (this.valueType == MetaValueType.base64Value) {
            this.base64Value = value;
        }
    }

    /**
     * The number is kept only for longValue; any other type stores the type but leaves longValue
     * at 0.
     */
    public MetaValue(long value, MetaValueType valueType) {
        this();
        this.valueType = valueType;
        if (this.valueType == MetaValueType.longValue) {
            this.longValue = value;
        }
    }

    public MetaValueType getValueType() { return valueType; }

    public String getBase64Value() {
        return this.base64Value;
    }

    public Long getLongValue() {
        return this.longValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaValue that = (MetaValue) o;

        // valueType is not compared, so new MetaValue("", stringValue) equals the default
        // emptyValue instance because all three stored values match.
        if (!this.stringValue.equals(that.stringValue)) return false;
        if (!this.longValue.equals(that.longValue)) return false;
        return this.base64Value.equals(that.base64Value);
    }

    @Override
    public int hashCode() {
        int result = 6565;
        int prime = 37;
        // Each step adds prime*result to result, so result is multiplied by 38 before each field
        // hash is added.
        result += prime*result + (this.stringValue != null ? this.stringValue.hashCode() : 0);
        result += prime*result + (this.longValue != null ? this.longValue.hashCode() : 0);
        result += prime*result + (this.base64Value != null ? this.base64Value.hashCode() : 0);
        return result;
    }

    /**
     * Fields are checked in the fixed order string, long, Base64, and the first non-null one wins;
     * if both string and long are set, the result is stringValue and the long is ignored.
     */
    public static MetaValue fromSpec(ParameterValue parameterValue) {
        MetaValue ret = new MetaValue();
        if (parameterValue.getStringValue() != null) {
            ret.stringValue = parameterValue.getStringValue();
            ret.valueType = MetaValueType.stringValue;
        } else if (parameterValue.getLongValue() != null) {
            ret.longValue = parameterValue.getLongValue();
            ret.valueType = MetaValueType.longValue;
        } else if (parameterValue.getBase64BinaryValue() != null) {
            ret.base64Value = parameterValue.getBase64BinaryValue();
            ret.valueType = MetaValueType.base64Value;
        } else {
            ret.valueType = MetaValueType.emptyValue;
        }
        return ret;
    }

    public static MetaValue fromJson(JSONObject jObject) throws JSONException {
        MetaValue metaValue = new MetaValue();
        // unknownValue is only a starting value, because every branch below overwrites it, so
        // fromJson never returns unknownValue.
        metaValue.valueType = MetaValueType.unknownValue;

        if (jObject.has("stringValue")) {
            metaValue.stringValue = jObject.getString("stringValue");
            metaValue.valueType = MetaValueType.stringValue;
        } else if (jObject.has("longValue")) {
            metaValue.longValue = jObject.getLong("longValue");
            metaValue.valueType = MetaValueType.longValue;
        } else if (jObject.has("base64BinaryValue")) {
            metaValue.base64Value = jObject.getString("base64BinaryValue");
            metaValue.valueType = MetaValueType.base64Value;
        } else {
            metaValue.valueType = MetaValueType.emptyValue;
        }

        return metaValue;
    }

    public static JSONObject toJson(MetaValue metaValue) throws JSONException {
        JSONObject ret = new JSONObject();
        switch (metaValue.valueType) {
            // Only unknownValue throws; emptyValue falls to the default branch and yields {},
            // which fromJson reads back as emptyValue.
            case unknownValue:
                throw new JSONException("Unknown meta value type");
            case stringValue:
                ret.put("stringValue", metaValue.getStringValue());
                break;
            case longValue:
                ret.put("longValue", metaValue.getLongValue());
                break;
            case base64Value:
                ret.put("base64BinaryValue", metaValue.getBase64Value());
                break;
            default:
                break;
        }
        return ret;
    }
}
