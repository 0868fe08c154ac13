/*
 * Holds the file id and project id of one NEON sub file, which NeonFileConverter fills through the
 * package-private setters.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.core.ErrorFactory;

/**
 * Represents a TELMEREX neon sub file and provides access to its data.
 */
public final class NeonSubFileImpl implements TelmerexNeonSubFile
{
	/** file id */
	private byte[] fileId = null;

	/** project id */
	private long lcProjectId;

	public NeonSubFileImpl()
	{
		return;
	}

	public boolean hasFileId()
	{
		if(this.fileId == null)
			return false;

		return true;
	}

	@Override
	public byte[] getFileId()
	{
		// An absent id reads as an empty array; a present one is cloned, so callers cannot change
		// the stored bytes.
		if( !hasFileId()) {
			return new byte[0];
		}

		return this.fileId.clone();
	}

	@Override
	public long getLcProjectId()
	{
		return this.lcProjectId;
	}

	@Override
	public String toString()
	{
		String fileIdentifier = "";

		// The hex id is added only when present, e.g. project 3 without an id gives "TELMEREX neon
		// sub file with project id: 3".
		if(this.hasFileId()) {
			fileIdentifier = " file id: " + ErrorFactory.toHexString(this.getFileId());
		}

		return "TELMEREX neon sub file with project id: " + this.lcProjectId + fileIdentifier;
	}

	void setFileId(final byte[] fileId)
	{
		this.fileId = fileId;
	}

	void setLcProjectId(final long lcProjectId)
	{
		this.lcProjectId = lcProjectId;
	}
}
