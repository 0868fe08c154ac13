/*
 * Lists the lifecycle states an app can be in, each paired with a text name. fromString maps a
 * name back to a constant, while the Parcelable side sends only the ordinal, so the two encodings
 * are independent.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppStatus implements Parcelable {
	
	DEPLOYED("deployed"),
	AVAILABLE("available"),
	REMOVED("removed"),
	DEPLOY_IN_PROGRESS("deployInProgress"),
	REMOVE_IN_PROGRESS("removeInProgress"),
	REJECTED("rejected"),
	REQUEST_ADD("requestAdd"),
	REQUEST_REMOVE("requestRemove");
	
	private String appStatus;
	
	private AppStatus(String appStatus) {
		this.appStatus = appStatus;
	}
	
	public String getName() {
		return appStatus;
	}
	
	/**
	 * Matches case-insensitively against the stored names, so "DEPLOYED" and "deployed" both give
	 * DEPLOYED; null or an unknown name gives null.
	 */
	public static AppStatus fromString(String text) {
		if (text != null) {
			for (AppStatus b : AppStatus.values()) {
				if (text.equalsIgnoreCase(b.appStatus)) {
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
		dest.writeInt(this.ordinal());
	}
	
public static final Creator<AppStatus> CREATOR = new Creator<AppStatus>() {
		
		@Override
		public AppStatus[] newArray(int size) {
			return new AppStatus[size];
		}
		
		@Override
		public AppStatus createFromParcel(Parcel source) {
			return AppStatus.values()[source.readInt()];
		}
	};
}
