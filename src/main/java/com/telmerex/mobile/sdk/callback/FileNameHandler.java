/*
 * Builds a request that names a file for a mobile app instance, and handles the backend's reply by
 * notifying an HceStateListener through onRequestRemoveFileDone. buildFileNameRequest stores the
 * instance id in a field that handle reads when it reports a CORE_ERROR, so the request should be
 * built before its reply is handled. Every outcome, success or failure, reaches the listener
 * through that one method.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.listener.HceStateListener;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileNameHandler extends BaseResponseHandler implements ResponseHandler {
    private final HceStateListener fileNameListener;
    private String mobileAppInstanceId;

    public FileNameHandler(BackendClient callback, HceStateListener fileNameListener) {
        super(callback);

        this.fileNameListener = fileNameListener;
    }

    /**
     * A FileNameException from ShtFilename.toJson and a JSONException are both wrapped into a
     * BackendException.
     */
    public JSONObject buildFileNameRequest(String mobileAppInstanceId, ShtFilename filename)
            throws BackendException {
        // Stored before the JSON is built, so the id is kept even when toJson throws; until the
        // first call the field is null.
        this.mobileAppInstanceId = mobileAppInstanceId;

        JSONObject json = new JSONObject();
        try {
            json.put("mobileAppInstanceId", this.mobileAppInstanceId);
            json.put("fileName", ShtFilename.toJson(filename));
        } catch (JSONException e) {
            // The narrower JSONException catch must come before the Exception catch, or the code
            // would not compile; both wrap the error the same way.
            throw JsonUtils.wrapError(e);
        } catch (Exception e) {
            // ShtFilename.toJson throws its FileNameException undeclared (SneakyThrows).
            throw JsonUtils.wrapError(e);
        }
        return json;
    }

    @Override
    public void handle(ApiResult apiResult) {
        // The listener receives this default status on success.
        SdkStatus2 status = new SdkStatus2();
        try {
            // Only the status is checked. The body is ignored.
            parseResponse(apiResult);
            try {
                HceStateListener fl = fileNameListener;
                if (fl != null) {
                    // Success and failure both go to onRequestRemoveFileDone. A throwing listener is
                    // called a second time with the CORE_ERROR status.
                    fl.onRequestRemoveFileDone(status);
                }
            } catch (Exception e) {
                // Any exception from the listener becomes CORE_ERROR, so it is reported below
                // under the stored instance id.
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
            HceStateListener fl = fileNameListener;
            if (fl != null) {
                fl.onRequestRemoveFileDone(e.getStatus());
            }
        }
    }
}
