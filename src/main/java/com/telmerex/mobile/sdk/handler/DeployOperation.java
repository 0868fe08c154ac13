package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.filecommand.DeployCommand;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LC_DEPLOY_2 on the plugin's reader store. The deploy is DeployCommand's; a reader transaction
 * on a deployed file, or on the main file, is reset afterwards.
 */
public abstract class DeployOperation {

	public static JSONObject execute(JSONObject request, ReaderConfig settings, Session session)
			throws CipherException, JSONException, ConfigParseException {
		RfStateManager rfStateManager = settings.getRfStateManager();
		JSONObject response = DeployCommand.deploy(request, settings.getFileManager(), rfStateManager,
				rfStateManager.getInterface(PluginInterfaceSource.LC));

		// Only a successful deploy lists its files.
		JSONArray fileList = response.optJSONArray("fileList");
		if (fileList != null) {
			session.resetChannelState(FileId.fromJson(request.getJSONObject("mainFileName")));
			for (int i = 0; i < fileList.length(); i++) {
				session.resetChannelState(FileId.fromJson(fileList.getJSONObject(i).getJSONObject("fileName")));
			}
		}
		return response;
	}
}
