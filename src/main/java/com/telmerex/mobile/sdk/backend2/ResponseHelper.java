package com.telmerex.mobile.sdk.backend2;

import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn transport results and backend status objects into SdkStatus2 errors.
 */
public class ResponseHelper
{
    /**
     * Returns the JSON response, or throws an SDK exception containing
     * an {@link SdkStatus2} object built from the error or from the backend's returned status object.
     *
     * @param result the result, containing either a value or an exception
     * @return the JSON response
     * @throws SdkException an exception that shall be thrown when op. result is not successful
     */
    public static JSONObject unwrapResponse(Result<JSONObject> result) throws SdkException
    {
        SdkStatus2 errorInfo = null;
        JSONObject json;

        //First, check for network/internal protocol or other problems
        if (!result.isSuccess()) {
            // A BackendException keeps its own status, and other exceptions are classified by
            // class name. A failure with neither value nor error gets GENERAL_ERROR with an empty
            // message.
            if (result.getError() != null) {
                Exception exception = result.getError();

                if (exception instanceof BackendException) {
                    errorInfo = ((BackendException) exception).getStatus();
                } else {
                    errorInfo = toErrorInfo(SdkStatus2.StatusCode.BACKEND_ERROR, result.getError());
                }
            } else {
                errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, new ErrorReason(ErrorCode.GENERAL_ERROR.getCode(), ""));
            }

            throw new SdkException(errorInfo);
        }

        //If successful, check if backend operation was successful.

        json = result.getValue();

        // A transport success can still fail here. A missing "status" object or an error code
        // gives BACKEND_REMOTE_ERROR.
        ErrorReason errorDetail = ResponseHelper.parseStatus(json);

        if (!isStatusOk(errorDetail)) {
            errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR, errorDetail);

            throw new SdkException(errorInfo);
        }

        return json;
    }

    public static String capitalize(String str)
    {
        if (str == null || str.length() == 0) {
            return str;
        }

        // Locale.ENGLISH keeps the result independent of the device locale, e.g. Turkish dotted i.
        return str.substring(0, 1).toUpperCase(Locale.ENGLISH) + str.substring(1);
    }

    public static JSONObject parseJsonOrEmpty(String jsonRaw)
    {
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonRaw);
        } catch (JSONException e) {
            obj = new JSONObject();
        }

        return obj;
    }

    public static ErrorReason parseStatus(JSONObject json)
    {
        // Parses and returns the response status, or an error info if not parseable
        try {
            JSONObject statusJson = json.getJSONObject("status");
            return new ErrorReason(statusJson);

        } catch (JSONException e) {
            return new ErrorReason(ErrorCode.INVALID_RESPONSE.getCode(), "Invalid response (missing status)");
        }
    }

    /**
     * An empty or null name is rejected rather than producing an empty key.
     */
    public static JSONObject wrapWithName(String name, JSONObject obj) throws JSONException
    {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }

        JSONObject wrapped = new JSONObject();
        try {
            wrapped.put(name, obj);
        } catch (JSONException e) {
            throw e;
        }

        return wrapped;
    }

    /**
     * A missing key, or one whose value is not an object, throws JSONException.
     */
    public static JSONObject unwrapNamed(String name, JSONObject obj) throws JSONException
    {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }

        try {
            obj = obj.getJSONObject(name);
        } catch (JSONException e) {
            throw e;
        }

        return obj;
    }

    /**
     * For example, 29999 gives 1 and counts as success, while 30000 gives 0 and counts as an
     * error.
     */
    public static boolean isStatusOk(ErrorReason errorDetail)
    {
        //Status codes below 30000 count as success, 30000 and above as errors
        return (30000 - errorDetail.getCode()) > 0;
    }

    public static SdkException backendError(ErrorCode errorCode, String message)
    {
        SdkStatus2 errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, new ErrorReason(errorCode.getCode(), message));
        SdkException sdkException = new SdkException(errorInfo);
        return sdkException;
    }

    public static SdkException fromThrowable(Throwable ex)
    {
        // Always BACKEND_ERROR with GENERAL_ERROR, whatever the source, including core exceptions.
        // The cause is kept.
        return new SdkException(new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, new ErrorReason(ErrorCode.GENERAL_ERROR.getCode(), ex.getLocalizedMessage())), ex);
    }

    public static SdkException fromBackendException(BackendException ex)
    {
        return new SdkException(ex.getStatus(), ex);
    }

    /**
     * Matches the fully qualified class name case-insensitively, and the first rule wins.
     * javax.net.ssl.SSLHandshakeException maps to HTTP_SSL_PROBLEM,
     * java.net.SocketTimeoutException to HTTP_TIMEOUT and java.net.UnknownHostException to
     * HTTP_NETWORK_PROBLEM. An SdkException keeps its detail but takes the given code.
     */
    public static SdkStatus2 toErrorInfo(SdkStatus2.StatusCode code, Throwable e)
    {
        ErrorReason errorDetail;
        if (e instanceof SdkException) {
            errorDetail = ((SdkException) e).getStatus().getReason();
        } else {
            String errorClass = e.getClass().getName();

            if (errorClass.matches("(?i).*net.*ssl.*")) {
                errorDetail = new ErrorReason(ErrorCode.HTTP_SSL_PROBLEM.getCode(), e.getLocalizedMessage());
            } else if (errorClass.matches("(?i).*net.*timeout.*")) {
                errorDetail = new ErrorReason(ErrorCode.HTTP_TIMEOUT.getCode(), e.getLocalizedMessage());
            } else if (errorClass.matches("(?i).*net.*")) {
                errorDetail = new ErrorReason(ErrorCode.HTTP_NETWORK_PROBLEM.getCode(), e.getLocalizedMessage());
            } else {
                errorDetail = new ErrorReason(ErrorCode.GENERAL_ERROR.getCode(), e.getLocalizedMessage());
            }
        }

        return new SdkStatus2(code, errorDetail);
    }
}
