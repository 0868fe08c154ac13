/*
 * Handles the LC_DELETE_2 request. It reads a main file name and a list of file requests from JSON
 * and checks that the main file opens with a matching id. It then deletes each listed file inside
 * one store session. Any failure, whether from JSON, the SDK or anything else, comes back as an
 * error response instead of being thrown. RF is blocked while the list is processed, and a busy
 * condition makes the whole list run again after five seconds until it succeeds or the thread is
 * interrupted.
 */
package com.telmerex.mobile.sdk.filecommand;

import com.telmerex.mobile.sdk.apdu.CommandHandler;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.FileRequest;
import com.telmerex.mobile.sdk.control.JsonResponses;
import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.control.SdkException2;
import com.telmerex.mobile.sdk.filestore.FileBusyException;
import com.telmerex.mobile.sdk.filestore.FileFormatException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileDeleter extends FileHelpers {

	public static JSONObject deleteFiles(JSONObject parameters, final FileObjectManager
			fileManager, RfStateManager rfManager, ConnectionContext context
	) {

		try {
			try {
				ShtFilename mainFile = ShtFilename
						.fromJson(parameters.getJSONObject ("mainFileName"));
				ArrayList<FileRequest> files = parseFileList(parameters);

				if (files.size() < 1)
					throw new SdkException2(ResultCode.INVALID_PARAMETER, "empty fileList");

				// Prepare file queue for the context
				LinkedList<ShtFilename> queue = new LinkedList<>();
				for (FileRequest file : files) {
					queue.add(file.getFile());
				}
				// The context receives the names in request order, together with the RW key type,
				// before access is awaited.
				context.setOperationQueue(queue);
				context.setLastResult(CommandHandler.KeyType.eLC_KeyType_RW);

				// Wait for file to be accessible
				if (!rfManager.awaitAccess(context, 0.0)) {
					throw new SdkException2(ResultCode.GENERAL_ERROR, "File not accessible");
				}

				// Check main file
				StoredFile file = openFile(mainFile, fileManager);
				// Only the main file's id is checked here; each listed file is checked later,
				// inside the store session, against the main name.
				if (!file.isIdMatching())
					throw new SdkException2(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
							file.getFileId().toBytes()
					);

				// delete files, retrying while the store is busy
				while(true) {
					try {
						deleteFileList(mainFile, files, fileManager, rfManager);
						break;
					} catch (FileBusyException e) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ex) {
							// stop retrying and keep the interrupt status for the caller
							Thread.currentThread().interrupt();
							throw new SdkException2(ResultCode.GENERAL_ERROR, "interrupted");
						}
					}
				}
				// Reached only after a pass finished without error.
				fileManager.clearCaches();
				return JsonResponses.successResponse("LC_DELETE_2");
			} catch (JSONException e) {
				// A missing or mistyped mainFileName lands here as INVALID_PARAMETER, and the
				// outer catch then formats it like any other failure.
				throw new SdkException2(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
			}
		} catch (Exception e) {
			return JsonResponses.errorResponse("LC_DELETE_2", e);
		}
	}

	/**
	 * Deletes one file only after two checks pass: its linked id must equal the main file name,
	 * and if a precondition was supplied it must match the stored one according to arraysEqual. A
	 * null precondition skips the second check. Failures carry the file id or the stored
	 * precondition as bytes.
	 */
	private static void checkFile(
			ShtFilename fileName, ShtFilename mainFileName, final FileObjectManager
			fileManager, byte[] preCondition
	) throws SdkException2
	{
		try {
			StoredFile file = openFile(fileName, fileManager);

			if (!file.getLinkedFileId().equals(mainFileName))
				throw new SdkException2(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
						file.getFileId().toBytes()
				);
			if ((preCondition != null) &&
					(!fileManager.arraysEqual(file.getPrecondition(), preCondition))
			)
				throw new SdkException2(ResultCode.FILE_WRONG_PRECONDITION, file
						.getPrecondition()
				);

			// Everything fine, delete file
			fileManager.deleteFile(fileName);
		} catch (FileFormatException e) {
			try {
				// If the name itself cannot be turned into bytes, the failure is reported as
				// GENERAL_ERROR instead.
				throw new SdkException2(ResultCode.FILE_NOT_FOUND, fileName.toBytes());
			} catch (FileNameException e1) {
				throw new SdkException2(ResultCode.GENERAL_ERROR, e1.getLocalizedMessage());
			}
		} catch (SdkException2 e) {
			throw e;
		} catch (Exception e) {
			throw new SdkException2(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
		}
	}

	/**
	 * Runs one store session over the whole list: open the store, then check and delete each file
	 * in order, then purge and close. The raw list is cast back to FileRequest one element at a
	 * time.
	 */
	private static void deleteFileList(
			ShtFilename mainFileName, ArrayList files, final FileObjectManager fileManager,
			RfStateManager rfManager
	) throws SdkException2, FileFormatException
	{
		try {
			rfManager.setBlocked(true);

			fileManager.openStore();

			for (Object anyFile : files) {
				FileRequest file = (FileRequest) anyFile;
				ShtFilename fileName = file.getFile();

				// Checked before every file, so a busy state partway through the list aborts the
				// pass and triggers the caller's retry.
				rfManager.checkNotBusy();
				byte[] preCondition = null;
				if (file.hasPrecondition()) {
					preCondition = file.getPrecondition();
				}
				checkFile(fileName, mainFileName, fileManager, preCondition);

				// Only the main file's name is also removed from the RF state manager.
				if (fileName.equals(mainFileName)) {
					rfManager.removeEntry(fileName);
				}
			}

			fileManager.purgeDeletedFiles();

			fileManager.closeStore();
			rfManager.setBlocked(false);
		} catch (Exception e) {
			try {
				// On any failure the store is rolled back instead of purged and closed. A
				// FileFormatException from that is dropped so the original error is rethrown. RF
				// is unblocked on both paths.
				fileManager.rollbackStore();
			} catch (FileFormatException ignored) {
			}
			rfManager.setBlocked(false);
			// busy and SDK errors pass unchanged, anything else is wrapped
			if ((e instanceof FileBusyException) ||
					(e instanceof SdkException2)) {
				throw e;
			} else {
				throw new SdkException2(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
			}
		}
	}
}
