/*
 * Enumerates technology names with the same text lookup and ordinal-based parcelling as the other
 * enums in this package.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum Technologies implements Parcelable {
	ADVANT("advant"),
	MIFARE_CLASSIC("mifareClassic"),
	MIFARE_DESIRE("mifareDesfire"),
	BLE("ble");
	
	private String name;
	
	private Technologies(String name) {
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());		
	}
	
	@SuppressWarnings("unused")
	public final static Parcelable.Creator<Technologies> CREATOR = new Creator<Technologies>() {
		
		@Override
		public Technologies[] newArray(int size) {
			return new Technologies[size];
		}
		
		@Override
		public Technologies createFromParcel(Parcel source) {
			// Indexes values() with the int that was read, so a value outside 0 to 3 throws
			// ArrayIndexOutOfBoundsException.
			return Technologies.values()[source.readInt()];
		}
	};
	
	/**
	 * Case-insensitive lookup by stored name; for example "MIFAREDESFIRE" matches MIFARE_DESIRE,
	 * whose stored name is mifareDesfire.
	 */
	public static Technologies fromString(String text) {
		if (text != null) {
			for (Technologies b : Technologies.values()) {
				if (text.equalsIgnoreCase(b.name)) {
					return b;
				}
			}
		}
		return null;
	}

}
