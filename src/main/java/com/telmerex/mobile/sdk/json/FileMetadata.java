/*
 * Holds a file's definition, file name, state and metadata version, and builds a JSON object from
 * them, with the nested name and definition written by ShtFilename.toJson and
 * FileIdentifier.toJson.
 */
package com.telmerex.mobile.sdk.json;

import com.telmerex.mobile.sdk.model.ShtFilename;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMetadata {

    /**
     * These three fields are package-private, so classes in this package can set them without the
     * setters; only metadataVersion has no getter.
     */
    FileIdentifier definition = null;
    ShtFilename fileId = null;
    /**
     * Starts at 0, so toJson writes 0 for fileMetadataVersion unless setMetadataVersion was
     * called.
     */
    long metadataVersion = 0;
    private ApiFileStatus state = null;

    public ShtFilename getFileId() {
        return fileId;
    }

    public void setFileId(ShtFilename fileId) {
        this.fileId = fileId;
    }

    public FileIdentifier getDefinition() {
        return definition;
    }

    public void setDefinition(FileIdentifier definition) {
        this.definition = definition;
    }

    public ApiFileStatus getState() {
        return state;
    }

    public void setState(ApiFileStatus state) {
        this.state = state;
    }

    public void setMetadataVersion(long metadataVersion) {
        this.metadataVersion = metadataVersion;
    }

    /**
     * Serialises the argument, not this instance. fileName and fileDefinitionIdentifier are nested
     * objects and are left out when null. State must be set, or getState().getValue() throws
     * NullPointerException.
     */
    public JSONObject toJson(FileMetadata fileMetadata) throws JSONException {
        JSONObject jSONObject = new JSONObject();

        if (fileMetadata.getFileId() != null) {
            jSONObject.put("fileName", ShtFilename.toJson(fileMetadata.getFileId()));
        }

        if (fileMetadata.getDefinition() != null) {
            jSONObject.put("fileDefinitionIdentifier", FileIdentifier.toJson(fileMetadata.getDefinition()));
        }

        jSONObject.put("fileStateSdk", fileMetadata.getState().getValue());
        // Read through the field because there is no getter; this works because the argument is
        // the same class.
        jSONObject.put("fileMetadataVersion", fileMetadata.metadataVersion);

        return jSONObject;
    }

}
