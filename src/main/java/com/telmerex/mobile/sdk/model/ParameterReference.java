/*
 * Names a metadata parameter, either a system key from MetaKey or a custom string, and pairs it
 * with a MetaValue. Two flags record which kind of name is in use, and isSet is true when exactly
 * one flag is set. fromSpec builds an instance from a MetaParameter, and fromJson and toJson
 * convert to and from JSON using the keys value, systemParamName and customParamName.
 */
package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.model2.MetaKey;
import com.telmerex.mobile.sdk.model2.MetaParameter;

public final class ParameterReference {
    private MetaKey systemParam;
    private String customParamName;
    private MetaValue value;

    /**
     * Both flags are false after the no-argument constructor, and such an instance reports isSet
     * false.
     */
    private boolean isSystemParam, isCustomParam;

    public ParameterReference() {
        systemParam = MetaKey.unknown;
        customParamName = "";
        value = new MetaValue();
        isSystemParam = false;
        isCustomParam = false;
    }

    /**
     * customParamName stays null here, whereas the no-argument constructor sets it to "".
     */
    public ParameterReference(MetaKey systemParamName, MetaValue value) {
        this.systemParam = systemParamName;
        this.value = value;
        this.isSystemParam = true;
        this.isCustomParam = false;
    }

    /**
     * The system parameter stays null here, not MetaKey.unknown.
     */
    public ParameterReference(String customParamName, MetaValue value) {
        this.customParamName = customParamName;
        this.value = value;
        this.isSystemParam = false;
        this.isCustomParam = true;
    }

    /**
     * Exclusive or: false when neither flag is set and also when both are.
     */
    public boolean isSet() {
        // Only one of the attributes shall be set
        return isSystemParam ^ isCustomParam;
    }

    public MetaKey getSystemParam() { return systemParam; }

    public boolean hasSystemParam() {
        return isSystemParam;
    }

    public boolean hasCustomParam() {
        return isCustomParam;
    }

    public String getCustomParamName() {
        return customParamName;
    }

    public MetaValue getValue() { return value; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParameterReference that = (ParameterReference) o;

        // All fields take part, so a custom reference built by the constructor (systemParam null)
        // is not equal to one read by fromJson (systemParam MetaKey.unknown), even when the name
        // and value match.
        if (this.isSystemParam != that.isSystemParam) return false;
        if (this.isCustomParam != that.isCustomParam) return false;
        if (this.systemParam != that.systemParam) return false;
        if (this.customParamName != null ? !this.customParamName.equals(that.customParamName) :
                that.customParamName != null)
            return false;
        return this.value != null ? this.value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal references hash the same.
        int result = 373;
        result = 31 * result + (this.systemParam != null ? this.systemParam.hashCode() : 0);
        result = 31 * result + (this.customParamName != null ? this.customParamName.hashCode() : 0);
        result = 31 * result + (this.value != null ? this.value.hashCode(): 0);
        result = 31 * result + (this.isSystemParam ? 1 : 0);
        result = 31 * result + (this.isCustomParam ? 1 : 0);
        return result;
    }

    public static ParameterReference fromSpec(MetaParameter parameter) {
        ParameterReference ret = new ParameterReference();
        // A missing spec value becomes an empty MetaValue rather than null, so toJson later writes
        // "value":{}.
        if (parameter.getValue() != null) {
            ret.value = MetaValue.fromSpec(parameter.getValue());
        } else {
            ret.value = new MetaValue();
        }
        // A system name takes precedence over a custom name; if the spec has neither, both flags
        // stay false and isSet is false.
        if (parameter.getSystemParamName() != null) {
            // Each recognised name maps to the MetaKey of the same name, and any other name
            // becomes MetaKey.unknown while still being flagged as a system parameter.
            switch (parameter.getSystemParamName()) {
                case displayName:
                    ret.systemParam = MetaKey.displayName;
                    break;
                case icon:
                    ret.systemParam = MetaKey.icon;
                    break;
                case description:
                    ret.systemParam = MetaKey.description;
                    break;
                case vcp:
                    ret.systemParam = MetaKey.vcp;
                    break;
                case rfInterfaceBleEnabled:
                    ret.systemParam = MetaKey.rfInterfaceBleEnabled;
                    break;
                case rfInterfaceHceEnabled:
                    ret.systemParam = MetaKey.rfInterfaceHceEnabled;
                    break;
                default:
                    ret.systemParam = MetaKey.unknown;
                    break;
            }
            ret.isSystemParam = true;
            ret.isCustomParam = false;
        } else if (parameter.getCustomParamName() != null) {
            ret.customParamName = parameter.getCustomParamName();
            ret.isSystemParam = false;
            ret.isCustomParam = true;
        }
        return ret;
    }

    public static JSONObject toJson(ParameterReference parameter) throws JSONException {
        JSONObject ret = new JSONObject();
        // The value is skipped only when null; MetaValue.toJson throws for a value of type
        // unknownValue, which aborts the whole conversion.
        if (parameter.value != null) {
            JSONObject metaValue = MetaValue.toJson(parameter.value);
            ret.put("value", metaValue);
        }
        // Only one name key is written, chosen by the flags, so an instance with neither flag set
        // produces just the value.
        if (parameter.hasSystemParam()) {
            ret.put("systemParamName", parameter.systemParam);
        } else if (parameter.hasCustomParam()) {
            ret.put("customParamName", parameter.customParamName);
        }
        return ret;
    }

    public static ParameterReference fromJson(JSONObject jObject) throws JSONException {
        ParameterReference ret = new ParameterReference();
        ret.isSystemParam = false;
        ret.isCustomParam = false;
        // Without a "value" key, the empty MetaValue from the constructor stays in place.
        if (jObject.has("value")) {
            ret.value = MetaValue.fromJson(jObject.getJSONObject("value"));
        }

        // systemParamName wins when both keys are present; MetaKey.valueOf throws
        // IllegalArgumentException for text that is not a constant name.
        if (jObject.has("systemParamName")) {
            ret.systemParam = MetaKey.valueOf(jObject.getString("systemParamName"));
            ret.isSystemParam = true;
        } else if (jObject.has("customParamName")) {
            ret.customParamName = jObject.getString("customParamName");
            ret.isCustomParam = true;
        }

        return ret;
    }
}
