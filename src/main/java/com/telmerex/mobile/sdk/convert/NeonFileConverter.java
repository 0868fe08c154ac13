/*
 * Converts internal NEON file and sub file models into the public NeonFileImpl and NeonSubFileImpl
 * objects. toNeonFile first sets the state, then sorts every metadata reference into a system map
 * or a custom map, then reads known system keys to fill the display fields, RF interfaces and
 * flags, and finally hands the custom map over as the file's metadata. Both methods wrap any
 * exception, including ones they throw themselves, in a FileException carrying a general error
 * status.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model2.MetaKey;
import com.telmerex.mobile.sdk.model2.MetaValue;
import com.telmerex.mobile.sdk.model2.ParameterReference;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.SubFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Helper class to translate internal representations of TELMEREX neon files and TELMEREX neon sub files
 * into corresponding public API data structures.
 */
public abstract class NeonFileConverter
{
	/**
	 * Creates a public TelmerexNeonFile instance based on the given internal NEON file representation.
	 *
	 * @param sdkFile  internal SDK representation of a NEON File
	 * @return public representation of a NEON File
	 */
	@SneakyThrows
	public static TelmerexNeonFile toNeonFile(final SdkFile sdkFile) {
		// @SneakyThrows lets the checked FileException leave without a throws clause. A null
		// sdkFile or a null metadata list fails inside this try and comes out as the same general
		// error as any other failure.
		try {
			final NeonFileImpl result = new NeonFileImpl();

			// Each internal status maps to the public state of the same meaning. unknown throws,
			// but the catch below wraps that FileException again, so the caller sees "General
			// Error." rather than "Unknown Filestate".
			switch(sdkFile.getStatus())
			{
				case removed:
					result.setFileState(TelmerexNeonFileState.REMOVED);
					break;
				case deployed:
					result.setFileState(TelmerexNeonFileState.DEPLOYED);
					break;
				case request_add:
					result.setFileState(TelmerexNeonFileState.REQUEST_ADD);
					break;
				case request_remove:
					result.setFileState(TelmerexNeonFileState.REQUEST_REMOVE);
					break;
				case rejected:
					result.setFileState(TelmerexNeonFileState.REJECTED);
					break;
				case deploy_in_progress:
					result.setFileState(TelmerexNeonFileState.DEPLOY_IN_PROGRESS);
					break;
				case remove_in_progress:
					result.setFileState(TelmerexNeonFileState.REMOVE_IN_PROGRESS);
					break;
				case available:
					result.setFileState(TelmerexNeonFileState.AVAILABLE);
					break;
				case unknown:
					throw new FileException(ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
							"Unknown Filestate"));
			}

			// extract system type meta data values and custom type meta data values
			final Map<String,TelmerexNeonFileMetaValue> systemMetadataValues = new HashMap<>();
			final Map<String,TelmerexNeonFileMetaValue> customMetadataValues = new HashMap<>();

			final List<ParameterReference> metaValues = sdkFile.getMetadata();

			for(final ParameterReference sdkMetaValRef : metaValues)
			{
				final MetaValue sdkMetaVal = sdkMetaValRef.getValue();
				// A fresh value starts as unknownValue with empty text and 0, and a value type not
				// handled below keeps those defaults.
				final NeonFileMetaValueImpl internalMetaVal = new NeonFileMetaValueImpl();

				switch (sdkMetaVal.getValueType())
				{
					case base64Value:
						internalMetaVal.setTextValue(sdkMetaVal.getBase64BinaryValue(),
							TelmerexNeonFileMetaValueType.base64Value);
						break;
					case longValue:
						internalMetaVal.setNumericValue(sdkMetaVal.getLongValue(),
							TelmerexNeonFileMetaValueType.longValue);
						break;
					case stringValue:
						internalMetaVal.setTextValue(sdkMetaVal.getStringValue(),
							TelmerexNeonFileMetaValueType.stringValue);
						break;
				}

				// System keys are stored under the MetaKey constant's name and custom keys under
				// their own name. A reference with a null key, or one that is neither system nor
				// custom, is dropped; for a duplicate key, HashMap.put keeps the last one.
				if(sdkMetaValRef.isSystemParam())
				{
					final MetaKey metadataKey = sdkMetaValRef.getSystemParam();
					if( metadataKey == null )
						continue;

					systemMetadataValues.put(metadataKey.name(), internalMetaVal);
				} else if(sdkMetaValRef.isCustomParam())
				{
					final String metadataKeyString = sdkMetaValRef.getCustomParamName();
					if( metadataKeyString == null )
						continue;

					customMetadataValues.put(metadataKeyString, internalMetaVal);
				}
			}

			// set values in internal representation
			if( sdkFile.getFileId() != null) {
				result.setFileId(sdkFile.getFileId().getFileId());
				result.setLcProjectId(sdkFile.getFileId().getProjectId());
			}

			// The LC project id scopes the definition name, as it scopes the file id above.
			if( sdkFile.getFileDefinitionId() != null)
			{
				result.setFileDefinitionName(sdkFile.getFileDefinitionId().getFileDefinitionName());
				// This runs after the file id block, so when both ids are present the definition's
				// project id replaces the one taken from the file id.
				result.setLcProjectId(sdkFile.getFileDefinitionId().getProjectId());
			}

			// setting system meta values
			if(systemMetadataValues.containsKey("displayName"))
				result.setDisplayName(systemMetadataValues.get("displayName").getStringValue());
			else
				result.setDisplayName("");

			// A missing key falls back to "". Because a typed getter reads only its own slot, a
			// key stored with another type also gives "", e.g. an icon saved as longValue yields
			// getBase64binaryValue() == "".
			if(systemMetadataValues.containsKey("icon"))
				result.setIconData(systemMetadataValues.get("icon").getBase64binaryValue());
			else
				result.setIconData("");

			if(systemMetadataValues.containsKey("description"))
				result.setDescription(systemMetadataValues.get("description").getStringValue());
			else
				result.setDescription("");

			// A flag counts only when it is present as a positive long; a string or base64 value
			// reads as 0L, so it gives false, as do 0 and negative numbers.
			final boolean containsVcp = systemMetadataValues.containsKey("vcp") &&
				(systemMetadataValues.get("vcp").getLongValue() > 0);
			result.setContainsVcp(containsVcp);

			// activeRfInterfaces: rfInterfaceBleEnabled/rfInterfaceHceEnabled
			final List<RfInterface> rfInterfaces = new ArrayList<>(2);

			// BLE enables both BLE roles and HCE adds NFC_HCE, e.g. rfInterfaceBleEnabled=1 with
			// rfInterfaceHceEnabled=0 gives [BLE_PERIPHERAL, BLE_CENTRAL], and neither flag gives
			// an empty list.
			if(systemMetadataValues.containsKey("rfInterfaceBleEnabled") &&
				(systemMetadataValues.get("rfInterfaceBleEnabled").getLongValue() > 0)) {
				rfInterfaces.add(RfInterface.BLE_PERIPHERAL);
				rfInterfaces.add(RfInterface.BLE_CENTRAL);
			}

			if(systemMetadataValues.containsKey("rfInterfaceHceEnabled") &&
				(systemMetadataValues.get("rfInterfaceHceEnabled").getLongValue() > 0))
			{
				rfInterfaces.add(RfInterface.NFC_HCE);
			}

			// This list, and next the custom map, are handed over without copying, and
			// NeonFileImpl's getters return them as they are.
			result.setActiveRfInterfaces(rfInterfaces);

			// adding custom data
			result.setMetaData(customMetadataValues);

			// setting the file attributes
			result.setActivatedFlag(sdkFile.isReadProtected());
			result.setLcProjectDefault(sdkFile.isDeleteProtected());
			result.setMobileAppDefault(sdkFile.isWriteProtected());

			return result;
		} catch (Exception ex)
		{
			final SdkStatus2 stat = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "General Error.", ex);
			throw new FileException(stat);
		}
	}

	/**
	 * Creates a public TelmerexNeonSubFile instance based on the given internal NEON sub file representation.
	 *
	 * @param sdkSubFile  internal SDK representation of a NEON sub file
	 * @return public representation of a NEON sub File
	 */
	public static TelmerexNeonSubFile toNeonSubFile(final SubFile sdkSubFile) throws FileException {
		// Only the name object is read; when it is null, the result keeps a null file id and
		// project id 0.
		try
		{
			final NeonSubFileImpl result = new NeonSubFileImpl();

			if(sdkSubFile.getFileName() != null) {
				result.setFileId(sdkSubFile.getFileName().getFileId());
				result.setLcProjectId(sdkSubFile.getFileName().getProjectId());
			}

			return result;
		} catch (Exception ex)
		{
			final SdkStatus2 stat = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "General Error.", ex);
			throw new FileException(stat);
		}
	}
}
