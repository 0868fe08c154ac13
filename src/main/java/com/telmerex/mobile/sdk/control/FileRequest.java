/*
 * Parses a JSON request for an operation on one file and exposes its parts. fromJson reads the
 * file name and the optional hex precondition at once and keeps the JSON, and the offset and
 * length getters read that JSON again on each call. Any parse failure becomes an SdkException2
 * with INVALID_PARAMETER. Equality and hash depend only on the file name.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal object representing a request to execute an operation on a file.
 */
public class FileRequest {

    private FileRequest() {
        // instances are created through fromJson
    }

    private ShtFilename file = null;
    private JSONObject json = null;

    /**
     * Stays an empty array when the request has no "precondition" key.
     */
    private byte[] precondition = new byte[0];
    private boolean preconditionFlag = false;

    @SneakyThrows
    public static FileRequest fromJson(JSONObject jsonObject) {

        FileRequest result = new FileRequest();

        try {
            result.json = jsonObject;
            result.file = ShtFilename.fromJson(jsonObject.getJSONObject("fileName"));

            // The flag records only that the key exists; the hex text is decoded right after, so a
            // present but malformed value fails the whole parse.
            result.preconditionFlag = jsonObject.has("precondition");
            if (result.hasPrecondition()) {
                result.precondition = ByteUtils.fromHex(jsonObject.getString("precondition"));
            }
        } catch (JSONException | EncodingException e) {
            throw new SdkException2(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }

        return result;
    }

    public ShtFilename getFile() {
        return file;
    }

    @SneakyThrows
    public int getDataOffset() {
        try {
            return json.getInt("dataOffset");
        } catch (Exception e) {
            throw new SdkException2(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }

    @SneakyThrows
    public int getDataLength() {
        try {
            return json.getInt("dataLength");
        } catch (Exception e) {
            throw new SdkException2(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }

    public boolean hasPrecondition() {
        return preconditionFlag;
    }

    public byte[] getPrecondition() {
        if (preconditionFlag) {
            return precondition;
        } else {
            return new byte[0];
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileRequest other = (FileRequest) o;

        // Two requests for the same file compare equal even when their offset, length or
        // precondition differ.
        return getFile().equals(other.getFile());

    }

    @Override
    public int hashCode() {

        return file == null ? 0 : file.hashCode();
    }
}
