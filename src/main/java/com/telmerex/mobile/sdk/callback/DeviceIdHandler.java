/*
 * Builds the JSON body that pairs a mobile app instance id with a token, and handles the backend's
 * reply by reading its "deviceId" and passing it to an HceControl listener. buildTokenRequest
 * stores the instance id in a field that handle uses when reporting a CORE_ERROR, so the two are
 * meant to run in that order.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.listener.HceControl;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdHandler extends BaseResponseHandler implements ResponseHandler {
    private final HceControl deviceListener;
    private String mobileAppInstanceId;

    public DeviceIdHandler(BackendClient callback, HceControl deviceListener) {
        super(callback);
        this.deviceListener = deviceListener;
    }

    /**
     * Stores the instance id so a CORE_ERROR in handle is reported under it. Call this before
     * handle.
     */
    public JSONObject buildTokenRequest(String mobileAppInstanceId, String token) throws JSONException {
        // Until this runs the field is null, and reportError then receives a null id.
        this.mobileAppInstanceId = mobileAppInstanceId;

        JSONObject json = new JSONObject();
        json.put("mobileAppInstanceId", this.mobileAppInstanceId);
        json.put("token", token);

        return json;
    }

    @Override
    public void handle(ApiResult apiResult) {
        // The listener gets this default status on success; the failure path replaces it.
        SdkStatus2 status = new SdkStatus2();
        try {
            JSONObject resultJson = parseResponse(apiResult);
            try {
                // A missing "deviceId" makes getString throw, which is classified as CORE_ERROR.
                String deviceId = resultJson.getString("deviceId");

                HceControl dl = deviceListener;
                if (dl != null) {
                    dl.onRegisterDone(status, deviceId);
                }
            } catch (CallbackException e) {
                throw new BackendException(e.getStatus());
            } catch (Exception e) {
                // Any other failure, such as a listener that throws, becomes CORE_ERROR.
                status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException e) {
            status = e.getStatus();
            // Failures that parseResponse raised with another code skip reportError and go only to
            // the listener.
            if (status.getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(mobileAppInstanceId, apiResult.getMessage(), e);
            }
            HceControl dl = deviceListener;
            if (dl != null) {
                // On any failure the listener's state is cleared with the error status.
                dl.onRegisterFailed(e.getStatus());
            }
        }
    }
}
