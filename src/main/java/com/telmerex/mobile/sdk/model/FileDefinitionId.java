package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.CoreUtils;

/**
 * Class that uniquely identifies a File Definition.
 * <p>
 *  The class consists of a <b>String fileDefinitionName</b> and a <b>long projectId</b>.
 *  <p>
 */
public final class FileDefinitionId {
    private String identifier;
    private String fileDefinitionName;
    private long projectId;

    /**
     * Constructor used by the SDK to initialize the file definition id object.
     */
    public FileDefinitionId(long projectId, String fileDefinitionName) {
        this.projectId = projectId;
        this.fileDefinitionName = fileDefinitionName;
        // The identifier is the hex SHA-256 of the project id bytes followed by the UTF-8 name
        // bytes. It is computed once here, so changing the byte order or the encoding changes
        // every identifier.
        byte[] projectIdBytes = CoreUtils.longToBytes(this.projectId);
        byte[] fileNameBytes = CoreUtils.toUtf8Bytes(this.fileDefinitionName);
        byte[] hash = new byte[projectIdBytes.length+fileNameBytes.length];
        System.arraycopy(projectIdBytes, 0, hash, 0, projectIdBytes.length);
        System.arraycopy(fileNameBytes, 0, hash, projectIdBytes.length, fileNameBytes.length);
        this.identifier = CoreUtils.toHex( CoreUtils.sha256(hash));
    }

    /**
     * @return the String name of this file definition.
     */
    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    /**
     * @return the long project id of this file definition.
     */
    public long getProjectId() {
        return projectId;
    }

    /**
     * @return the String identifier for this file definition.
     */
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public String toString() {
        return "SDK File Definition Identifier with project Id " + projectId
                + " and File Definition Name " + this.fileDefinitionName;
    }

    /**
     * Object comparison based on the following fields:
     * <ul>
     * <li>projectId</li>
     * <li>fileDefinitionName</li>
     * </ul>
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileDefinitionId that = (FileDefinitionId) o;

        // Only projectId and the name are compared. The identifier is derived from them, so equal
        // objects always have equal identifiers.
        if (this.projectId != that.projectId) return false;
        return this.fileDefinitionName != null ? this.fileDefinitionName
                .equals(that.fileDefinitionName) : that.fileDefinitionName == null;

    }

    @Override
    public int hashCode() {
        int result = 433;
        // This folds the 64-bit projectId into an int by XORing its high and low halves, which is
        // the same result Long.hashCode gives.
        result = 31 * result + (int) (projectId ^ (projectId >>> 32));
        result = 31 * result + (this.fileDefinitionName != null ? this.fileDefinitionName.hashCode() : 0);
        return result;
    }

    public static JSONObject toJson(FileDefinitionId fdId) throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("projectId", fdId.getProjectId());
        jObject.put("fileDefinitionName", fdId.getFileDefinitionName());
        return jObject;
    }

    /**
     * Both keys are required, and getLong/getString throw JSONException when either is missing.
     * The keys match toJson, so a round trip rebuilds an equal object with the same identifier.
     */
    public static FileDefinitionId fromJson(JSONObject jObject) throws JSONException {
        long projectId = jObject.getLong("projectId");
        String fdName = jObject.getString("fileDefinitionName");
        return new FileDefinitionId(projectId, fdName);
    }
}
