/*
 * Parses a file reference and its state from one JSON object. The reference is either a file id or
 * a file definition, chosen by which key is present. The state is always read from "fileStateSdk".
 */
package com.telmerex.mobile.sdk.json;

import com.telmerex.mobile.sdk.model.ShtFilename;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRecord {

    private FileIdentifier definition;
    private ShtFilename fileId;
    private ApiFileStatus state;

    public static FileRecord fromJson(JSONObject jSONObject) throws JSONException {
        FileRecord fileRecord = new FileRecord();

        // When both keys exist, "fileId" wins. When neither exists, both references stay null and
        // only the state is set.
        if (jSONObject.has("fileId")) {
            fileRecord.setFileId(ShtFilename.fromJson(jSONObject));
        } else if (jSONObject.has("fileDefinitionName")) {
            fileRecord.setDefinition(FileIdentifier.fromJson(jSONObject));
        }

        // The key is required, and valueOf throws IllegalArgumentException rather than
        // JSONException for a name that is not a constant.
        fileRecord.setState(ApiFileStatus.valueOf(jSONObject.getString("fileStateSdk")));

        return fileRecord;
    }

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

}
