/*
 * Builds a registration request from app, push, device and security details and turns the backend
 * answer into an HceControl callback. handle takes the mobileAppInstanceId from the response JSON,
 * keeps it in a field and passes it to onInitiateRegistrationDone; any failure goes to
 * onInitiateRegistrationFailed with true as its second argument. Unlike the other handlers, the
 * instance id comes from the response, not from the build step, so no build call has to come
 * first.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.OsType;
import com.telmerex.mobile.sdk.json.PushType2;
import com.telmerex.mobile.sdk.listener.HceControl;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationHandler extends BaseResponseHandler implements ResponseHandler {
    private final HceControl manager;
    /**
     * Null until a response carrying mobileAppInstanceId arrives, so a CORE_ERROR report before
     * that sends null; a failed response keeps the id from an earlier success.
     */
    private String mobileAppInstanceId;

    public RegistrationHandler(BackendClient backendCallback, HceControl manager) {
        super(backendCallback);

        this.manager = manager;
    }

    /**
     * pushId is written only when non-null, and pushType only when not NONE. The other values
     * are put as given, and org.json's put drops a key whose value is null.
     */
    public JSONObject buildRegistrationRequest(
        long mobileAppId,
        String pushId,
        PushType2 pushType,
        String publicRegistrationId,
        RfInterfaces rfInterfaces,
        ConfirmationMethod confirmationMethod,
        String sdkVersion,
        OsType osType,
        String osVersion,
        String phoneVendorId,
        String phoneModel,
        SecurityCategory2 securityCategory) throws JSONException {

        JSONObject json = new JSONObject();
        json.put("mobileAppId", mobileAppId);
        if (pushId != null) {
            json.put("pushId", pushId);
        }
        // Compared by reference against the NONE constant, so pushType is omitted only for NONE
        // itself.
        if (pushType != PushType2.NONE) {
            json.put("pushType", pushType.getValue());
        }
        json.put("publicRegistrationId", publicRegistrationId);
        json.put("supportedRfInterfaces", RfInterfaces.toJson(rfInterfaces));
        json.put("confirmationMethod", confirmationMethod);
        json.put("sdkVersion", sdkVersion);
        // osType and securityCategory go through getValue, so unlike the string fields a null here
        // throws NullPointerException instead of dropping the key.
        json.put("osType", osType.getValue());
        json.put("osVersion", osVersion);
        json.put("phoneVendor", phoneVendorId);
        json.put("phoneModel", phoneModel);
        json.put("securityCategory", securityCategory.getValue());

        return json;
    }

    @Override
    public void handle(ApiResult apiResult) {
        SdkStatus2 status = new SdkStatus2();
        try {
            JSONObject resultJson = parseResponse(apiResult);
            try {
                // getString throws a JSONException when the key is missing, which the catch below
                // turns into CORE_ERROR.
                mobileAppInstanceId = resultJson.getString("mobileAppInstanceId");
                HceControl tm = manager;
                if (tm != null) {
                    tm.onInitiateRegistrationDone(status, mobileAppInstanceId);
                }
            } catch (Exception e) {
                // A listener exception in onInitiateRegistrationDone also ends here, so the
                // manager then receives onInitiateRegistrationFailed after the success call.
                status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException e) {
            status = e.getStatus();
            if (status.getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                // Reported with whatever id the field holds, which may be null or left over from
                // an earlier registration.
                reportError(mobileAppInstanceId, apiResult.getMessage(), e);
            }
            HceControl tm = manager;
            if (tm != null) {
                // The failure path uses onInitiateRegistrationFailed(status, true). The success
                // path uses onInitiateRegistrationDone.
                tm.onInitiateRegistrationFailed(e.getStatus(), true);
            }
        }
    }

}
