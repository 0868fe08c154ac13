package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReason {

    private int code;
    private String description;

    /**
     * ErrorReason constructor.
     */
    public ErrorReason() {
        // The default means success, code 0 with "OK", which matches SdkStatus2's default status.
        this.code = 0;
        this.description = "OK";
    }

    /**
     * ErrorReason constructor.
     *
     * @param code The error code.
     * @param description The error description.
     */
    public ErrorReason(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Creates a ErrorReason object from it's json representation.
     *
     * @param json The json representation.
     */
    public ErrorReason(JSONObject json) throws JSONException {
        // Both keys are required. getInt and getString throw JSONException if a key is missing or
        // cannot be converted.
        this(json.getInt("code"), json.getString("description"));
    }

    /**
     * Converts a ErrorReason object into it's json representation.
     *
     * @param reason ErrorReason object.
     * @return the json representation.
     */
    public static JSONObject toJson(ErrorReason reason) throws JSONException {
        JSONObject json = new JSONObject();
        // These keys must match the JSON constructor. A null description removes the key in
        // org.json, and reading it back then fails.
        json.put("code", reason.code);
        json.put("description", reason.description);
        return json;
    }

    /**
     * Returns the ErrorReason object's error code.
     *
     * @return The error code.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Returns the ErrorReason object's description.
     *
     * @return  The description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the stringified ErrorReason object.
     *
     * @return The stringified object.
     */
    @Override
    public String toString() {
        return "code: " + this.code + ", description: " + this.description;
    }

}
