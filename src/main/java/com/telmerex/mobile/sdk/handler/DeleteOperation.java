/*
 * Runs a delete through FileDeleter on the LC interface of the plugin's RF state manager. If the
 * response status code is SUCCESS and the request's file list names the main file, it then drops
 * the session binding for that main file. The response goes back as FileDeleter built it.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.filecommand.FileDeleter;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LC_DELETE_2 on the plugin's reader store. The delete is FileDeleter's; a deleted main file also
 * loses its binding in the session.
 */
public abstract class DeleteOperation {

	public static JSONObject execute(JSONObject request, ReaderConfig settings, Session session)
			throws CipherException, JSONException, ConfigParseException {
		RfStateManager rfStateManager = settings.getRfStateManager();
		JSONObject response = FileDeleter.deleteFiles(request, settings.getFileManager(), rfStateManager,
				rfStateManager.getInterface(PluginInterfaceSource.LC));

		// The request fields are read only after the delete has run, so a missing mainFileName or
		// fileList throws JSONException after the files are already deleted.
		if (response.getJSONObject("status").getInt("code") == ResultCode.SUCCESS.getCode()) {
			FileId mainFile = FileId.fromJson(request.getJSONObject("mainFileName"));
			JSONArray fileList = request.getJSONArray("fileList");
			for (int i = 0; i < fileList.length(); i++) {
				// Example: with main file A, a list [B, A] removes A's binding once, and a list
				// [B] removes nothing.
				if (mainFile.equals(FileId.fromJson(fileList.getJSONObject(i).getJSONObject("fileName")))) {
					session.removeBinding(mainFile);
				}
			}
		}
		return response;
	}
}
