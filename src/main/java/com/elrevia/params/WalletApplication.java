/*
 * Holds one wallet application record and moves it between processes and storage in two formats.
 * writeToParcel and the private Parcel constructor carry the fields over Android parcels.
 * serialise and deserialise use a DataOutputStream layout of null-marked strings, enums by their
 * text names, the qualifier, and a length-prefixed WalletMetadata block. The two formats order the
 * fields differently, so each reader must stay in step with its own writer. mergeApp overlays
 * another record's filled-in values onto this one, and getWalletAppInfo exports a reduced view.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class WalletApplication implements Serializable, Parcelable
{
    private static final long serialVersionUID = 1L;
    /**
     * Int markers written before each string by writeUTF and tested by readUTF, which treats any
     * value other than SERIALISE_STRING_NULL as a present string.
     */
    private static final int SERIALISE_STRING_NULL = 0;
    private static final int SERIALISE_STRING_NOT_NULL = 1;
    
    /**
     * Rebuilds instances through the private Parcel constructor when the Android parcel framework
     * unmarshals them.
     */
    public static final Creator<WalletApplication> CREATOR = new Creator<WalletApplication>()
    {
        @Override
        public WalletApplication[] newArray(int size)
        {
            return new WalletApplication[size];
        }

        @Override
        public WalletApplication createFromParcel(Parcel source)
        {
            return new WalletApplication(source);
        }
    };
    
    private String walletAppId;
    private String parentId;
    private AppStatus appStatus;
    private String metadataVersion;
    private WalletMetadata metadata;
    private Technologies technologyName;
    private SeType seType;
    private int qualifier;
    
    
    public WalletApplication(String walletAppId, String parentId, AppStatus appStatus, String metadataVersion,
            WalletMetadata metadata, Technologies technologyName, SeType seType, int qualifier)
    {
        super();
        this.walletAppId = walletAppId;
        this.parentId = parentId;
        this.appStatus = appStatus;
        this.metadataVersion = metadataVersion;
        this.metadata = metadata;
        this.technologyName = technologyName;
        this.seType = seType;
        this.qualifier = qualifier;
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null written by
     * writeParcelable comes back from readParcelable as null.
     */
    private WalletApplication(Parcel inputParcel)
    {
        this.walletAppId = inputParcel.readString();
        this.parentId = inputParcel.readString();
        this.appStatus = inputParcel.readParcelable(AppStatus.class.getClassLoader());
        this.metadataVersion = inputParcel.readString();
        this.metadata = inputParcel.readParcelable(WalletMetadata.class.getClassLoader());
        this.technologyName = inputParcel.readParcelable(Technologies.class.getClassLoader());
        this.seType = inputParcel.readParcelable(SeType.class.getClassLoader());
        this.qualifier = inputParcel.readInt();
    }
    
    /**
     * Called from deserialise, which then assigns the fields directly.
     */
    private WalletApplication()
    {
        
    }
    
    /**
     * Writes a null marker, followed by the string itself when it is not null.
     */
    private void writeUTF(DataOutputStream dos, String string) throws IOException
    {
        if (string == null)
        {
            dos.writeInt(SERIALISE_STRING_NULL);
        }
        else
        {
            dos.writeInt(SERIALISE_STRING_NOT_NULL);
            // DataOutputStream.writeUTF adds a two-byte length before modified UTF-8, so a string
            // longer than 65535 encoded bytes throws UTFDataFormatException.
            dos.writeUTF(string);
        }
    }
    
    /**
     * Reads the layout serialise writes: three strings, then three enum texts mapped back through
     * fromString, where null or unknown text becomes a null field. After those come the qualifier,
     * an int length and that many metadata bytes passed to WalletMetadata.deserialse. Input that
     * ends early throws EOFException from the DataInputStream reads.
     */
    public static WalletApplication deserialise(byte[] content) throws IOException
    {
        WalletApplication walletApp = new WalletApplication();
        
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        try
        {
            walletApp.walletAppId = readUTF(dataInputStream);
            walletApp.parentId = readUTF(dataInputStream);
            walletApp.metadataVersion = readUTF(dataInputStream);
            walletApp.appStatus = AppStatus.fromString(readUTF(dataInputStream));
            walletApp.technologyName = Technologies.fromString(readUTF(dataInputStream));
            walletApp.seType = SeType.fromString(readUTF(dataInputStream));
            walletApp.qualifier = dataInputStream.readInt();
            
            int metaDataLen = dataInputStream.readInt();
            // Rejects a negative length, or one longer than the unread bytes, before allocating.
            // With 10 bytes left, a length of 12 throws IOException while 10 is accepted.
            if (metaDataLen < 0 || metaDataLen > dataInputStream.available())
            {
                throw new IOException("Invalid metadata length: " + metaDataLen);
            }
            byte[] metaData = new byte[metaDataLen];
            
            dataInputStream.read(metaData, 0, metaDataLen);
            walletApp.metadata = WalletMetadata.deserialse(metaData);
        }
        finally
        {
            try
            {
                dataInputStream.close();
            } catch (IOException ex)
            {
            }
            try
            {
                byteArrayInputStream.close();
            } catch (IOException ex)
            {
            }
        }
        
        return walletApp;
    }
    
    /**
     * Mirrors writeUTF: it reads the int marker and then, unless the marker equals
     * SERIALISE_STRING_NULL, a modified-UTF-8 string.
     */
    private static String readUTF(DataInputStream dis) throws IOException
    {
        String retn = null;
        int isNotNull = dis.readInt();
        
        if (isNotNull != SERIALISE_STRING_NULL)
        {
            retn = dis.readUTF();
        }
        
        return retn;
    }
    
    /**
     * An id of three '#'-separated parts with a non-empty middle part is a media definition.
     */
    public boolean isMediaDefinition()
    {
        // "a#b#c" splits into three parts with middle "b" and gives true, while "a##c" has an
        // empty middle and gives false. split drops trailing empty parts, so "a#b#" yields two
        // parts and fails the length test, as "a#b#c#d" does with four.
        String[] li = walletAppId.split("#");
        if (li.length != 3)
        {
            return false;
        }
        
        if (li[1].length() > 0)
        {
            return true;
        }
        
        return false;
    }

    public String getWalletAppId()
    {
        return walletAppId;
    }

    public String getParentId()
    {
        return parentId;
    }

    public AppStatus getAppStatus()
    {
        return appStatus;
    }

    public String getMetadataVersion()
    {
        return metadataVersion;
    }

    public WalletMetadata getMetadata()
    {
        return metadata;
    }

    public Technologies getTechnologyName()
    {
        return technologyName;
    }

    public SeType getSeType()
    {
        return seType;
    }

    public int getQualifier()
    {
        return qualifier;
    }
    
    /**
     * Builds the info from id, metadata version, status and qualifier only. Parent id, metadata,
     * technology and secure element type are left out.
     */
    public WalletApplicationInfo getWalletAppInfo()
    {
        return new WalletApplicationInfo(this.walletAppId, this.metadataVersion, this.appStatus, this.qualifier);
    }
    
    /**
     * Merge only values which are not null or empty; the qualifier is always taken over.
     * 
     * @param walletApp
     */
    public void mergeApp(WalletApplication walletApp)
    {
        if (walletApp.parentId != null && !walletApp.parentId.isEmpty())
        {
            this.parentId = walletApp.parentId;
        }
        
        if (walletApp.appStatus != null)
        {
            this.appStatus = walletApp.appStatus;
        }
        
        if (walletApp.technologyName != null)
        {
            this.technologyName = walletApp.technologyName;
        }
        
        if (walletApp.seType != null)
        {
            this.seType = walletApp.seType;
        }
        
        if (walletApp.metadataVersion != null && !walletApp.metadataVersion.isEmpty())
        {
            this.metadataVersion = walletApp.metadataVersion;
        }
        
        if (walletApp.metadata != null)
        {
            // Passes the other metadata to mergeMetadata on this record's own metadata object
            // instead of replacing the reference.
            this.metadata.mergeMetadata(walletApp.getMetadata());
        }
        
        // A qualifier of 0 in walletApp therefore overwrites a nonzero qualifier here.
        this.qualifier = walletApp.qualifier;
    }

    @Override
    public String toString()
    {
        return "WalletApplication [walletAppId=" + walletAppId + ", parentId=" + parentId + ", appStatus=" + appStatus
               + ", metadataVersion=" + metadataVersion + ", metadata=" + metadata + ", technologyName="
               + technologyName + ", seType=" + seType + ", qualifier=" + qualifier + "]";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // These writes define the parcel layout. Here appStatus sits between parentId and
        // metadataVersion, whereas the byte format puts metadataVersion first.
        dest.writeString(this.walletAppId);
        dest.writeString(this.parentId);
        dest.writeParcelable(this.appStatus, flags);
        dest.writeString(this.metadataVersion);
        dest.writeParcelable(this.metadata, flags);
        dest.writeParcelable(this.technologyName, flags);
        dest.writeParcelable(this.seType, flags);
        dest.writeInt(this.qualifier);
    }
    
    /**
     * Produces the byte layout deserialise reads. Enums are stored by their getName text, so
     * renaming a text form stops older bytes from decoding, while reordering constants does not.
     */
    public byte[] serialise()
    {
        byte[] retn = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(baos);
        
        try
        {
            writeUTF(dOut, walletAppId);
            writeUTF(dOut, parentId);
            writeUTF(dOut, metadataVersion);
            writeUTF(dOut, appStatus == null ? null : appStatus.getName());
            writeUTF(dOut, technologyName == null ? null : technologyName.getName());
            writeUTF(dOut, seType == null ? null : seType.getName());
            
            dOut.writeInt(qualifier);
      
            // Prefixing the metadata with its length lets deserialise check it against the
            // remaining bytes before copying.
            byte[] metaData = metadata.serialise();
            dOut.writeInt(metaData.length);
            dOut.write(metaData);
        } 
        catch (IOException e)
        {
            // The exception is only printed, so the method still returns whatever bytes reached
            // baos before the failure.
            e.printStackTrace();
        }
        finally
        {
            try 
            {
                dOut.close();
            } catch (Exception e) 
            {
            }
        }
        
        // Taken after dOut.close(), which flushes any buffered bytes into baos.
        retn = baos.toByteArray();
        
        try
        {
            baos.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return retn;
    }
}
