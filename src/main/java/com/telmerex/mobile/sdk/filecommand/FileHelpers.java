/*
 * Shared static helpers for file commands: opening a stored file with SDK error codes, parsing a
 * request's fileList, and validating a data range. Each reports problems as SdkException2, using
 * INVALID_PARAMETER for malformed or out-of-range parameters.
 */
package com.telmerex.mobile.sdk.filecommand;

import com.telmerex.mobile.sdk.control.FileRequest;
import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.control.SdkException2;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileHelpers {

	/**
	 * A FileAccessException becomes FILE_NOT_FOUND with the name's bytes. Any other failure,
	 * including one from toBytes, becomes GENERAL_ERROR.
	 */
	static StoredFile openFile(ShtFilename fileName, FileObjectManager fileManager)
			throws SdkException2
	{
		try {
			try {
				return fileManager.loadFile(fileName, false);
			} catch (FileAccessException e) {
				throw new SdkException2(ResultCode.FILE_NOT_FOUND, fileName.toBytes());
			}
		} catch (SdkException2 e) {
			throw e;
		} catch (Exception e) {
			throw new SdkException2(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the requests in their JSON order. Duplicates are found through FileRequest equality
	 * via contains, so each entry is compared with all earlier ones. A missing fileList key or an
	 * entry that is not an object becomes INVALID_PARAMETER.
	 */
	static ArrayList parseFileList(JSONObject parameters) throws SdkException2 {
		ArrayList<FileRequest> files = new ArrayList<>();

		try {
			JSONArray jsonArray = parameters.getJSONArray("fileList");
			int len = jsonArray.length();

			if (len == 0)
				throw new SdkException2 (ResultCode.INVALID_PARAMETER, "file list must not be " +
						"empty"
				);

			for (int idx = 0; idx < len; idx++) {
				FileRequest request = FileRequest.fromJson(jsonArray.getJSONObject(idx));
				if (!files.contains(request))
					files.add (request);
				 else
					throw new SdkException2(ResultCode.INVALID_PARAMETER, "file is only "
							+ "allowed once in file list"
					);
			}
		} catch (JSONException e) {
			throw new SdkException2(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
		}
		return files;
	}

	/**
	 * Offset must be a non-negative multiple of 16 and length a multiple of 16 of at least 16. The
	 * end may reach but not pass fileSize. Example: offset 16 with length 48 ends at 64, which is
	 * allowed for fileSize 64, while offset 32 with length 48 ends at 80 and is rejected.
	 */
	static void checkRange(long dataOffset, long dataLength, long fileSize)
			throws SdkException2
	{
		if (dataOffset < 0)
			throw new SdkException2(ResultCode.INVALID_PARAMETER, "dataOffset out of range");
		else if (dataLength < 16)
			throw new SdkException2(ResultCode.INVALID_PARAMETER, "dataLength out of range");
		else if (dataOffset % 16 != 0)
			throw new SdkException2(ResultCode.INVALID_PARAMETER, "dataOffset is not page " +
					"aligned"
			);
		else if (dataLength % 16 != 0)
			throw new SdkException2(ResultCode.INVALID_PARAMETER, "dataLength is not page " +
					"aligned"
			);
		else if (dataOffset + dataLength > fileSize)
			throw new SdkException2(ResultCode.INVALID_PARAMETER, "dataOffset + dataLength " +
					"out of file range"
			);
	}
}
