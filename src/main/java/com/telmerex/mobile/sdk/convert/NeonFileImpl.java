/*
 * Holds the public view of one NEON file, which NeonFileConverter fills through package-private
 * setters and callers read through the TelmerexNeonFile getters. Identity rests on the project id,
 * the file id bytes and the definition name; equals and hashCode use these three, and toString
 * falls back to them. Custom metadata lives in a map of TelmerexNeonFileMetaValue, and the typed
 * lookups check the stored type first, returning empty or zero defaults when a key is missing or
 * its type does not match.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.core.ErrorFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Represents a TELMEREX neon file and provides access to its data.
 */
public final class NeonFileImpl implements TelmerexNeonFile
{
	/** file id */
	private byte[] fileId = null;

	/** file definition name */
	private String fileDefinitionName;

	/** project id */
	private long lcProjectId;

	/** current file state */
	private TelmerexNeonFileState fileState;

	/** display name */
	private String displayName;

	/** description */
	private String description;

	/** icon data */
	private String iconData;

	/** flag if contains a vcp */
	private boolean containsVcp;

	/** active RF interfaces */
	private List activeRfInterfaces;

	/** custom meta data */
	private Map metaData;

	/** activation status */
	private boolean activated;

	/** additional attributes */
	private boolean mobileAppDefault;
	/**
	 * NeonFileConverter sets this from the file's delete-protected flag.
	 */
	private boolean lcProjectDefault;

	/**
	 * Sets whether this file is activated.
	 */
	public void setActivated(final boolean activated) {
		// This public setter and setActivatedFlag both write the same field.
		this.activated = activated;
	}

	@Override
	public boolean hasFileId()
	{
		if(this.fileId == null)
			return false;

		return true;
	}

	@Override
	public boolean hasFileDefinitionName()
	{
		if(this.fileDefinitionName == null)
			return false;

		return true;
	}

	@Override
	public byte[] getFileId()
	{
		// The stored array is kept as given, but callers get a clone, so changing the result never
		// reaches this file; an absent id yields an empty array rather than null.
		if( !hasFileId()) {
			return new byte[0];
		}

		return (byte[]) this.fileId.clone();
	}

	@Override
	public String getFileDefinitionName()
	{
		// A missing name reads as "", so hasFileDefinitionName is the way to tell missing from
		// empty.
		if( !hasFileDefinitionName()) {
			return "";
		}

		return this.fileDefinitionName;
	}

	@Override
	public long getLcProjectId()
	{
		return this.lcProjectId;
	}

	@Override
	public TelmerexNeonFileState getFileState()
	{
		return this.fileState;
	}

	@Override
	public String getDisplayName()
	{
		return this.displayName;
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}

	@Override
	public String getIconData()
	{
		return this.iconData;
	}

	@Override
	public boolean containsVcp()
	{
		return this.containsVcp;
	}

	@Override
	public List getActiveRfInterfaces()
	{
		// The list is returned as stored, without copying.
		return this.activeRfInterfaces;
	}

	@Override
	public boolean hasMetaDataValue(final String displayName)
	{
		// Only the custom metadata map is searched, and the converter puts no system keys such as
		// displayName into it.
		return this.metaData.containsKey(displayName);
	}

	@Override
	public TelmerexNeonFileMetaValueType getMetaDataType(final String displayName)
	{
		// An absent key reports unknownValue, which the typed getters below treat as a type
		// mismatch.
		if( !this.hasMetaDataValue( displayName )) {
			return TelmerexNeonFileMetaValueType.unknownValue;
		}

		final TelmerexNeonFileMetaValue metaDataValue = (TelmerexNeonFileMetaValue) this.metaData.get(displayName);

		return metaDataValue.getType();
	}

	@Override
	public String getMetaDataStringValue(final String displayName)
	{
		// Each typed getter returns a value only when the stored type matches, e.g. a key stored
		// as longValue 7 gives "" here, 7 from getMetaDataLongValue and "" from
		// getMetaDataBase64BinaryValue.
		if( this.getMetaDataType(displayName) != TelmerexNeonFileMetaValueType.stringValue ) {
			return "";
		}

		final TelmerexNeonFileMetaValue metaDataValue = (TelmerexNeonFileMetaValue) this.metaData.get(displayName);

		return metaDataValue.getStringValue();
	}

	@Override
	public long getMetaDataLongValue(final String displayName)
	{
		if( this.getMetaDataType(displayName) != TelmerexNeonFileMetaValueType.longValue ) {
			return 0L;
		}

		final TelmerexNeonFileMetaValue metaDataValue = (TelmerexNeonFileMetaValue) this.metaData.get(displayName);

		return metaDataValue.getLongValue();
	}

