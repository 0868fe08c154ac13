/*
 * Describes one wallet app entry and moves it across processes or into storage in two separate
 * formats. writeToParcel and the Parcel constructor must list fields in the same order, while
 * serialise and deserialise use a byte stream where enums travel by their text names and metadata
 * is embedded as a length-prefixed block. mergeApp folds a second instance's set fields into this
 * one.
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

public class WalletApplication implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;
	private String walletAppId;
	private String parentId;
	private AppStatus appStatus;
	private String metadataVersion;
	private WalletMetadata metadata;
	private Technologies technologyName;
	private SeType seType;
	private int qualifier;
	
	/**
	 * Marker ints written before each optional string, so a null can be told apart from a present
	 * string in the byte format.
	 */
	private static final int SERIALISE_STRING_NULL = 0;
	private static final int SERIALISE_STRING_NOT_NULL = 1;

	public WalletApplication(String walletAppId, String parentId, 
			AppStatus appStatus, String metadataVersion,
			WalletMetadata metadata, 
			Technologies technologyName, SeType seType, int qualifier) {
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
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field.
	 */
	private WalletApplication(Parcel source) {
		this.walletAppId = source.readString();
		this.parentId = source.readString();
		this.appStatus = source.readParcelable(AppStatus.class.getClassLoader());
		this.metadataVersion = source.readString();
		this.metadata = source.readParcelable(WalletMetadata.class.getClassLoader());
		this.technologyName = source.readParcelable(Technologies.class.getClassLoader());
		this.seType = source.readParcelable(SeType.class.getClassLoader());
		this.qualifier = source.readInt();
	}

    /**
     * Splits the id on '#' and needs exactly three parts with a non-empty middle one: "a#b#c"
     * gives true, "a##c" gives false, and "a#b#" gives false because split drops trailing empty
     * parts, leaving two.
     */
    public boolean isMediaDefinition() {
        String [] tokens = walletAppId.split("#");
        if (tokens.length != 3) {
            return false;
        }
        if (tokens[1].length() > 0) {
            return true;
        }
        return false;
    }

	public String getWalletAppId() {
		return walletAppId;
	}

	public String getParentId() {
		return parentId;
	}

	public AppStatus getAppStatus() {
		return appStatus;
	}

	public String getMetadataVersion() {
		return metadataVersion;
	}

	public WalletMetadata getMetadata() {
		return metadata;
	}

	public Technologies getTechnologyName() {
		return technologyName;
	}

	public SeType getSeType() {
		return seType;
	}

	public int getQualifier() {
		return qualifier;
	}

	public WalletApplicationInfo getWalletAppInfo() {
		return new WalletApplicationInfo(walletAppId, metadataVersion, appStatus, qualifier);
	}

	/**
	 * Overwrites only fields that are set in app, so nulls and empty strings keep the current
	 * values; walletAppId is left unchanged, qualifier is always copied, and metadata is merged
	 * into the existing object rather than replaced.
	 */
	public void mergeApp(WalletApplication app) {
		if (app.parentId != null && !app.parentId.isEmpty()) this.parentId = app.parentId;
		if (app.appStatus != null) this.appStatus = app.appStatus; 
		if (app.technologyName != null) this.technologyName = app.technologyName;
		if (app.seType != null) this.seType = app.seType;
		if (app.metadataVersion != null && !app.metadataVersion.isEmpty()) this.metadataVersion = app.metadataVersion;
		if (app.metadata != null) this.metadata.mergeMetadata(app.getMetadata());
		this.qualifier = app.qualifier;				
	}

	@Override
	public String toString() {
		return "WalletApplication [walletAppId=" + walletAppId + ", parentId="
				+ parentId + ", appStatus=" + appStatus + ", metadataVersion="
				+ metadataVersion + ", metadata=" + metadata
				+ ", technologyName=" + technologyName + ", seType="
				+ seType + ", qualifier=" + qualifier + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.walletAppId);
		dest.writeString(this.parentId);
		dest.writeParcelable(this.appStatus, flags);
		dest.writeString(this.metadataVersion);
		dest.writeParcelable(this.metadata, flags);
		dest.writeParcelable(this.technologyName, flags);
		dest.writeParcelable(this.seType, flags);
		dest.writeInt(this.qualifier);
	}
	
	public static final Parcelable.Creator<WalletApplication> CREATOR = new Creator<WalletApplication>() {
		
		@Override
		public WalletApplication[] newArray(int size) {
			return new WalletApplication[size];
		}
		
		@Override
		public WalletApplication createFromParcel(Parcel source) {
			return new WalletApplication(source);
		}
	};

	/**
	 * Writes each optional string as a marker int plus modified UTF-8, the enums as their names,
	 * then qualifier, then the metadata length and bytes; on an IOException the stack trace is
	 * printed and the bytes written so far are returned.
	 */
	public byte [] serialise() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
        try {
		    writeUTF(dos, walletAppId);
		    writeUTF(dos, parentId);
		    writeUTF(dos, metadataVersion);
		    // Enums are stored by their text names rather than ordinals, so the stored form
		    // survives reordering constants but not changing those names.
		    String strAppStatus = null;
		    if (appStatus != null) strAppStatus = appStatus.getName();
		    writeUTF(dos, strAppStatus);
		    String strTechnologyName = null;
		    if (technologyName != null) strTechnologyName = technologyName.getName();
		    writeUTF(dos, strTechnologyName);
		    String strSEtype = null;
		    if (seType != null) strSEtype = seType.getName();
		    writeUTF(dos, strSEtype);        
		    dos.writeInt(qualifier);

            // Serialise the metadata and write to stream the length and byte array.
			byte [] byteArrayMetadata = metadata.serialise();
			dos.writeInt(byteArrayMetadata.length);
            dos.write(byteArrayMetadata);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try { dos.close(); } catch (Exception e){}
        }

		byte [] retval = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retval;
	}

	private void writeUTF(DataOutputStream dos, String strAppStatus)
			throws IOException {
		if (strAppStatus == null){
		    dos.writeInt(SERIALISE_STRING_NULL);
		}else{
		    dos.writeInt(SERIALISE_STRING_NOT_NULL);
		    dos.writeUTF(strAppStatus);
		}
	}

	/**
	 * Reads fields in the order serialise wrote them, with metadataVersion before the three enum
	 * names; an enum name that no constant matches becomes null through fromString.
	 */
	public static WalletApplication deserialise(byte [] parseBuff) throws IOException {
		WalletApplication retval = new WalletApplication();
		ByteArrayInputStream bais = new ByteArrayInputStream(parseBuff);
	    DataInputStream dis = new DataInputStream(bais);
		try {
			retval.walletAppId = readUTF(dis);
			retval.parentId = readUTF(dis);			
			retval.metadataVersion = readUTF(dis);            	
			retval.appStatus = AppStatus.fromString(readUTF(dis));
			retval.technologyName = Technologies.fromString(readUTF(dis));
			retval.seType = SeType.fromString(readUTF(dis));
			retval.qualifier = dis.readInt();

			// Obtain metadata
			int metadataLength = dis.readInt();
			byte [] byteMetadata = new byte[metadataLength];
			dis.read(byteMetadata, 0, metadataLength);
			retval.metadata = WalletMetadata.deserialse(byteMetadata);

		} finally{
			try { dis.close(); } catch (IOException e){};
		    try { bais.close(); } catch (IOException e) {};
		}
		return retval;
	}
	
	private WalletApplication(){};

	/**
	 * Only a marker of 0 means null; 1 and any other value read a UTF string, since the default
	 * label falls through to the not-null case.
	 */
	private static String readUTF(DataInputStream dis) throws IOException {
		String strStatus = null;
		switch(dis.readInt()){
			case SERIALISE_STRING_NULL:
				strStatus = null;
                break;
			default:
			case SERIALISE_STRING_NOT_NULL:
			    strStatus = dis.readUTF();
                break;
		}
		return strStatus;
	}
}
