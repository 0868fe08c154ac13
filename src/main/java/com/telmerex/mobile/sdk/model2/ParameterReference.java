/*
 * Pairs a MetaValue with the name of the parameter it belongs to. The name is either one of the
 * MetaKey system keys or a free-form custom name, and the flags hasSystemParam and hasCustomParam
 * record which kind applies. fromParameter builds a reference from an SDK ParamEntry and
 * translates that entry's system parameter into the matching MetaKey. toJson and fromJson move it
 * to and from JSON under the keys value, systemParamName and customParamName. isExactlyOneSet
 * reports whether exactly one kind of name was given.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.json.ParamEntry;

/**
 * The ParameterReference class is used to store parameter information.
 *
 */
public final class ParameterReference {
    private MetaKey systemParam;
    private String customParamName;
    private MetaValue value;
    /**
     * Both flags start false, and only the factories set one of them. equals and hashCode both
     * include the flags.
     */
    private boolean hasSystemParam;
    private boolean hasCustomParam;

    public ParameterReference() {
        super();
        this.systemParam = MetaKey.unknown;
        this.customParamName = "";
        this.value = new MetaValue();
        this.hasSystemParam = false;
        this.hasCustomParam = false;
    }

    public static ParameterReference fromParameter(ParamEntry entry) {
        ParameterReference reference = new ParameterReference();
        // A missing value becomes an empty MetaValue, so value is never null after this method.
        if(entry.getValue() != null) {
            reference.value = MetaValue.fromSdkValue(entry.getValue());
        }
        else {
            reference.value = new MetaValue();
        }

        if(entry.getSystemParam() != null) {
            switch(entry.getSystemParam()) {
                case displayName: {
                    reference.systemParam = MetaKey.displayName;
                    break;
                }
                case icon: {
                    reference.systemParam = MetaKey.icon;
                    break;
                }
                case description: {
                    reference.systemParam = MetaKey.description;
                    break;
                }
                case vcp: {
                    reference.systemParam = MetaKey.vcp;
                    break;
                }
                case rfInterfaceBleEnabled: {
                    reference.systemParam = MetaKey.rfInterfaceBleEnabled;
                    break;
                }
                case rfInterfaceHceEnabled: {
                    reference.systemParam = MetaKey.rfInterfaceHceEnabled;
                    break;
                }
                // Any other system parameter maps to MetaKey.unknown but still counts as a system
                // parameter, so hasSystemParam is true.
                default: {
                    reference.systemParam = MetaKey.unknown;
                    break;
                }
            }

            reference.hasSystemParam = true;
            reference.hasCustomParam = false;
        }
        else if(entry.getCustomParamName() != null) {
            reference.customParamName = entry.getCustomParamName();
            reference.hasSystemParam = false;
            reference.hasCustomParam = true;
        }

        return reference;
    }

    public static JSONObject toJson(ParameterReference reference) throws JSONException {
        JSONObject json = new JSONObject();
        if(reference.value != null) {
            json.put("value", MetaValue.toJson(reference.value));
        }

        // Only one name is written, and the system name comes first, matching the precedence
        // fromJson applies when reading.
        if(reference.isSystemParam()) {
            json.put("systemParamName", reference.getSystemParam());
        }
        else if(reference.isCustomParam()) {
            json.put("customParamName", reference.getCustomParamName());
        }

        return json;
    }

    public static ParameterReference fromJson(JSONObject json) throws JSONException {
        ParameterReference reference = new ParameterReference();
        reference.hasSystemParam = false;
        reference.hasCustomParam = false;
        if(json.has("value")) {
            reference.value = MetaValue.fromJson(json.getJSONObject("value"));
        }

        if(json.has("systemParamName")) {
            // MetaKey.valueOf throws IllegalArgumentException for any name that is not a MetaKey
            // constant, so an unrecognized name fails the read instead of mapping to unknown.
            reference.systemParam = MetaKey.valueOf(json.getString("systemParamName"));
            reference.hasSystemParam = true;
        }
        else if(json.has("customParamName")) {
            reference.customParamName = json.getString("customParamName");
            reference.hasCustomParam = true;
        }

        return reference;
    }

    /**
     * Exclusive or: true when exactly one flag is set, false when both or neither are set.
     */
    public boolean isExactlyOneSet() {
        return this.hasSystemParam ^ this.hasCustomParam;
    }

    public MetaKey getSystemParam() {
        return this.systemParam;
    }

    public boolean isSystemParam() {
        return this.hasSystemParam;
    }

    public boolean isCustomParam() {
        return this.hasCustomParam;
    }

    public String getCustomParamName() {
        return this.customParamName;
    }

    public MetaValue getValue() {
        return this.value;
    }

    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(other == null) {
            return false;
        }

        if(ParameterReference.class != other.getClass()) {
            return false;
        }

        ParameterReference that = (ParameterReference)other;
        if(this.hasSystemParam != that.hasSystemParam) {
            return false;
        }

        if(this.hasCustomParam != that.hasCustomParam) {
            return false;
        }

        // Enum constants are compared by identity.
        if(this.systemParam != that.systemParam) {
            return false;
        }

        if(this.customParamName != null ? !this.customParamName.equals(that.customParamName) : that.customParamName != null) {
            return false;
        }

        if(this.value != null) {
            return this.value.equals(that.value);
        }

        return that.value == null;
    }

    public int hashCode() {
        int seed = 11563;
        int systemParamHash = (this.systemParam == null ? 0 : this.systemParam.hashCode());
        int customParamHash = ((this.customParamName == null ? 0 : this.customParamName.hashCode()));
        int valueHash = ((this.value == null ? 0 : this.value.hashCode()));
        // Chains the five parts with a multiplier of 31, starting from seed 11563. The system
        // parameter part is an enum's identity hash, so the result can differ between runs of the
        // program.
        return ((((seed + systemParamHash) * 0x1F + customParamHash) * 0x1F + valueHash) * 0x1F + (this.hasSystemParam ? 1 : 0)) * 0x1F + (this.hasCustomParam ? 1 : 0);
    }
}
