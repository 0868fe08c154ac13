/*
 * Identifies a file by a project id and a byte array file id, and offers three forms: JSON with
 * the file id passed through ErrorFactory.encode, a cached hex digest of the project id bytes
 * followed by the file id, and a 16-byte packed encoding. The object is mutable, and both setters
 * reset the cached digest to the sentinel so that getIdentifier recomputes it. The file id is
 * copied on the way in and on the way out, so only the setters can change it and the cache cannot
 * go stale through a shared array.
 */
package com.telmerex.mobile.sdk.model2;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.EncodingException;

/**
 * Used to identify a file.
 *
 */
public final class FileName {
    private String cachedId;
    private long projectId;
    private byte[] fileId;

    public FileName(long projectId, byte[] fileId) {
        super();
        // getIdentifier caches its result on first use. The setters below reset it, so
        // later changes are reflected.
        this.cachedId = "EMPTY";
        this.fileId = new byte[0];
        this.setProjectId(projectId);
        // setFileId clones its argument, so a null fileId throws NullPointerException here.
        this.setFileId(fileId);
    }

    public static JSONObject toJson(FileName fileName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", fileName.projectId);
        try {
            json.put("fileId", ErrorFactory.encode(fileName.fileId));
            return json;
        }
        catch(EncodingException e) {
            // Encoding failures surface as JSONException carrying the error's text, so callers
            // handle a single exception type.
            throw new JSONException(e.getError().toString());
        }
    }

    public static FileName fromJson(JSONObject json) throws JSONException {
        try {
            return new FileName(json.getLong("projectId"), ErrorFactory.decode(json.getString("fileId")));
        }
        catch(EncodingException e) {
            throw new JSONException(e.getError().toString());
        }
    }

    // Lazily derived from the project id and the file id
    public String getIdentifier() {
        if(this.cachedId.equals("EMPTY")) {
            byte[] projectBytes = ErrorFactory.longToBytes8(this.projectId);
            byte[] fileIdCopy = this.fileId.clone();
            // The project bytes come first, then the file id. Changing either one through a setter
            // makes this block run again on the next call.
            byte[] combined = new byte[projectBytes.length + this.fileId.length];
            System.arraycopy(projectBytes, 0, combined, 0, projectBytes.length);
            System.arraycopy(fileIdCopy, 0, combined, projectBytes.length, fileIdCopy.length);
            this.cachedId = ErrorFactory.toHexString(ErrorFactory.sha256(combined));
        }

        return this.cachedId;
    }

    public byte[] getFileId() {
        // Returns a copy, so a caller cannot change the stored id without going through setFileId
        // and its cache reset.
        return this.fileId.clone();
    }

    public void setFileId(byte[] fileId) {
        this.fileId = fileId.clone();
        this.cachedId = "EMPTY";
    }

    public long getProjectId() {
        return this.projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
        this.cachedId = "EMPTY";
    }

    public String toString() {
        return "SDK FileName with project Id " + this.projectId + " and File ID " + ErrorFactory.toHexString(this.fileId);
    }

    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(other != null) {
            if(FileName.class != other.getClass()) {
            }
            else if(other == this) {
                return true;
            }
            else {
                FileName that = (FileName)other;
                return this.projectId == that.projectId && Arrays.equals(this.fileId, that.fileId);
            }
        }

        return false;
    }

    public int hashCode() {
        int fileIdHash = (this.fileId != null ? Arrays.hashCode(this.fileId) : 0) + 19000;
        int projectHash = Long.valueOf(this.projectId).hashCode();

        // The result equals fileIdHash * 38 plus the project hash. For an empty file id and
        // projectId 1 this is (1 + 19000) * 38 + 1 = 722039, because Arrays.hashCode of an empty
        // array is 1.
        return fileIdHash + fileIdHash * 37 + projectHash;
    }

    public String toEncodedString() throws JSONException {
        try {
            byte[] projectBytes = ErrorFactory.longToBytes4(this.getProjectId());
            byte[] fileIdBytes = this.getFileId();
            // Fixed at 16 bytes: four project id bytes, then the first 12 file id bytes. A file id
            // shorter than 12 bytes makes arraycopy throw, and that becomes a JSONException; any
            // bytes past the twelfth are left out.
            byte[] encoded = new byte[16];
            System.arraycopy(projectBytes, 0, encoded, 0, 4);
            System.arraycopy(fileIdBytes, 0, encoded, 4, 12);
            return ErrorFactory.encode(encoded);
        }
        catch(Exception e) {
            throw new JSONException(e.getMessage());
        }
    }
}
