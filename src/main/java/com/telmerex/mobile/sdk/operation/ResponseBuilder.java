package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.control.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functions for creating JSON success or error responses from the given parameters.
 */
public class ResponseBuilder {
    /**
     * Creates a successful response with the status code {@link ResultCode#SUCCESS} for an executed operation.
     *
     * @param operation the operation of the method to be serialized as JSON.
     * @return the JSON response as a JSON object.
     * @throws LcException if a serialization error occurs.
     */
    public static JSONObject successResponse(String operation) throws LcException {
        // The success status has no info key, because statusJson leaves out an empty info.
        JSONObject response = new JSONObject();
        try
        {
            JSONObject status = statusJson(ResultCode.SUCCESS, "", "");

            response.put("operation", operation)
                    .put("status", status);
        }
        catch (JSONException e) {
            // Only JSONException is mapped here; an LcException thrown by statusJson propagates
            // unchanged.
            throw new LcException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return response;
    }

    /**
     * Creates an error response for an executed operation.
     *
     * @param operation the operation of the method to be serialized as JSON.
     * @param cause the error with its corresponding error code.
     * @return the JSON response as a JSON object.
     */
    public static JSONObject errorResponse(String operation, Exception cause) {
        JSONObject response = new JSONObject();
        ResultCode errorCode;
        String description;
        String info;

        // An LcException supplies its own code, a description derived from that code, and its
        // detail message as info.
        if (cause instanceof LcException) {
            errorCode = ((LcException)cause).getErrorCode();
            description = ((LcException)cause).getDescription();
            info = ((LcException)cause).getDetail();
        } else {
            // handling of any unexpected error that didn't use LcException
            errorCode = ResultCode.GENERAL_ERROR;
            description = LcException.describeError(errorCode);
            // May be null; the null check below and statusJson then leave info out.
            info = cause.getLocalizedMessage();
        }

        try
        {
            // Both texts are capped at 4000 chars: a 4500-char description keeps its first 4000,
            // and shorter texts pass through with the same content.
            if (description.length() > 4000) {
                description = String.copyValueOf(description.toCharArray(), 0, 4000);
            }
            else {
                description = String.copyValueOf(description.toCharArray(), 0, description.length());
            }
            if (info != null) {
                if (info.length() > 4000) {
                    info = String.copyValueOf(info.toCharArray(), 0, 4000);
                }
                else {
                    info = String.copyValueOf(info.toCharArray(), 0, info.length());
                }

            }

            // statusJson runs before anything is put, so if it fails the returned response has
            // neither key.
            JSONObject status = statusJson(errorCode, description, info);
            response.put("operation", operation).put("status", status);

        } catch (Exception e) {
            // errors are ignored; the response built so far is returned
        }

        // Never null; at worst an empty object, since failures above are swallowed.
        return response;
    }

    /**
     * Generates a status object consisting of a status error code, a corresponding textual
     * representation and an optional additional textual information for the status error code,
     * which is only added if {@code info} is neither empty nor null.
     *
     * @param code the error code for which the corresponding status object is to be returned.
     * @param description the textual representation of {@code code}.
     * @param info an optional additional info text on top of {@code code} to specify the operation status.
     * @return the status as a JSON object.
     * @throws LcException if an error occurs when creating the status JSON object.
     */
    private static JSONObject statusJson(ResultCode code, String description, String info) throws LcException {
        JSONObject status = new JSONObject();
        try
        {
            status.put("code", code.getCode());
            status.put("description", description);
            if (info != null && info.length() > 0) {
                status.put("info", info);
            }
        }
        catch (JSONException e)
        {
            throw new LcException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return status;
    }
}
