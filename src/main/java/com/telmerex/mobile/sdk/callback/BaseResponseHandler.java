package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import org.json.JSONObject;

/**
 * Base for backend response handlers. It turns an ApiResult into JSON or a BackendException, and
 * reports a failed operation back through the BackendClient.
 */
public abstract class BaseResponseHandler {

    final BackendClient callback;

    public BaseResponseHandler(BackendClient callback) {
        this.callback = callback;
    }

    /**
     * Checks the result of a backend call and the status it carries.
     *
     * @param result the result of the backend call
     * @return the json of the result
     * @throws BackendException if the call failed or the backend reported an error
     */
    protected JSONObject parseResponse(ApiResult result) throws BackendException {
        if (!result.hasValue()) {
            SdkStatus2 status;
            if (result.getError() != null) {
                Exception error = result.getError();
                // An SdkException2 keeps its own status. Any other exception is classified as
                // BACKEND_ERROR.
                if (error instanceof SdkException2) {
                    status = ((SdkException2) error).getStatus();
                } else {
                    status = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, result.getError());
                }
            } else {
                // A failed call with no exception still raises a BACKEND_ERROR, with GENERAL_ERROR
                // code and an empty description.
                status = new SdkStatus2(
                    SdkStatus2.StatusCode.BACKEND_ERROR,
                    new ErrorReason(
                        ResultCode.GENERAL_ERROR.getCode(),
                        ""));
            }
            throw new BackendException(status);
        }

        // The cast assumes the value is a JSONObject. Any other type throws ClassCastException,
        // which is not a BackendException.
        JSONObject json = (JSONObject) result.getValue();
        ErrorReason status = JsonUtils.parseStatus(json);
        // A body status that fails isWithinTimeout becomes BACKEND_REMOTE_ERROR carrying the
        // parsed reason.
        if (!JsonUtils.isWithinTimeout(status)) {
            SdkStatus2 errorStatus = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR, status);
            throw new BackendException(errorStatus);
        }

        return json;
    }

    /**
     * Reports the failed operation to the backend; failures of the report are ignored.
     */
    protected void reportError(String mobileAppInstanceId, String correlationId, BackendException e) {
        SdkStatus2 status = e.getStatus();

        // Exceptions from the report are swallowed, so the caller's own error handling still runs.
        try {
            callback.lastOperationResult(
                mobileAppInstanceId,
                correlationId,
                ErrorReason.toJson(status.getReason()));
        } catch (Exception ignored) {
        }
    }
}
