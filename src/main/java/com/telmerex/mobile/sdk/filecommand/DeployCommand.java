/*
 * Validates and saves a main file and its subfiles as one batch, then returns their names and
 * preconditions as JSON. deploy parses the request into the static fields with loadFileLists,
 * waits for read-write access, checks each entry against any stored copy with checkPrecondition,
 * and then calls deployFiles until the store is no longer busy. deployFiles holds the block flag
 * and an open store for the whole batch, and rolls the store back on any failure. The static
 * fields are shared by every call, and loadFileLists must run before anything reads them.
 */
package com.telmerex.mobile.sdk.filecommand;

import com.telmerex.mobile.sdk.control.ConnectionContext;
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
import com.telmerex.mobile.sdk.apdu.CommandHandler.KeyType;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeployCommand extends FileHelpers {

	/**
	 * Set by loadFileLists from the request's mainFileName and read after it returns, including by
	 * the subfile link check.
	 */
	private static ShtFilename mainFileName;
	/**
	 * Non-null only when the request's fileList holds an entry whose id equals mainFileName.
	 */
	private static StoredFile mainFile;
	private static LinkedList<StoredFile> subFiles;
	/**
	 * Every entry name in request order, the main file included; this becomes the operation queue.
	 */
	private static LinkedList<ShtFilename> subFileNames;

	@SuppressWarnings("unused")
	public static JSONObject deploy(JSONObject request,
			FileObjectManager fileObjectManager,
			RfStateManager rfStateManager, ConnectionContext connectionContext) {

		JSONObject response = null;
		JSONArray fileList = new JSONArray();

		boolean deployMain = false;

		StoredFile deployMainCheck = null;
		StoredFile deployCurrent = null;

		try {
			// Cleared first so that the single-main-file check in loadFileLists only sees entries
			// from this request.
			mainFileName = null;
			mainFile = null;

			loadFileLists(request, fileObjectManager);

			if (subFiles == null) {
				throw new SdkException2(ResultCode.GENERAL_ERROR,
						"subfile list not valid");
			}

			if (subFileNames == null) {
				throw new SdkException2(ResultCode.GENERAL_ERROR,
						"filename list not valid");
			}

			// The queue holds all names, so access is awaited for the whole batch at once with the
			// read-write key type.
			connectionContext
					.setOperationQueue(subFileNames);
			connectionContext.setLastResult(KeyType.eLC_KeyType_RW);

			if (!rfStateManager.awaitAccess(connectionContext, 0.0)) {
				throw new SdkException2(ResultCode.GENERAL_ERROR,
						"File not accessible");
			}

			// No main entry in the request: the main file must already be stored and pass
			// isIdMatching, and deployMain stays false so deployFiles does not save it.
			if (mainFile == null) {
				if (mainFileName == null) {
					throw new SdkException2(ResultCode.GENERAL_ERROR,
							"mainfilename not valid");	
				}

				deployMainCheck = FileHelpers.openFile(mainFileName, fileObjectManager);

				if (!deployMainCheck.isIdMatching()) {
					throw new SdkException2(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, deployMainCheck.getFileId().getFilename());
				}
			} else {
				// Main entry present: a missing stored main is accepted (FILE_NOT_FOUND is
				// swallowed and deployMainCheck stays null), other SdkException2 codes are
				// rethrown and any other exception becomes GENERAL_ERROR.
				try {
					deployMainCheck = FileHelpers.openFile(mainFileName, fileObjectManager);
					if (!deployMainCheck.isIdMatching()) {
						throw new SdkException2(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, deployMainCheck.getFileId().getFilename());
					}

				} catch (SdkException2 e) {
					if (e.getCode() != ResultCode.FILE_NOT_FOUND) {
						throw e;
					}
				} catch (Exception ex) {
					throw new SdkException2(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
				}

				// With deployMainCheck null, this fails only if the new main file carries a
				// precondition.
				checkPrecondition(mainFile, deployMainCheck, fileObjectManager);
				deployMain = true;
			}

			for (StoredFile file : subFiles) {

				// a subfile that is not deployed yet has no stored counterpart
				deployCurrent = null;
				try {
					deployCurrent = FileHelpers.openFile(file.getFileId(), fileObjectManager);
					// A stored subfile is rejected when isIdMatching is true, the reverse of the
					// main-file test above, and also when it is linked to a different main file.
					if (deployCurrent.isIdMatching()) {
						throw new SdkException2(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, deployCurrent.getFileId().getFilename());
					}

					if (!mainFileName.equals(deployCurrent.getLinkedFileId())) {
						throw new SdkException2(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, deployCurrent.getFileId().getFilename());
					}
				} catch (SdkException2 e) {
					if (e.getCode() != ResultCode.FILE_NOT_FOUND) {
						throw e;
					}
				} catch (Exception ex) {
					throw new SdkException2(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
					}

				// Same rules as for the main file: with no stored copy, deployCurrent is null and
				// only a precondition on the new subfile makes this fail.
				checkPrecondition(file, deployCurrent, fileObjectManager);

			}

			// retry until the file store is no longer busy
			while (true) {
				// Only FileBusyException is retried, with a 5 s pause each time and no limit on
				// attempts. An interrupt during the sleep ends the deploy. deployFiles saves from the
				// start on every attempt.
				try {
					deployFiles(deployMain, mainFileName, mainFile, subFiles,
							fileObjectManager, rfStateManager);
				} catch (FileBusyException e) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						throw new SdkException2(ResultCode.GENERAL_ERROR,
								"deploy interrupted");
					}
					continue;
				}
				break;
			}

			// Runs only after a save attempt has completed without an exception.
			fileObjectManager.clearCaches();

			response = JsonResponses.successResponse("LC_DEPLOY_2");

			// The response lists the main file first when it was sent, then the subfiles in
			// request order.
			if (mainFile != null) {
				fileList.put(toJson(mainFile));
			}

			for (StoredFile file : subFiles) {
				fileList.put(toJson(file));
			}

			response.put("fileList", fileList);

		} catch (Exception e) {
			response = JsonResponses.errorResponse(
					"LC_DEPLOY_2", e);
		}

		return response;
	}

	private static void deployFiles(boolean deployMain,
			ShtFilename mainFileName, StoredFile mainFile,
			LinkedList<StoredFile> subFiles,
			FileObjectManager fileObjectManager, RfStateManager rfStateManager)
			throws SdkException2, FileBusyException {
		try {

			// Busy is checked before each save, so the store can be interrupted between files. The
			// catch block then rolls the store back and reports busy so the caller can retry.
			rfStateManager.checkNotBusy();

			// The store is opened only after the block flag is set, and every exit path clears the
			// flag again.
			rfStateManager.setBlocked(true);

			fileObjectManager.openStore();

			if (deployMain) {

				rfStateManager.checkNotBusy();

				fileObjectManager.save(mainFile);
			}

			for (StoredFile subFile : subFiles) {
				rfStateManager.checkNotBusy();

				fileObjectManager.save(subFile);
			}

			// The main file is marked ready even when deployMain is false, because the subfiles
			// depend on it.
			rfStateManager.markReady(mainFileName);

			for (StoredFile currentFile : subFiles) {
				rfStateManager.markReady(currentFile.getFileId());

				rfStateManager.checkNotBusy();
			}

			rfStateManager.checkNotBusy();

			fileObjectManager.closeStore();

			rfStateManager.setBlocked(false);

		} catch (Exception e) {
			try {
				// A FileFormatException from the rollback is ignored so the block is still lifted
				// and the original error is reported.
				fileObjectManager.rollbackStore();
			} catch (FileFormatException e1) {
			}
			rfStateManager.setBlocked(false);
			// A busy failure is rethrown as FileBusyException so that the retry loop in deploy
			// picks it up; any other failure becomes FILE_SAVE_ERROR and ends the deploy.
			if (e instanceof FileBusyException) {
				throw new FileBusyException(e);
			} else {
				throw new SdkException2(ResultCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
			}
		}
	}


	/**
	 * The page check applies to the new object. For example, a physical size of 48 passes, while
	 * 50 fails because 50 % 16 is 2. A precondition on the new object must equal the stored copy's
	 * precondition, and the error carries the stored value.
	 */
	private static void checkPrecondition(StoredFile deployedFile,
			StoredFile file, FileObjectManager fileObjectManager)
			throws SdkException2 {
		if (deployedFile.getPhysicalDataSize() % 16 != 0) {
			throw new SdkException2(ResultCode.INVALID_PARAMETER,
					"dataLength is not page aligned");
		}

		if (deployedFile.hasPrecondition()) {
			byte[] preCondition = deployedFile.getPrecondition();

			if (file == null) {
				throw new SdkException2(ResultCode.FILE_NOT_FOUND,
						"file not deployed, precondition can not be checked");
			}

			if (!fileObjectManager.arraysEqual(file.getPrecondition(),
					preCondition)) {
				throw new SdkException2(ResultCode.FILE_WRONG_PRECONDITION,
						file.getPrecondition());
			}
		}
	}

	/**
	 * Entries are published to the static lists only after every one has parsed. Any JSON or file
	 * name error becomes INVALID_PARAMETER.
	 */
	private static void loadFileLists(JSONObject request,
			FileObjectManager fileObjectManager) throws SdkException2 {
		try {
			mainFileName = ShtFilename.fromJson(request
					.getJSONObject("mainFileName"));

			JSONArray fileList = request.getJSONArray("fileList");
			int count = fileList.length();

			if (count == 0) {
				throw new SdkException2(ResultCode.INVALID_PARAMETER,
						"subfile list must not be empty");
			}

			LinkedList<StoredFile> subFiles = new LinkedList<StoredFile>();
			LinkedList<ShtFilename> subFileNames = new LinkedList<ShtFilename>();
			for (int i = 0; i < count; i++) {
				JSONObject current;
				try {
					current = fileList.getJSONObject(i);
					// Each entry is built against mainFileName, so this is how each one gets its
					// link to the main file.
					StoredFile currentFile = fileObjectManager.createFromJson(
							current, mainFileName);

					// The duplicate test relies on StoredFile equality and only looks at subfiles
					// collected so far; a second main entry is caught by the mainFile check
					// instead.
					if (subFiles.contains(currentFile)) {
						throw new SdkException2(ResultCode.INVALID_PARAMETER,
								"subfile is only allowed once in file list");
					}

					ShtFilename currentName = currentFile.getFileId();

					if (currentFile.getFileId().equals(
							mainFileName)) {
						if (mainFile != null) {
							throw new SdkException2(ResultCode.GENERAL_ERROR,
									"mainfile object not valid");
						}
						mainFile = currentFile;
					} else {
						subFiles.add(currentFile);
					}

					subFileNames.add(currentName);
				} catch (FileFormatException ex) {
					throw new SdkException2(ResultCode.INVALID_PARAMETER,
							ex.getLocalizedMessage());
				}
			}

			DeployCommand.subFiles = subFiles;
			DeployCommand.subFileNames = subFileNames;

		} catch (FileNameException | JSONException e) {
			throw new SdkException2(ResultCode.INVALID_PARAMETER,
					e.getLocalizedMessage());
		}
	}

	/**
	 * Any failure, including the EncodingException already wrapped in the inner catch, ends up as
	 * GENERAL_ERROR with the original message.
	 */
	private static JSONObject toJson(StoredFile file) throws SdkException2 {

		JSONObject desc = new JSONObject();
		try {
			desc.put("fileName", ShtFilename.toJson(file.getFileId()));
			try {
				// The precondition is sent as hex so the caller can echo it back on later writes
				// or deploys.
				desc.put("precondition", ByteUtils.toHex(file.getPrecondition()));
			} catch (EncodingException ce) {
				throw new SdkException2(ResultCode.GENERAL_ERROR,
						ce.getLocalizedMessage());
			}
		} catch (Exception newE) {
			throw new SdkException2(ResultCode.GENERAL_ERROR,
					newE.getLocalizedMessage());
		}

		return desc;
	}

}
