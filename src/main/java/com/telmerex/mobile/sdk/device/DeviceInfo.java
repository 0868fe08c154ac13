/*
 * Holds one snapshot of device and SDK details in nullable fields, plus a separate forced flag.
 * diff compares two snapshots and returns a sparse instance that carries only the changed fields.
 * hasAnyData tells whether such a sparse instance carries anything, and toString prints only the
 * fields that are set. equals and hashCode cover the same nine fields, which lets snapshots be
 * compared or used as hash keys.
 */
package com.telmerex.mobile.sdk.device;

import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;

import java.util.Objects;

/**
 * Holds device and SDK details. A null field means the value is not set.
 */
public class DeviceInfo {
    /**
     * Both constructors set this to false, and diff never copies it, so it changes only through
     * setForced.
     */
    private boolean forced;
    private String vendor;
    private String model;
    private String osVersion;
    private String sdkVersion;
    private PushType2 pushType;
    private String pushToken;
    private RfInterfaces interfaces;
    private OsType osType;
    private SecurityCategory2 securityCategory;

    /**
     * All fields are null and forced is false, so hasAnyData() returns false.
     */
    public DeviceInfo() {
        // securityCategory is not assigned here, but it still starts as null by the Java field
        // default, so all nine data fields are unset.
        this.vendor = null;
        this.model = null;
        this.osVersion = null;
        this.sdkVersion = null;
        this.pushType = null;
        this.pushToken = null;
        this.interfaces = null;
        this.osType = null;
        this.forced = false;
    }

    /**
     * Stores each argument as given, nulls included, so any field can start unset; forced is false
     * whatever is passed.
     */
    public DeviceInfo(String vendor, String model, String osVersion, String sdkVersion, PushType2 pushTpye, String pushToken, RfInterfaces interfaces, OsType osType, SecurityCategory2 securityCategory) {
        this.vendor = vendor;
        this.model = model;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.pushType = pushTpye;
        this.pushToken = pushToken;
        this.interfaces = interfaces;
        this.osType = osType;
        this.securityCategory = securityCategory;
        this.forced = false;
    }

    /**
     * Builds a DeviceInfo with only the differing fields set, each taking lastDeviceInfo's value.
     * Fields that match stay null, and forced stays false. If nothing differs, hasAnyData() on the
     * result is false.
     */
    public static DeviceInfo diff(DeviceInfo deviceInfo, DeviceInfo lastDeviceInfo) {
        // Calling a getter on a null argument throws NullPointerException, so both arguments must
        // be non-null.
        DeviceInfo diffDeviceInfo = new DeviceInfo();

        // Fields are compared null-aware, so unset fields on either side are allowed.
        if (!Objects.equals(deviceInfo.getVendor(), lastDeviceInfo.getVendor())) {
            // The value comes from lastDeviceInfo, not deviceInfo. If deviceInfo has vendor "A"
            // and lastDeviceInfo has "B", the result holds "B". If lastDeviceInfo has null
            // instead, the fields still differ, but the result stores null. A field cleared on the
            // lastDeviceInfo side therefore looks the same as an unchanged one.
            diffDeviceInfo.vendor = lastDeviceInfo.getVendor();
        }

        if (!Objects.equals(deviceInfo.getModel(), lastDeviceInfo.getModel())) {
            diffDeviceInfo.model = lastDeviceInfo.getModel();
        }

        if (!Objects.equals(deviceInfo.getOsVersion(), lastDeviceInfo.getOsVersion())) {
            diffDeviceInfo.osVersion = lastDeviceInfo.getOsVersion();
        }

        if (!Objects.equals(deviceInfo.getSdkVersion(), lastDeviceInfo.getSdkVersion())) {
            diffDeviceInfo.sdkVersion = lastDeviceInfo.getSdkVersion();
        }

        if (!Objects.equals(deviceInfo.getPushType(), lastDeviceInfo.getPushType())) {
            diffDeviceInfo.pushType = lastDeviceInfo.getPushType();
        }

        if (!Objects.equals(deviceInfo.getPushToken(), lastDeviceInfo.getPushToken())) {
            diffDeviceInfo.pushToken = lastDeviceInfo.getPushToken();
        }

        if (!Objects.equals(deviceInfo.getInterfaces(), lastDeviceInfo.getInterfaces())) {
            diffDeviceInfo.interfaces = lastDeviceInfo.getInterfaces();
        }

        if (!Objects.equals(deviceInfo.getOsType(), lastDeviceInfo.getOsType())) {
            diffDeviceInfo.osType = lastDeviceInfo.getOsType();
        }

        if (!Objects.equals(deviceInfo.getSecurityCategory(), lastDeviceInfo.getSecurityCategory())) {
            diffDeviceInfo.securityCategory = lastDeviceInfo.getSecurityCategory();
        }

        // Only fields that differ are set, so callers can check hasAnyData() on the result to tell
        // whether anything changed.
        return diffDeviceInfo;
    }

