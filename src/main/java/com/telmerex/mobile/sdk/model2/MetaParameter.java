/*
 * Represents one metadata entry: an optional SystemParam name, an optional custom name and a
 * ParameterValue. fromJson reads the value first. It sets a system name only when the string
 * matches a SystemParam constant, then checks the value type against it with isValueValid and
 * throws JSONException on a mismatch.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.json.SystemParam;

public class MetaParameter {


    private SystemParam systemParamName;
    private String customParamName;
    private ParameterValue value;


    public SystemParam getSystemParamName() {
        return this.systemParamName;
    }

    public void setSystemParamName(SystemParam systemParamName) {
        this.systemParamName = systemParamName;
    }

    public String getCustomParamName() {
        return this.customParamName;
    }

    public void setCustomParamName(String customParamName) {
        this.customParamName = customParamName;
    }

    public ParameterValue getValue() {
        return this.value;
    }

    public void setValue(ParameterValue value) {
        this.value = value;
    }

    public static MetaParameter fromJson(JSONObject json) throws JSONException {
        MetaParameter metaParameter = new MetaParameter();
        if (json.has("value")) {
            metaParameter.setValue(ParameterValue.fromJson(json.getJSONObject("value")));
        } else {
            // A missing value yields a ParameterValue with no field set, which hasSingleValue
            // reports as false, so it passes isValueValid.
            metaParameter.setValue(new ParameterValue());
        }
        // Unrecognised names are dropped silently, which leaves systemParamName null and skips
        // validation.
        if (json.has("systemParamName") && isSystemParamName(json.getString("systemParamName"))) {
            metaParameter.setSystemParamName(SystemParam.valueOf(json.getString("systemParamName")));
            if (!metaParameter.isValueValid()) {
                throw new JSONException("Invalid value type for system param " + metaParameter.getSystemParamName().name());
            }
        }
        // Read independently of systemParamName, so an entry can carry both names.
        if (json.has("customParamName")) {
            metaParameter.setCustomParamName(json.getString("customParamName"));
        }
        return metaParameter;
    }

    /**
     * Turns any exception from SystemParam.valueOf into false, so a name can be tested before it
     * is converted.
     */
    private static boolean isSystemParamName(String paramName) {
        try {
            SystemParam.valueOf(paramName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // a value without exactly one set field is accepted; only a single set value is type-checked
    private boolean isValueValid() throws JSONException {
        // fromJson sets the name before calling, so this branch is not reached from there.
        if (this.systemParamName == null) {
            return false;
        }
        if (this.value != null && this.value.hasSingleValue()) {
            // Example: icon with {"stringValue":"x"} has one set field but a null
            // base64BinaryValue, so this returns false and fromJson throws.
            switch (this.systemParamName) {
                case vcp:
                    return value.getLongValue() != null;
                case displayName:
                    return value.getStringValue() != null;
                case icon:
                    return value.getBase64BinaryValue() != null;
                case description:
                    return value.getStringValue() != null;
                case rfInterfaceHceEnabled:
                    return value.getLongValue() != null;
                case rfInterfaceBleEnabled:
                    return value.getLongValue() != null;
                // A SystemParam constant missing from this switch fails any single set value.
                default:
                    return false;
            }
        }
        return true;
    }

}
