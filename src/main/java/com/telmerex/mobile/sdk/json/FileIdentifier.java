/*
 * Holds a project id and a file definition name, and converts them to and from a flat JSON object.
 * toJson and fromJson use the same two keys, so an object written by one reads back into the same
 * values through the other.
 */
package com.telmerex.mobile.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

public class FileIdentifier {

    private String fileDefinitionName;

    private long projectId;

    /**
     * The constructor goes through the setters, so any rule added to a setter also covers
     * construction and fromJson.
     */
    public FileIdentifier(long projectId, String fileDefinitionName) {
        setProjectId(projectId);
        setFileDefinitionName(fileDefinitionName);
    }

    public static JSONObject toJson(FileIdentifier fileIdentifier) throws JSONException {
        JSONObject jSONObject = new JSONObject();

        jSONObject.put("projectId", fileIdentifier.getProjectId());
        // If the name is null, org.json's put removes the key, and fromJson would then throw on
        // that object.
        jSONObject.put("fileDefinitionName", fileIdentifier.getFileDefinitionName());

        return jSONObject;
    }

    public static FileIdentifier fromJson(JSONObject jSONObject) throws JSONException {
        // Both keys are required; getLong and getString throw JSONException when either is
        // missing.
        long projectId = jSONObject.getLong("projectId");
        String fileDefinitionName = jSONObject.getString("fileDefinitionName");
        return new FileIdentifier(projectId, fileDefinitionName);
    }

    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public void setFileDefinitionName(String fileDefinitionName) {
        this.fileDefinitionName =  fileDefinitionName;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
