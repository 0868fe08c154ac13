/*
 * Names the kinds of secure element as constants with a string name; getName and fromString
 * convert to and from text, and parcels carry the ordinal only.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum SeType implements Parcelable {
    SDCARD("SDCARD"),
    BLE("BLE"),
    USIM("USIM");

    String name;

    private SeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static SeType fromString(String text) {
        if (text != null) {
            for (SeType b : SeType.values()) {
                if (text.equalsIgnoreCase(b.name)) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal written here is read back in createFromParcel as an index into values(), so
        // both sides rely on the same constant order.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<SeType> CREATOR = new Creator<SeType>() {

        @Override
        public SeType[] newArray(int size) {
            return new SeType[size];
        }

        @Override
        public SeType createFromParcel(Parcel source) {
            return SeType.values()[source.readInt()];
        }
    };
}
