/*
 * Lists the lifecycle states of a wallet application. Each state has a lowercase camel-case text
 * form that fromString matches and getName returns, and it crosses Android parcels as its ordinal.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppStatus implements Parcelable
{
    DEPLOYED("deployed"), 
    AVAILABLE("available"), 
    REMOVED("removed"), 
    DEPLOY_IN_PROGRESS("deployInProgress"), 
    REMOVE_IN_PROGRESS("removeInProgress"), 
    REJECTED("rejected"), 
    REQUEST_ADD("requestAdd"), 
    REQUEST_REMOVE("requestRemove");

    private String appStatus;

    private AppStatus(String status)
    {
        this.appStatus = status;
    }
    
    /**
     * Scans the text forms ignoring case, so "DEPLOYINPROGRESS" yields DEPLOY_IN_PROGRESS, while
     * null or an unknown text such as "deploy_in_progress" yields null.
     */
    public static AppStatus fromString(String appStatus)
    {
        if (appStatus != null)
        {
            for (AppStatus s : AppStatus.values())
            {
                if (appStatus.equalsIgnoreCase(s.appStatus))
                {
                    return s;
                }
            }
        }
        return null;
    }
    
    public String getName()
    {
        return this.appStatus;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the ordinal is written and createFromParcel maps it back through values(), so
        // reordering or inserting constants changes what existing parcels decode to.
        dest.writeInt(ordinal());
    }
    
    public static final Creator<AppStatus> CREATOR
    = new Creator<AppStatus>()
    {
        @Override
        public AppStatus[] newArray(int size)
        {
            return new AppStatus[size];
        }

        @Override
        public AppStatus createFromParcel(Parcel source)
        {
            return AppStatus.values()[source.readInt()];
        }
    };

}
