/*
 * Holds one typed metadata value in separate slots for text, number and base64 text, and valueType
 * tells which slot holds the value. Each setter clears all three slots before filling the one that
 * matches the requested type.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValueType;

/**
 * Represents the value of a meta data value pair within in a TELMEREX neon file.
 */
public final class NeonFileMetaValueImpl implements TelmerexNeonFileMetaValue
{
	/** string value */
	private String stringValue;

	/** numeric value */
	private Long longValue;

	/** binary encoded value */
	private String base64Value;

	/** value type */
	private TelmerexNeonFileMetaValueType valueType;

	// constructor
	public NeonFileMetaValueImpl()
	{
		// The value starts as unknownValue with empty strings and 0, and the getters return these
		// defaults until a setter runs.
		this.stringValue = "";
		this.longValue = 0L;
		this.base64Value = "";
		this.valueType = TelmerexNeonFileMetaValueType.unknownValue;
	}

	@Override
	public TelmerexNeonFileMetaValueType getType()
	{
		return this.valueType;
	}

	@Override
	public String getStringValue()
	{
		return this.stringValue;
	}

	@Override
	public Long getLongValue()
	{
		return this.longValue;
	}

	@Override
	public String getBase64binaryValue()
	{
		return this.base64Value;
	}

	public void setTextValue(final String value, final TelmerexNeonFileMetaValueType valueType)
	{
		this.valueType = valueType;
		this.stringValue = "";
		this.longValue = 0L;
		this.base64Value = "";

		// A type that does not fit the setter, e.g. setTextValue called with longValue, demotes
		// the value to unknownValue and discards it.
		if( valueType == TelmerexNeonFileMetaValueType.stringValue )
			this.stringValue = value;
		else if( valueType == TelmerexNeonFileMetaValueType.base64Value )
			this.base64Value = value;
		else
			this.valueType = TelmerexNeonFileMetaValueType.unknownValue;
	}

	public void setNumericValue(final long value, final TelmerexNeonFileMetaValueType valueType)
	{
		this.valueType = valueType;
		this.stringValue = "";
		this.longValue = 0L;
		this.base64Value = "";

		// As with text, any type other than longValue leaves all slots empty and the type
		// unknownValue.
		if( valueType == TelmerexNeonFileMetaValueType.longValue )
			this.longValue = value;
		else
			this.valueType = TelmerexNeonFileMetaValueType.unknownValue;
	}
}