	@Override
	public String getMetaDataBase64BinaryValue(final String displayName)
	{
		if( this.getMetaDataType(displayName) != TelmerexNeonFileMetaValueType.base64Value ) {
			return "";
		}

		final TelmerexNeonFileMetaValue metaDataValue = (TelmerexNeonFileMetaValue) this.metaData.get(displayName);

		return metaDataValue.getBase64binaryValue();
	}

	@Override
	public Map getMetaData()
	{
		// The map itself is returned, so changes made by the caller show up in later lookups.
		return this.metaData;
	}

	@Override
	public boolean isMobileAppDefault()
	{
		return this.mobileAppDefault;
	}

	@Override
	public boolean isLcProjectDefault()
	{
		return this.lcProjectDefault;
	}

	@Override
	public boolean isActivated()
	{
		return this.activated;
	}

	@Override
	public String toString()
	{
		final String displayName = this.getDisplayName();
		// The display name wins. Otherwise the hex file id is used, then the definition name, and
		// with neither the identifier part stays empty, e.g. "TELMEREX neon file with , state
		// DEPLOYED".
		if(displayName == null || displayName.isEmpty())
		{
			String fileIdentifier = "";

			if(this.hasFileId()) {
				fileIdentifier = "file id: " + ErrorFactory.toHexString(this.getFileId());
			} else if(this.hasFileDefinitionName()) {
				fileIdentifier = "file def. name: " + this.getFileDefinitionName();
			}

			return "TELMEREX neon file with " +
				fileIdentifier +
				", state " +
				this.fileState;
		} else {
			return "TELMEREX neon file with display name " +
				displayName +
				", state " +
				this.fileState;
		}
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;

		// The exact class is required, so equality is never symmetric-mixed with other TelmerexNeonFile
		// implementations.
		if ((obj == null) || (obj.getClass() != NeonFileImpl.class))
			return false;

		final NeonFileImpl other = (NeonFileImpl)obj;

		// These are the same three fields hashCode mixes. State, display data and metadata don't
		// count, so two snapshots of one file in different states are equal.
		if (this.lcProjectId != other.lcProjectId)
			return false;

		if (!Arrays.equals(this.fileId, other.fileId))
			return false;

		if (this.fileDefinitionName != null ?
			!this.fileDefinitionName.equals(other.fileDefinitionName) :
			other.fileDefinitionName != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = 0;

		// The 64-bit project id is folded into 32 bits, then the array contents and the name are
		// mixed in with factor 53, e.g. project id 5 with no id and no name gives 5*53*53 = 14045.
		result = 53 * result + (int)(this.lcProjectId ^ (this.lcProjectId >>> 32));
		result = 53 * result + Arrays.hashCode(this.fileId);
		result = 53 * result + (fileDefinitionName != null ? fileDefinitionName.hashCode() : 0);

		return result;
	}

	/**
	 * The caller's array itself is stored; only getFileId makes a copy.
	 */
	void setFileId(final byte[] fileId)
	{
		this.fileId = fileId;
	}

	void setFileDefinitionName(final String fileDefinitionName)
	{
		this.fileDefinitionName = fileDefinitionName;
	}

	void setLcProjectId(final long lcProjectId)
	{
		this.lcProjectId = lcProjectId;
	}

	void setFileState(final TelmerexNeonFileState fileState)
	{
		this.fileState = fileState;
	}

	void setDisplayName(final String displayName)
	{
		this.displayName = displayName;
	}

	void setDescription(final String description)
	{
		this.description = description;
	}

	public void setIconData(final String iconData)
	{
		this.iconData = iconData;
	}

	void setContainsVcp(final boolean containsVcp)
	{
		this.containsVcp = containsVcp;
	}

	void setActiveRfInterfaces(final List activeRfInterfaces)
	{
		this.activeRfInterfaces = activeRfInterfaces;
	}

	void setMetaData(final Map metaData)
	{
		this.metaData = metaData;
	}

	void setMobileAppDefault(final boolean mobileAppDefault)
	{
		this.mobileAppDefault = mobileAppDefault;
	}

	void setLcProjectDefault(final boolean lcProjectDefault)
	{
		this.lcProjectDefault = lcProjectDefault;
	}

	/**
	 * NeonFileConverter calls this with the file's read-protected flag.
	 */
	void setActivatedFlag(final boolean activated)
	{
		this.activated = activated;
	}
}
