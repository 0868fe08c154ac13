/*
 * Reads byte ranges from one or more files that belong to a given main file and returns each range
 * with the file's metadata as JSON. read parses the main name and the file requests, queues every
 * requested name, waits for read-only access, and then opens, range-checks and describes each file
 * in request order. Any failure rejects the whole request, so no partial list is returned.
 */
package com.telmerex.mobile.sdk.filecommand;

import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.FileRequest;
import com.telmerex.mobile.sdk.control.JsonResponses;
import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.control.SdkException2;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.apdu.CommandHandler.KeyType;
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReadCommand extends FileHelpers {

	@SuppressWarnings("unused")
	public static JSONObject read(JSONObject request,
			FileObjectManager fileObjectManager,
			RfStateManager rfStateManager, ConnectionContext connectionContext) {
		JSONObject response = null;
		JSONArray fileList = new JSONArray();

		ArrayList<FileRequest> files = null;
		ShtFilename main;
		ShtFilename filename;
		long dataLength;
		long dataOffset;

		try {
			main = ShtFilename.fromJson(request.getJSONObject("mainFileName"));

			files = parseFileList(request);

			// An empty request list is rejected before any access is awaited.
			if (files.size() < 1) {
				throw new SdkException2(ResultCode.INVALID_PARAMETER,
						"empty fileList");
			}

			// Names are queued in request order and duplicates are kept.
			LinkedList<ShtFilename> requiredFileNames = new LinkedList<ShtFilename>();
			for (FileRequest request2 : files) {
				requiredFileNames.add(request2.getFile());
			}

			connectionContext.setOperationQueue(requiredFileNames);
			connectionContext.setLastResult(KeyType.eLC_KeyType_RO);

			if (!rfStateManager.awaitAccess(connectionContext, 0.0)) {
				throw new SdkException2(ResultCode.GENERAL_ERROR,
						"File not accessible");
			}

			for (FileRequest request2 : files) {
				filename = request2.getFile();
				dataOffset = request2.getDataOffset();
				dataLength = request2.getDataLength();

				StoredFile currentFile = FileHelpers.openFile(
						filename, fileObjectManager);

				// The range is checked against the physical data size before describeReadFile
				// reads any bytes.
				FileHelpers.checkRange(dataOffset, dataLength, currentFile.getPhysicalDataSize());
				fileList.put(describeReadFile(currentFile, main, dataLength,
						dataOffset));
			}

			response = JsonResponses.successResponse("LC_READ_2");
			response.put("fileList", fileList);

		} catch (JSONException e) {
			response = JsonResponses.errorResponse("LC_READ_2",
					new SdkException2(ResultCode.INVALID_PARAMETER,
							e.getLocalizedMessage()));
		} catch (Exception e) {
			response = JsonResponses.errorResponse(
					"LC_READ_2", e);
		}
		return response;
	}

	private static JSONObject describeReadFile(StoredFile file,
			ShtFilename main, long dataLength, long dataOffset)
			throws SdkException2 {
		JSONObject desc = new JSONObject();

		try {
			// A file that is not linked to the requested main file fails the whole read with its
			// own file name.
			if (!file.getLinkedFileId().equals(main)) {
				throw new SdkException2(
						ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, file
								.getFileId().getFilename());
			}

			RfInterfaces rfInterfaces = file.getRfInterfaces();

			desc.put("fileName", ShtFilename.toJson(file.getFileId()));
			desc.put("fileType", file.getFileType());
			desc.put("fileSize", file.getFileSize());
			desc.put("rfInterfaces", RfInterfaces.toJson(rfInterfaces));

			// The key derivation info and the key hashes are returned as hex next to the data.
			desc.put("keyDeriveInfo",
					ByteUtils.toHex(file.getKeyDeriveInfo()));
			desc.put("keyK2EHash",
					ByteUtils.toHex(file.getKeyK2EHash()));
			desc.put("keyK2ROHash",
					ByteUtils.toHex(file.getKeyK2ROHash()));
			desc.put("keyK2RWHash",
					ByteUtils.toHex(file.getKeyK2RWHash()));
			desc.put("keyK2WOHash",
					ByteUtils.toHex(file.getKeyK2WOHash()));

			// Reads exactly the checked range, starting at dataOffset and lasting dataLength
			// bytes.
			byte[] fileData = file.readData(dataOffset, dataLength);
			desc.put("data", ByteUtils.toHex(fileData));
			desc.put("precondition", ByteUtils.toHex(file.getPrecondition()));
		} catch (SdkException2 e) {
			throw e;
		} catch (Exception e) {
			throw new SdkException2(ResultCode.GENERAL_ERROR,
					e.getLocalizedMessage());
		}

		return desc;
	}

}
