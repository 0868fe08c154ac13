/*
 * Builds a request that sends an operation's status for a correlation id, and passes the backend's
 * verdict to an OperationResultCallback. handle accepts the response through parseResponse, checks
 * an optional status object, then calls onOperationResult with a default status on success or the
 * error status on failure. It keeps no instance id and never calls reportError, so failures here
 * are not reported back to the backend.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.listener.OperationResultCallback;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusHandler extends BaseResponseHandler implements ResponseHandler {
    private final OperationResultCallback statusListener;

    public StatusHandler(BackendClient callback, OperationResultCallback statusListener) {
        super(callback);

        this.statusListener = statusListener;
    }

    public JSONObject buildStatusRequest(String mobileAppInstanceId, String correlationId, JSONObject status)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mobileAppInstanceId", mobileAppInstanceId);
        json.put("correlationId", correlationId);
        json.put("status", status);

        return json;
    }

    @Override
    public void handle(ApiResult apiResult) {
        SdkStatus2 status = new SdkStatus2();
        try {
            JSONObject resultJson = parseResponse(apiResult);
            try {
                // A missing or non-object status key is accepted; a present one needs an int code
                // and a string description, or getInt and getString throw and the result becomes
                // CORE_ERROR. The values read are discarded.
                JSONObject statusJson = resultJson.optJSONObject("status");
                if (statusJson != null) {
                    // only checks that the status carries a code and a description
                    statusJson.getInt("code");
                    statusJson.getString("description");
                }
                OperationResultCallback sl = statusListener;
                if (sl != null) {
                    sl.onOperationResult(status);
                }
            } catch (Exception e) {
                // A listener that throws on success is called a second time, now with this
                // CORE_ERROR status.
                status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException e) {
            status = e.getStatus();
            OperationResultCallback sl = statusListener;
            if (sl != null) {
                sl.onOperationResult(status);
            }
        }
    }
}
