/*
 * Builds the JSON body that names an app instance, and in handle turns the backend reply into
 * onUnregisterDone calls on an optional HceControl listener. buildInstanceRequest must run before
 * handle, because it stores the instance id that handle later passes to reportError.
 */
package com.telmerex.mobile.sdk.callback;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.listener.HceControl;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

/**
 * Sends the instance request and passes its outcome to the listener's onUnregisterDone.
 */
public class InstanceRequest extends BaseResponseHandler implements ResponseHandler {

    /**
     * May be null; each callback is guarded by a null check.
     */
    private final HceControl listener;

    private String instanceId;

    public InstanceRequest(final BackendClient backendClient, final HceControl listener) {
        super(backendClient);

        this.listener = listener;
    }

    public JSONObject buildInstanceRequest(final String instanceId) throws JSONException {

        // Kept so handle can report errors against the same instance; it stays null if handle runs
        // before this method.
        this.instanceId = instanceId;

        final JSONObject data = new JSONObject();
        data.put("mobileAppInstanceId", this.instanceId);
        return data;
    }

    @Override
    public void handle(final ApiResult result) {
        BackendException backendException = null;

        try {
            parseResponse(result);

            // If onUnregisterDone throws on success, the exception becomes CORE_ERROR, so the
            // listener is called a second time with the error status.
            try {

                // A freshly constructed SdkStatus2 is what the listener receives on the success
                // path.
                final com.telmerex.mobile.sdk.model.SdkStatus2 status = new com.telmerex.mobile.sdk.model.SdkStatus2();
                if (this.listener != null) {
                    this.listener.onUnregisterDone(status);
                }

            } catch (Exception e) {
                final SdkStatus2 status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException be) {
            backendException = be;
        }

        // Only CORE_ERROR failures go to reportError; any other status coming out of parseResponse
        // reaches the listener without being reported.
        if (backendException != null) {

            if (backendException.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(this.instanceId, result.getMessage(), backendException);
            }

            if (this.listener != null) {
                this.listener.onUnregisterDone(backendException.getStatus());
            }
        }
    }
}
