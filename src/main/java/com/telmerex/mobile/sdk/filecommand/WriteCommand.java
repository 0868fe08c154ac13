/*
 * Writes hex-decoded bytes into one stored file at a given offset and returns the file's
 * precondition. The request is parsed, the file opened, the range checked and any precondition
 * compared before access is awaited, so a bad request fails without waiting. Only the write itself
 * runs under read-write access for that single file name.
 */
package com.telmerex.mobile.sdk.filecommand;

import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.JsonResponses;
import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.control.SdkException2;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.apdu.CommandHandler.KeyType;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WriteCommand extends FileHelpers {

	@SuppressWarnings("unused")
	public static JSONObject write(JSONObject request,
			FileObjectManager fileObjectManager,
			RfStateManager rfStateManager, ConnectionContext connectionContext) {

		JSONObject response = null;
		ShtFilename filename;
		long dataOffset;
		byte[] precondition;
		byte[] dataToWrite;

		try {
			filename = ShtFilename
					.fromJson(request.getJSONObject("fileName"));
			dataToWrite = ByteUtils.fromHex(request.getString("data"));
			precondition = ByteUtils.fromHex(request
					.optString("precondition"));
			// The length comes from the decoded data, not from a request field, so the range check
			// covers exactly the bytes written.
			long dataLength = dataToWrite.length;
			dataOffset = request.getLong("dataOffset");

			StoredFile currentFile = FileHelpers.openFile(filename, fileObjectManager);

			FileHelpers.checkRange(dataOffset, dataLength, currentFile.getPhysicalDataSize());

			// The comparison only runs when a non-empty precondition was decoded; without one, the
			// write is not guarded.
			if ((precondition != null) && (precondition.length > 0)
					&& !fileObjectManager.arraysEqual(currentFile.getPrecondition(), precondition)) {
					throw new SdkException2(
							ResultCode.FILE_WRONG_PRECONDITION,
							currentFile.getPrecondition());
			}

			// Only this one file is queued, and write access is requested for it.
			connectionContext.pushOperation(filename);
			connectionContext.setLastResult(KeyType.eLC_KeyType_RW);

			if (!rfStateManager.awaitAccess(connectionContext, 0.0)) {
				throw new SdkException2(ResultCode.GENERAL_ERROR,
						"File not accessable");
			}

			// Any failure inside writeAt becomes FILE_SAVE_ERROR.
			try {
				fileObjectManager.writeAt(currentFile, dataOffset, dataToWrite);
			} catch (Exception e) {
				throw new SdkException2(ResultCode.FILE_SAVE_ERROR,
						e.getLocalizedMessage());
			}

			response = JsonResponses.successResponse("LC_WRITE");
			// The precondition is read from the same object after writeAt, so the caller gets
			// whatever value that object holds after the write.
			response.put("precondition",
					ByteUtils.toHex(currentFile.getPrecondition()));

		} catch (JSONException e) {
			response = JsonResponses.errorResponse("LC_WRITE",
					new SdkException2(ResultCode.INVALID_PARAMETER,
							e.getLocalizedMessage()));
		} catch (EncodingException e) {
			response = JsonResponses.errorResponse("LC_WRITE",
					new SdkException2(ResultCode.INVALID_PARAMETER,
							e.getLocalizedMessage()));
		} catch (Exception e) {
			response = JsonResponses.errorResponse(
					"LC_WRITE", e);
		}
		return response;
	}

}
