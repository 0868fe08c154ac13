package com.telmerex.mobile.sdk.network;

import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for backend API communication with JSON data model.
 */
public abstract class JsonUtils {

    /**
     * Change the first character of a string to upper case.
     *
     * @param source The string to operate on.
     * @return The final string.
     */
    public static String capitalize(String source) {
        if (source == null || source.length() == 0) {
            return source;
        }
        // Locale.ENGLISH keeps the result independent of the device locale; a Turkish locale would
        // turn "i" into a dotted capital. Example: "getStatus" becomes "GetStatus".
        return source.substring(0, 1).toUpperCase(Locale.ENGLISH) + source.substring(1);
    }

    /**
     * Parse a JSON text into a JSONObject.
     *
     * @param source The JSON data as string.
     * @return The JSON data as JSONObject (empty, if the text cannot be parsed).
     */
    public static JSONObject parseObject(String source) {
        try {
            return new JSONObject(source);
        } catch (JSONException e) {
            // Invalid JSON yields an empty object, so callers cannot tell it apart from "{}". A
            // later lookup then fails instead.
            return new JSONObject();
        }
    }

    /**
     * Extract the status object from an API response.
     *
     * @param source The JSON result to operate on.
     * @return The status section (or an invalid response reason, if there is no valid status
     * element).
     */
    public static ErrorReason parseStatus(JSONObject source) {
        try {
            // Any JSONException in this block gives the invalid-response reason, including a
            // "status" that is missing or not an object.
            JSONObject status = source.getJSONObject("status");
            return new ErrorReason(status);
        } catch (JSONException e) {
            return new ErrorReason(ResultCode.INVALID_RESPONSE.getCode(),
                    "Invalid response (missing status)");
        }
    }

    /**
     * Wrap a given object into a new object under the given name. So object X becomes
     * '{destination: X}'.
     *
     * @param destination     Name to wrap the object with.
     * @param objectToWrap    JSON data to wrap.
     * @return The final JSON object
     */
    public static JSONObject wrapObject(String destination, JSONObject objectToWrap) throws JSONException {
        // Wrapping destination must be provided as valid name
        if (destination == null || destination.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }

        // Create a new JSONObject wrapping the given one
        JSONObject wrapped = new JSONObject();
        // Example: "getStatusRequest" and {"a":1} give {"getStatusRequest":{"a":1}}.
        wrapped.put(destination, objectToWrap);
        return wrapped;
    }

    /**
     * Unwrap the inner object stored under the given name.
     *
     * @param destination     Name of the inner object.
     * @param objectToUnwrap  JSON data containing the inner object.
     * @return The final JSON object
     */
    public static JSONObject unwrapObject(String destination, JSONObject objectToUnwrap) throws JSONException {
        // Wrapping destination must be provided as valid name
        if (destination == null || destination.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }

        // Try to extract the inner object
        return objectToUnwrap.getJSONObject(destination);
    }

    /**
     * Checks, if the code of an error reason is below 30000.
     *
     * @param errorReason The error reason.
     * @return True, if the code is below 30000.
     */
    public static boolean isWithinTimeout(ErrorReason errorReason) {
        // The comparison is strict: code 29999 gives true and 30000 gives false. Negative codes
        // give true.
        return 30000 - errorReason.getCode() > 0;
    }

    /**
     * Create a new BackendException from the given error reason.
     *
     * @param errorCode Reason to set.
     * @param message   Message to set.
     * @return The ready-to-throw exception.
     */
    public static BackendException createBackendError(ResultCode errorCode, String message) {
        ErrorReason reason = new ErrorReason(errorCode.getCode(), message);
        SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, reason);
        // The exception is only built, not thrown, so the caller must throw it.
        return new BackendException(status);
    }

    /**
     * Wrap a generic exception into a backend exception.
     *
     * @param cause Cause exception to wrap.
     * @return The constructed backend exception.
     */
    public static BackendException wrapError(Throwable cause) {
        // The message is the cause's localized message and may be null.
        ErrorReason errorReason = new ErrorReason(ResultCode.GENERAL_ERROR.getCode(),
                cause.getLocalizedMessage());
        return new BackendException(
                new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, errorReason), cause);
    }

    /**
     * Wrap an SDK exception into a backend exception with the same status.
     *
     * @param cause Cause exception to wrap.
     * @return The constructed backend exception.
     */
    public static BackendException wrapException(SdkException2 cause) {
        return new BackendException(cause.getStatus(), cause);
    }

    /**
     * Create a decent classification for possible error causes.
     *
     * @param statusCode Status code for the overall error case.
     * @param cause      Original root exception.
     * @return Status with the given status code and the mapped error reason.
     */
    public static SdkStatus2 classifyError(SdkStatus2.StatusCode statusCode, Throwable cause) {

        // extract original error reason, if possible
        ErrorReason errorReason;
        if (cause instanceof BackendException) {
            // A BackendException keeps its original reason; only the status code is replaced by
            // the given one.
            SdkStatus2 status = ((BackendException) cause).getStatus();
            errorReason = status.getReason();
        } else {
            // handle network related problems else
            String exClass = cause.getClass().getName();
            // matches() needs the whole class name to match, hence the leading and trailing .*.
            // SSL is tested first because such names also match the plain net pattern. Example:
            // javax.net.ssl.SSLHandshakeException gives HTTP_SSL_PROBLEM.
            if (exClass.matches("(?i).*net.*ssl.*")) {
                errorReason = new ErrorReason(ResultCode.HTTP_SSL_PROBLEM.getCode(),
                        cause.getLocalizedMessage());
            } else if (exClass.matches("(?i).*net.*timeout.*")) {
                // Example: java.net.SocketTimeoutException gives HTTP_TIMEOUT.
                // java.net.UnknownHostException falls through to the network problem branch.
                errorReason = new ErrorReason(ResultCode.HTTP_TIMEOUT.getCode(),
                        cause.getLocalizedMessage());
            } else if (exClass.matches("(?i).*net.*")) {
                errorReason = new ErrorReason(ResultCode.HTTP_NETWORK_PROBLEM.getCode(),
                        cause.getLocalizedMessage());
            } else { // no other option than generic error if nothing matches
                errorReason = new ErrorReason(ResultCode.GENERAL_ERROR.getCode(),
                        cause.getLocalizedMessage());
            }
        }

        // create status object
        return new SdkStatus2(statusCode, errorReason);
    }
}
