/*
 * Hands a read request to ReadCommand along with the settings' file manager, the RF state manager
 * and its LC interface, and returns ReadCommand's JSON response unchanged; unlike delete and
 * deploy, no session is involved.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.crypto.CipherException;
import com.telmerex.mobile.sdk.filecommand.ReadCommand;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONObject;

/**
 * LC_READ_2 on the plugin's reader store (ReadCommand's).
 */
public abstract class ReadOperation {

	public static JSONObject execute(JSONObject request, ReaderConfig settings) throws CipherException {
		RfStateManager rfStateManager = settings.getRfStateManager();
		return ReadCommand.read(request, settings.getFileManager(), rfStateManager,
				rfStateManager.getInterface(PluginInterfaceSource.LC));
	}
}
