/*
 * Builds the JSON body of a request to add a file definition and, once the backend answers, tells
 * an HceStateListener how it went. buildFileDefinitionRequest has to run before handle, because it
 * stores the mobileAppInstanceId that handle passes to reportError on a CORE_ERROR. handle lets
 * parseResponse reject a failed call or a remote error status, then notifies the listener with a
 * default status on success or the failure status otherwise.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.json.NameValuePair;
import com.telmerex.mobile.sdk.listener.HceStateListener;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDefinitionHandler extends BaseResponseHandler implements ResponseHandler {
    private final HceStateListener fileListener;
    /**
     * Set by each buildFileDefinitionRequest call and read by handle; still null if handle runs
     * before any build.
     */
    private String mobileAppInstanceId;

    public FileDefinitionHandler(BackendClient callback, HceStateListener fileListener) {
        super(callback);

        this.fileListener = fileListener;
    }

    public JSONObject buildFileDefinitionRequest(
            String mobileAppInstanceId,
            FileIdentifier fileDefinitionIdentifier,
            List parameters) throws BackendException {
        this.mobileAppInstanceId = mobileAppInstanceId;

        JSONObject json = new JSONObject();
        try {
            json.put("mobileAppInstanceId", this.mobileAppInstanceId);
            json.put("fileDefinitionIdentifier", FileIdentifier.toJson(fileDefinitionIdentifier));
            // The parameters key is left out for a null or empty list. Each element is cast to
            // NameValuePair, and a ClassCastException is not covered by the JSONException catch.
            if (parameters != null && parameters.size() > 0) {
                JSONArray parametersArray = new JSONArray();
                for (Object o : parameters) {
                    NameValuePair nvp = (NameValuePair) o;
                    parametersArray.put(nvp.toJson());
                }
                json.put("parameters", parametersArray);
            }
        } catch (JSONException e) {
            throw JsonUtils.wrapError(e);
        }

        return json;
    }

    @Override
    public void handle(ApiResult apiResult) {
        SdkStatus2 status = new SdkStatus2();
        try {
            parseResponse(apiResult);
            try {
                HceStateListener fl = fileListener;
                if (fl != null) {
                    fl.onRequestAddFileDone(status);
                }
            } catch (Exception e) {
                status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException e) {
            status = e.getStatus();
            if (status.getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                // The ApiResult message is passed as the correlation id; only CORE_ERROR failures
                // are reported, not transport or remote errors from parseResponse.
                reportError(mobileAppInstanceId, apiResult.getMessage(), e);
            }
            HceStateListener fl = fileListener;
            if (fl != null) {
                fl.onRequestAddFileDone(e.getStatus());
            }
        }
    }
}
