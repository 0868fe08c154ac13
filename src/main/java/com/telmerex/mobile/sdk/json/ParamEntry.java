/*
 * Parses one parameter entry. The value is read first, then the entry is named either by a system
 * parameter or by a free custom name. A system name must match a known constant and have a value
 * of the matching type. When both name keys exist, the system name takes precedence; an object
 * with neither is rejected.
 */
package com.telmerex.mobile.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamEntry {

    private SystemParam systemParam;

    private String customParamName;

    private ParamValue value;

    public static ParamEntry fromJson(JSONObject jSONObject) throws JSONException {
        ParamEntry paramEntry = new ParamEntry();

        // ParamValue.fromJson throws when more than one value key is present, so such an entry
        // fails before its name is looked at.
        paramEntry.setValue(ParamValue.fromJson(jSONObject));

        if (jSONObject.has("systemParamName")) {
            String systemParamString = jSONObject.getString("systemParamName");
            // The name is checked first so that an unknown name raises JSONException here instead
            // of IllegalArgumentException from valueOf.
            if (!isValidSystemParam(systemParamString)) {
                throw new JSONException("Invalid system param name found");
            }
            paramEntry.setSystemParam(SystemParam.valueOf(systemParamString));

            // For example, displayName with only "longValue" fails here, while displayName with no
            // value key passes, because an empty value is not type-checked.
            if (!paramEntry.isValueValid()) {
                throw new JSONException("Invalid value type for system param " + paramEntry.getSystemParam().name());
            }
        } else if (jSONObject.has("customParamName")) {
            paramEntry.setCustomParamName(jSONObject.getString("customParamName"));
        } else {
            throw new JSONException("No system param or custom param name found");
        }

        return paramEntry;
    }

    /**
     * Any exception from valueOf, including the one for a null name, counts as invalid.
     */
    private static boolean isValidSystemParam(String param) {
        try {
            SystemParam.valueOf(param);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    private boolean isValueValid() {

        SystemParam systemParam = getSystemParam();

        if (systemParam == null) {
            return false;
        }

        ParamValue value = getValue();

        // a missing or ambiguous value is not type-checked
        if (value == null || value.isSingleValue() == false) {
            return true;
        }

        // description and displayName need text, icon needs the base64 text, and the three numeric
        // parameters need a long.
        switch (systemParam) {
            case description:
            case displayName:
                return value.getStringValue() != null;
            case icon:
                return value.getBinaryValue() != null;
            case vcp:
            case rfInterfaceBleEnabled:
            case rfInterfaceHceEnabled:
                return value.getLongValue() != null;
        }

        // Reached only for a system parameter that the switch does not list, which is rejected.
        return false;
    }

    public SystemParam getSystemParam() {
        return systemParam;
    }

    public void setSystemParam(SystemParam systemParam) {
        this.systemParam = systemParam;
    }

    public String getCustomParamName() {
        return customParamName;
    }

    public void setCustomParamName(String customParamName) {
        this.customParamName = customParamName;
    }

    public ParamValue getValue() {
        return value;
    }

    public void setValue(ParamValue value) {
        this.value = value;
    }
}
