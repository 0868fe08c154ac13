/*
 * Hands a write request to WriteCommand along with the settings' file manager, the RF state
 * manager and its LC interface, and returns WriteCommand's JSON response unchanged; no session
 * state is updated.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.filecommand.WriteCommand;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONObject;

/**
 * LC_WRITE on the plugin's reader store (WriteCommand's).
 */
public abstract class WriteOperation {

	public static JSONObject execute(JSONObject request, ReaderConfig settings) throws CipherException {
		RfStateManager rfStateManager = settings.getRfStateManager();
		return WriteCommand.write(request, settings.getFileManager(), rfStateManager,
				rfStateManager.getInterface(PluginInterfaceSource.LC));
	}
}