    /**
     * forced is not included in equals, hashCode or hasAnyData.
     */
    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean force) {
        this.forced = force;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public PushType2 getPushType() {
        return pushType;
    }

    public void setPushType(PushType2 pushType) {
        this.pushType = pushType;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public RfInterfaces getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(RfInterfaces interfaces) {
        this.interfaces = interfaces;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
    }

    public SecurityCategory2 getSecurityCategory() {
        return securityCategory;
    }

    public void setSecurityCategory(SecurityCategory2 securityCategory) {
        this.securityCategory = securityCategory;
    }

    /**
     * True if at least one field other than forced is non-null.
     */
    public boolean hasAnyData() {
        // Every check runs and none returns early, so the order of the checks does not change the
        // result.
        boolean hasData = false;

        if (sdkVersion != null) hasData = true;
        if (vendor != null) hasData = true;
        if (model != null) hasData = true;
        if (osVersion != null) hasData = true;
        if (pushType != null) hasData = true;
        if (pushToken != null) hasData = true;
        if (interfaces != null) hasData = true;
        if (osType != null) hasData = true;
        if (securityCategory != null) hasData = true;

        return hasData;
    }

    /**
     * Null fields are left out of the text. forced is printed only when some other field is set.
     */
    public String toString() {
        // For an instance with only vendor "X" set, the result is "SDK Device Info with data: ->
        // Phone Vendor: X -> forced: false".
        String out = "";

        // An instance with no data prints the fixed text below even when forced is true, so forced
        // shows up only next to real data.
        if (hasAnyData()) {
            out = "SDK Device Info with data:";
            if (vendor != null) out += " -> Phone Vendor: " + vendor;
            if (model != null) out += " -> Phone Model: " + model;
            if (osVersion != null) out += " -> Phone OS Version: " + osVersion;
            if (sdkVersion != null) out += " -> SDK Version: " + sdkVersion;
            if (pushType != null) out += " -> Push Type: " + pushType;
            if (pushToken != null) out += " -> Push Token: " + pushToken;
            // toString() is called directly only inside the null check, so unset fields never
            // reach it.
            if (interfaces != null) out += " -> Interfaces: " + interfaces.toString();
            if (osType != null) out += " -> Phone OS Type: " + osType.toString();
            if (securityCategory != null) out += " -> Security Category " + securityCategory.toString();
            out += " -> forced: " + forced;
        } else {
            out = "SDK Device Info without data";
        }

        return out;
    }

    /**
     * Null-aware equality over every field except forced. Two instances that differ only in forced
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain DeviceInfo, and the reverse holds too.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        // Each line returns false when exactly one side is null or the two values differ. Two null
        // values count as equal, matching the Objects.equals rule used in diff.
        if (vendor != null ? !vendor.equals(that.vendor) : that.vendor != null) return false;
        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null)
            return false;
        if (interfaces != null ? !interfaces.equals(that.interfaces) : that.interfaces != null)
            return false;
        if (pushType != null ? !pushType.equals(that.pushType) : that.pushType != null)
            return false;
        if (pushToken != null ? !pushToken.equals(that.pushToken) : that.pushToken != null)
            return false;
        if (osType != null ? !osType.equals(that.osType) : that.osType != null) return false;
        if (securityCategory != null ? !securityCategory.equals(that.securityCategory) : that.securityCategory != null)
            return false;

        // sdkVersion is checked last, and its result is returned directly instead of through
        // another early return.
        return sdkVersion != null ? sdkVersion.equals(that.sdkVersion) : that.sdkVersion == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and leaves out forced, so equal objects always hash
        // alike. A null field adds 0.
        int result = 17;
        // Each step multiplies by 31 and adds the field's hash, so fields with the same values in
        // a different order give different hashes. With int arithmetic, large results wrap around
        // without error. An instance with every field null hashes to 17 multiplied by 31 nine
        // times.
        result = 31 * result + (vendor != null ? vendor.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (pushType != null ? pushType.hashCode() : 0);
        result = 31 * result + (pushToken != null ? pushToken.hashCode() : 0);
        result = 31 * result + (interfaces != null ? interfaces.hashCode() : 0);
        result = 31 * result + (osType != null ? osType.hashCode() : 0);
        result = 31 * result + (securityCategory != null ? securityCategory.hashCode() : 0);
        return result;
    }
}
