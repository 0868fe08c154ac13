/*
 * Names the three kinds of secure element a wallet application can sit on, with a text form used
 * for lookup and byte serialisation and an ordinal used in parcels.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum SeType  implements Parcelable
{
    SDCARD("SDCARD"), BLE("BLE"), USIM("USIM");
    
    String name;
    
    private SeType(String name)
    {
        this.name = name;
    }
 
    /**
     * Returns the constant whose text matches ignoring case, so "usim" gives USIM, while null
     * input or no match gives null.
     */
    public static SeType fromString(String technologyName)
    {
        if (technologyName != null)
        {
            for (SeType name : SeType.values())
            {
                if (technologyName.equalsIgnoreCase(name.name))
                {
                    return name;
                }
            }
        }
        return null;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ordinal());
    }
    
    public static final Creator<SeType> CREATOR
    = new Creator<SeType>()
    {
        @Override
        public SeType[] newArray(int size)
        {
            return new SeType[size];
        }

        @Override
        public SeType createFromParcel(Parcel source)
        {
            // An int outside 0 to 2 makes the values() index throw ArrayIndexOutOfBoundsException.
            return SeType.values()[source.readInt()];
        }
    };
    
    
}
