/*
 * Holds the pair of a project id and a file definition name that together pick out one file
 * definition, and turns that pair into three forms: a JSON object with the keys projectId and
 * fileDefinitionName, a hex digest string that is built once and then cached, and a packed encoded
 * string from toEncodedString. There is no setter, so the fields stay as constructed and the
 * cached digest never needs resetting. equals and hashCode use both fields, so equal identifiers
 * hash alike.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.serialization.Serializer;

/**
 * Used to identify a file definition.
 *
 */
public final class FileDefinitionIdentifier {
    /**
     * Holds the sentinel "EMPTY" until getIdentifier first runs, and the hex digest after that.
     */
    private String cachedId = "EMPTY";
    private long projectId;
    private String fileDefinitionName;

    public FileDefinitionIdentifier(long projectId, String fileDefinitionName) {
        super();
        this.projectId = projectId;
        this.fileDefinitionName = fileDefinitionName;
    }

    public static JSONObject toJson(FileDefinitionIdentifier identifier) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", identifier.getProjectId());
        json.put("fileDefinitionName", identifier.getFileDefinitionName());
        return json;
    }

    public static FileDefinitionIdentifier fromJson(JSONObject json) throws JSONException {
        // Throws JSONException if either key is missing from the object.
        return new FileDefinitionIdentifier(json.getLong("projectId"), json.getString("fileDefinitionName"));
    }

    public String getFileDefinitionName() {
        return this.fileDefinitionName;
    }

    public long getProjectId() {
        return this.projectId;
    }

    // Lazily derived from the project id and the file definition name
    public String getIdentifier() {
        // The digest is computed only while the sentinel is present. Its input is the bytes
        // ErrorFactory.longToBytes8 gives for the project id, followed by the bytes
        // ErrorFactory.getUtf8Bytes gives for the name, so the same pair always yields the same
        // string.
        if(this.cachedId.equals("EMPTY")) {
            byte[] projectBytes = ErrorFactory.longToBytes8(this.projectId);
            byte[] nameBytes = ErrorFactory.getUtf8Bytes(this.fileDefinitionName);
            byte[] combined = new byte[projectBytes.length + nameBytes.length];
            System.arraycopy(projectBytes, 0, combined, 0, projectBytes.length);
            System.arraycopy(nameBytes, 0, combined, projectBytes.length, nameBytes.length);
            this.cachedId = ErrorFactory.toHexString(ErrorFactory.sha256(combined));
        }

        return this.cachedId;
    }

    public String toString() {
        return "SDK File Definition Identifier with project Id " + this.projectId + " and File Definition Name " + this.fileDefinitionName;
    }

    public boolean equals(Object other) {
        boolean result = true;
        if(this == other) {
            return result;
        }

        if(other != null) {
            // An object of a different class leaves this branch empty and falls through to the
            // final return false.
            if(FileDefinitionIdentifier.class != other.getClass()) {
            }
            else {
                FileDefinitionIdentifier that = (FileDefinitionIdentifier)other;
                if(this.projectId != that.projectId) {
                    return false;
                }

                // A null name is equal only to another null name.
                if(this.fileDefinitionName != null) {
                    result = this.fileDefinitionName.equals(that.fileDefinitionName);
                }
                else if(that.fileDefinitionName != null) {
                    result = false;
                }

                return result;
            }
        }

        return false;
    }

    public int hashCode() {
        int nameHash = 0;
        // Folds the high 32 bits of the project id into the low bits, adds 13423 and multiplies by
        // 31. For projectId 1 this gives (1 + 13423) * 31 = 416144, and a null name adds 0 to
        // that.
        int projectHash = (((int)(this.projectId ^ (this.projectId >> 32))) + 13423) * 0x1F;
        if(this.fileDefinitionName != null) {
            nameHash = this.fileDefinitionName.hashCode();
        }

        return projectHash + nameHash;
    }

    public String toEncodedString() throws JSONException {
        try {
            // The layout is four project id bytes followed by the serialized name. Any failure,
            // including one thrown by the helpers, is rethrown as a JSONException that keeps only
            // the message.
            byte[] projectBytes = ErrorFactory.longToBytes4(this.getProjectId());
            byte[] nameBytes = Serializer.serializeString(this.getFileDefinitionName());
            // Sized as the name bytes plus four, so the copy at offset 4 fills the array exactly.
            byte[] encoded = new byte[nameBytes.length + 4];
            System.arraycopy(projectBytes, 0, encoded, 0, 4);
            System.arraycopy(nameBytes, 0, encoded, 4, nameBytes.length);
            return ErrorFactory.encode(encoded);
        }
        catch(Exception e) {
            throw new JSONException(e.getMessage());
        }
    }
}
