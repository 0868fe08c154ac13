/*
 * Builds the JSON replies that the operation handler sends back. Each reply carries an "operation"
 * name plus either a "status" object or an "sdkStatus" wrapper, and read and inventory replies add
 * payload fields on top. Free-text reasons are cut to their first 4000 characters before use. A
 * status is either an ErrorReason serialized through ErrorReason.toJson or the plain
 * code/description/info object from buildErrorInfo. Most builders catch JSONException, print its
 * stack trace and still return the object as filled so far. buildInventory and buildReadResponse
 * pass the exception on to their caller instead.
 */
package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.common.model.Result.SdkStatusCode;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.common.plugin.types.ResultCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponses {

    /* default static status as JSON object */
    public static JSONObject buildDefaultStatus(String operation) {
        // The default status is code 0 with an empty reason; OperationHandler uses it as its
        // success reply and then adds a "precondition" field to it.
        JSONObject json = new JSONObject();

        ErrorReason status = new ErrorReason(0, "");
        try {
            JSONObject jstatus = ErrorReason.toJson(status);
            json.put("operation", operation).put("status", jstatus);
        } catch (JSONException jser) {
            jser.printStackTrace();
        }

        return json;
    }

    /* other static status as JSON object */
    public static JSONObject buildStatus(String operation, ResultCode rc, String reason) {
        JSONObject json = new JSONObject();

        String rreason = "";
        if (reason != null) {
            // Keeps at most the first 4000 characters, so a 4500-character reason becomes its
            // first 4000; a null reason stays empty.
            rreason = (reason.length() > 4000) ? String.copyValueOf(reason.toCharArray(), 0, 4000) : String.copyValueOf(reason.toCharArray(), 0, reason.length());
        }
        // The status code is the numeric value of the plugin ResultCode, and the trimmed text is
        // the reason.
        ErrorReason status = new ErrorReason(rc.getCode(), rreason);
        try {
            JSONObject jstatus = ErrorReason.toJson(status);
            json.put("operation", operation).put("status", jstatus);
        } catch (JSONException jser) {
            jser.printStackTrace();
        }

        return json;
    }

    /* status with explicit code, description and info (each cut to 4000 chars) */
    public static JSONObject buildStatusWithCode(String operation, int code, String description, String info) {

        JSONObject json = new JSONObject();

        String desc = "";
        String i = "";
        if (description != null) {
            desc = (description.length() > 4000) ? String.copyValueOf(description.toCharArray(), 0, 4000) : String.copyValueOf(description.toCharArray(), 0, description.length());
        }
        if (info != null) {
            i = (info.length() > 4000) ? String.copyValueOf(info.toCharArray(), 0, 4000) : String.copyValueOf(info.toCharArray(), 0, info.length());
        }

        // Here "status" is the plain code/description/info object, not an ErrorReason as in
        // buildStatus.
        JSONObject errorinfo = buildErrorInfo(code, desc, i);
        try {
            json.put("operation", operation).put("status", errorinfo);
        } catch (JSONException jser) {
            jser.printStackTrace();
        }
        return json;
    }

    /* other sdk status as JSON object */
    public static JSONObject buildSdkStatus(String operation, ResultCode rc, String reason) {
        JSONObject json = new JSONObject();

        String rreason = "";
        if (reason != null) {
            rreason = (reason.length() > 4000) ? String.copyValueOf(reason.toCharArray(), 0, 4000) : String.copyValueOf(reason.toCharArray(), 0, reason.length());
        }
        ErrorReason status = new ErrorReason(rc.getCode(), rreason);
        // The outer sdkStatus code reduces the plugin result to two values, OK for ResultCode.OK
        // and PLUGIN_ERROR for anything else, while the detailed code stays inside the nested
        // reason object.
        int code = (rc == ResultCode.OK) ? SdkStatusCode.OK.getCode() : SdkStatusCode.PLUGIN_ERROR.getCode();

        try {
            JSONObject jstatus = ErrorReason.toJson(status);
            JSONObject jsdkstatus = new JSONObject().put("code", code).put("reason", jstatus);
            json.put("operation", operation).put("sdkStatus", jsdkstatus);
        } catch (JSONException jser) {
            jser.printStackTrace();
        }

        return json;
    }

    /* inventory results as JSON object */
    public static JSONObject buildInventory(JSONArray files) throws JSONException {
        // Inventory is always reported as a successful SDK status, and the file list is added
        // after the status is built.
        JSONObject json = buildSdkStatus("SDK_INVENTORY", ResultCode.OK, "");
        json.put("files", files);
        return json;
    }

    /* read results as JSON object */
    public static JSONObject buildReadResponse(FileId fileName, int fileType, RfInterfaces rfInterfaces, byte[] keyDeriveInfo, byte[] keyK2ROHash, byte[] keyK2RWHash, byte[] keyK2WOHash, byte[] keyK2EHash, byte[] data,
            byte[] precondition) throws JSONException, EncodingException, ConfigParseException {

        JSONObject json = new JSONObject();

        // A read reply is built only after every check has passed, so its status is fixed at code
        // 0 with an empty description and info.
        JSONObject status = buildErrorInfo(0, "", "");

        json.put("operation", "LC_READ");
        json.put("status", status);
        json.put("fileName", FileId.toJson(fileName));
        json.put("fileType", fileType);
        json.put("rfInterfaces", RfInterfaces.toJson(rfInterfaces));
        // Each byte array is sent as the hex string produced by ByteUtils.toHex.
        json.put("keyDeriveInfo", ByteUtils.toHex(keyDeriveInfo));
        json.put("keyK2EHash", ByteUtils.toHex(keyK2EHash));
        json.put("keyK2ROHash", ByteUtils.toHex(keyK2ROHash));
        json.put("keyK2RWHash", ByteUtils.toHex(keyK2RWHash));
        json.put("keyK2WOHash", ByteUtils.toHex(keyK2WOHash));
        json.put("data", ByteUtils.toHex(data));
        json.put("precondition", ByteUtils.toHex(precondition));

        return json;
    }

    /* helper */
    private static JSONObject buildErrorInfo(int code, String description, String info) {
        // Shared by buildStatusWithCode and buildReadResponse; the strings are put unchanged, so
        // any trimming must happen in the caller.
        JSONObject json = new JSONObject();

        try {
            json.put("code", code);
            json.put("description", description);
            json.put("info", info);
        } catch (JSONException jser) {
            jser.printStackTrace();
        }

        return json;
    }
}
