/*
 * Builds the JSON replies returned to callers: each reply holds the "operation" name and a
 * "status" object with a numeric code, a description and an optional "info" detail. Success
 * replies carry an empty description and no info. Error replies take code, description and detail
 * from an SdkException2, or map any other exception to GENERAL_ERROR with that exception's message
 * as detail.
 */
package com.telmerex.mobile.sdk.control;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponses {

    @SneakyThrows
    public static JSONObject successResponse(final String operation) {

        JSONObject response = new JSONObject();

        try {

            JSONObject result = buildStatus(ResultCode.SUCCESS, "", "");

            response
                    .put("operation", operation)
                    .put("status", result);

        } catch (JSONException e) {
            throw new SdkException2(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return response;
    }

    /**
     * Never throws: if building the status fails, the reply is returned without "operation" and
     * "status", because both are put only after buildStatus succeeds.
     */
    public static JSONObject errorResponse(final String operation, final Exception e) {

        JSONObject response = new JSONObject();

        ResultCode code;
        String description;
        String detail;

        if (e instanceof SdkException2) {
            SdkException2 sde = (SdkException2) e;
            code = sde.getCode();
            description = sde.getCodeDescription();
            detail = sde.getDetail();
        } else {
            code = ResultCode.GENERAL_ERROR;
            description = SdkException2.describe(code);
            detail = e.getLocalizedMessage();
        }

        try {

            // Trim description to 4000 characters
            if (description.length() > 4000) {
                // Description and detail are each cut to their first 4000 characters, so a
                // 4500-character detail keeps only characters 0 to 3999.
                description = String.copyValueOf(description.toCharArray(), 0, 4000);
            } else {
                description = String.copyValueOf(description.toCharArray(), 0, description.length());
            }

            // Trim detail message to 4000 characters
            if (detail != null) {
                if (detail.length() > 4000) {
                    detail = String.copyValueOf(detail.toCharArray(), 0, 4000);
                } else {
                    detail = String.copyValueOf(detail.toCharArray(), 0, detail.length());
                }
            }

            JSONObject result = buildStatus(code, description, detail);

            response
                    .put("operation", operation)
                    .put("status", result);

        } catch (Exception parsingError) {
            // the response is returned without status
        }

        return response;
    }

    @SneakyThrows
    private static JSONObject buildStatus(ResultCode resultCode, String description, String detail) {

        JSONObject status = new JSONObject();

        try {
            status.put("code", resultCode.getCode());
            status.put("description", description);
            // A null or empty detail leaves out the "info" key rather than writing an empty one.
            if (detail != null && detail.length() > 0) {
                status.put("info", detail);
            }
        } catch (JSONException e) {
            throw new SdkException2(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        return status;
    }
}
