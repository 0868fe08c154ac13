package com.telmerex.mobile.sdk.model;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.core.CoreUtils;

/**
 * Class that uniquely identifies a File on the LC File System.
 * <p/>
 * The class consists of a <b>byte[] fileId</b> and a <b>long projectId</b>.
 * <p/>
 */
public final class FileName {
    /**
     * Identifies a file by project id and file id. The name is derived from both.
     */
    private long projectId;
    private byte[] fileId = new byte[0];
    private String name;

    /**
     * Constructor used by the SDK to initialize the class.
     */
    public FileName(long projectId, byte[] fileIdentifier) {
        // The setters clone the array, so later changes to the caller's array do not reach this
        // object. A null fileIdentifier throws NullPointerException.
        setProjectId(projectId);
        setFileId(fileIdentifier);

        // The name is the hex SHA-256 of the project id bytes followed by the file id bytes. It is
        // computed here, and the setters recompute it.
        byte[] projectIdBytes = CoreUtils.longToBytes(this.projectId);
        byte[] fileId_ = this.fileId.clone();
        byte[] hash = new byte[projectIdBytes.length + this.fileId.length];
        System.arraycopy(projectIdBytes, 0, hash, 0, projectIdBytes.length);
        System.arraycopy(fileId_, 0, hash, projectIdBytes.length, fileId_.length);

        this.name = CoreUtils.toHex(CoreUtils.sha256(hash));

    }

    /**
     * @return the String file name of this file. Which is an SHA256 of project id and file id, represented as string
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the byte[] File Id of this file.
     */
    public byte[] getFileId() {
        // This returns a copy, so callers cannot change the stored id.
        return fileId.clone();
    }

    /**
     * Setter for the File Id of this File.
     *
     * @param fileId array of byte
     */
    public void setFileId(byte[] fileId) {
        this.fileId = fileId.clone();
        updateName();
    }

    /**
     * @return the long project id of this file.
     */
    public long getProjectId() {
        return projectId;
    }

    /**
     * Setter for the projectId of this File.
     *
     * @param projectId long
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
        updateName();
    }

    private void updateName() {
        byte[] projectIdBytes = CoreUtils.longToBytes(this.projectId);
        byte[] hash = new byte[projectIdBytes.length + this.fileId.length];
        System.arraycopy(projectIdBytes, 0, hash, 0, projectIdBytes.length);
        System.arraycopy(this.fileId, 0, hash, projectIdBytes.length, this.fileId.length);
        this.name = CoreUtils.toHex(CoreUtils.sha256(hash));
    }

    @Override
    public String toString() {
        return "SDK FileName with project Id " + projectId
                + " and File ID " + CoreUtils.toHex(fileId);
    }

    /**
     * Object comparison based on the following fields:
     * <ul>
     * <li>projectId</li>
     * <li>fileId</li>
     * </ul>
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        FileName otherFileInfo = (FileName) other;

        if (other == this) {
            return true;
        }

        // Arrays.equals compares the file ids by content, not by reference.
        return this.projectId == otherFileInfo.projectId
                && Arrays.equals(this.fileId, otherFileInfo.fileId);
    }

    @Override
    public int hashCode() {
        int result = 5 * 100;
        int prime = 37;

        // Example: with result starting at 500 and file id hash h, this step gives 500 + 37*500 +
        // h = 19000 + h.
        result += prime * result + ((this.fileId != null) ? Arrays.hashCode(this.fileId) : 0);
        result += prime * result + (Long.valueOf(this.projectId).hashCode());
        return result;
    }

    /**
     * The file id is stored as Base64. A codec failure is rethrown as JSONException, so callers
     * handle a single exception type.
     */
    public static JSONObject toJson(FileName fileInfo) throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("projectId", fileInfo.projectId);
        try {
            jObject.put("fileId", CoreUtils.encodeBase64(fileInfo.fileId));
        } catch (EncodingException ce) {
            throw new JSONException(ce.getError().toString());
        }
        return jObject;
    }

    /**
     * This builds through the constructor, so the name is recomputed from the decoded values.
     */
    public static FileName fromJson(JSONObject jObject) throws JSONException {
        try {
            long projectId = jObject.getLong("projectId");
            byte[] fileId = CoreUtils.decodeBase64(jObject.getString("fileId"));
            return new FileName(projectId, fileId);
        } catch (EncodingException ce) {
            throw new JSONException(ce.getError().toString());
        }
    }
}
