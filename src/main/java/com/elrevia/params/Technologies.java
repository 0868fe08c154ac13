/*
 * Names the card technologies a wallet application uses. fromString and getName convert to and
 * from the text forms, and parcels carry only the ordinal.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum Technologies implements Parcelable
{
    ADVANT("advant"), 
    MIFARE_CLASSIC("mifareClassic"), 
    MIFARE_DESIRE("mifareDesfire"), 
    BLE("ble");

    private String name;

    private Technologies(String name)
    {
        this.name = name;
    }
 
    /**
     * Matches against the stored text, not the constant name, ignoring case: "MIFAREDESFIRE" finds
     * MIFARE_DESIRE, but "MIFARE_DESIRE" finds nothing and returns null.
     */
    public static Technologies fromString(String technologyName)
    {
        if (technologyName != null)
        {
            for (Technologies name : Technologies.values())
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
        // The reader in CREATOR indexes values() with this int, so writer and reader must share
        // the same constant order.
        dest.writeInt(ordinal());
    }
    
    public static final Creator<Technologies> CREATOR
    = new Creator<Technologies>()
    {
        @Override
        public Technologies[] newArray(int size)
        {
            return new Technologies[size];
        }

        @Override
        public Technologies createFromParcel(Parcel source)
        {
            return Technologies.values()[source.readInt()];
        }
    };
}
