/*
 * Builds the device registration body for an app instance and hands the backend's answer to an
 * optional DeviceInfoCallback through onStatus. buildRegistrationRequest records the instance id
 * that handle later uses for reportError, so it must be called first. After a successful parse,
 * handle calls onStatus with a new SdkStatus2. A failed parse, or an exception thrown by onStatus
 * itself, becomes a BackendException whose status is also sent to onStatus, so the listener can be
 * called twice for one reply.
 */
package com.telmerex.mobile.sdk.callback;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.json.OsType;
import com.telmerex.mobile.sdk.json.PushType2;
import com.telmerex.mobile.sdk.listener.DeviceInfoCallback;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

public class RegistrationRequest extends BaseResponseHandler implements ResponseHandler {

    private final DeviceInfoCallback listener;

    private String instanceId;

    public RegistrationRequest(final BackendClient backendClient, final DeviceInfoCallback listener) {
        super(backendClient);

        this.listener = listener;
    }

    /**
     * Optional fields are left out when they are null or hold their NONE or UNKNOWN value. pushId,
     * sdkVersion, osVersion, phoneVendor and phoneModel are always put, and org.json removes a key
     * whose value is null, so a null argument there means the key is absent.
     */
    public JSONObject buildRegistrationRequest(final String instanceId, final RfInterfaces rfInterfaces, final String pushId, final PushType2 pushType, final String sdkVersion, final String osVersion, final String phoneVendor, final String phoneModel, final OsType osType, final SecurityCategory2 securityCategory2) {

        this.instanceId = instanceId;

        final JSONObject data = new JSONObject();

        try {

            data.put("mobileAppInstanceId", this.instanceId);
            if (rfInterfaces != null) {
                data.put("supportedRfInterfaces", RfInterfaces.toJson(rfInterfaces));
            }
            data.put("pushId", pushId);
            if (pushType != null && pushType != PushType2.NONE) {
                data.put("pushType", pushType.getValue());
            }
            data.put("sdkVersion", sdkVersion);
            data.put("osVersion", osVersion);
            data.put("phoneVendor", phoneVendor);
            data.put("phoneModel", phoneModel);
            if (osType != null && osType != OsType.NONE) {
                data.put("osType", osType.getValue());
            }
            if (securityCategory2 != null && securityCategory2 != SecurityCategory2.UNKNOWN) {
                data.put("securityCategory", securityCategory2.getValue());
            }
        } catch (JSONException e) {
            // sneakyThrow throws whatever JsonUtils.wrapError returns without it being declared,
            // which is why this method needs no throws clause.
            throw sneakyThrow(JsonUtils.wrapError(e));
        }

        return data;
    }

    @Override
    public void handle(final ApiResult result) {
        BackendException backendException = null;

        try {
            parseResponse(result);

            try {

                final com.telmerex.mobile.sdk.model.SdkStatus2 status = new com.telmerex.mobile.sdk.model.SdkStatus2();
                if (this.listener != null) {
                    this.listener.onStatus(status);
                }


            } catch (Exception e) {
                final SdkStatus2 status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException be) {
            backendException = be;
        }

        if (backendException != null) {

            if (backendException.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(this.instanceId, result.getMessage(), backendException);
            }

            if (this.listener != null) {
                this.listener.onStatus(backendException.getStatus());
            }
        }
    }

    /**
     * The generic cast lets a checked exception escape as if unchecked. The RuntimeException
     * return type only lets callers write throw sneakyThrow(...), and nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
