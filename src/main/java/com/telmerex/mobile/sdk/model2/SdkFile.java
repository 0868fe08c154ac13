/*
 * Holds one file record identified either by a file id or by a file-definition id, together with
 * its lifecycle status, a metadata parameter list and protection flags. Static converters build it
 * from a received DataPackage, turn it into an API FileMetadata, and write or read it as a JSON
 * object for phone storage. update merges another instance's status, identifiers and metadata into
 * this one and records whether anything changed. Protection setters raise a dirty flag that
 * consumeDirty reports and clears in one step. Equality and hashing depend only on the two
 * identifiers.
 */
package com.telmerex.mobile.sdk.model2;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.json.ApiFileStatus;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.json.FileMetadata;
import com.telmerex.mobile.sdk.json.FileRecord;
import com.telmerex.mobile.sdk.json.ParamEntry;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkFile {

    /**
     * Storage-format fields are copied to and from JSON unchanged; fromDataPackage resets them to
     * these defaults (storage version 3, the others 0).
     */
    private int storageVersion = 3;

    private int fileVersion = 0;

    private int fileType = 0;

    /**
     * The logical status of the file
     */
    private FileState fileStatus = FileState.unknown;

    /**
     * The File Id associated with the file.
     */
    private FileName fileId = null;

    /**
     * Encoded text of fileId, filled whenever fileId is set from a data package or from JSON; the
     * constructor sets it to the empty string.
     */
    private String fileIdLabel;

    /**
     * The File Definition Id associated with the file.
     */
    private FileDefinitionIdentifier fileDefinitionId = null;

    private String fileDefinitionLabel;

    /**
     * The metadata version associated with the file.
     */
    private long metadataVersion = 0;

    /**
     * The collection of metadata associated with
     * the file.
     */
    private final List<ParameterReference> metadata = new ArrayList<>();

    /**
     * True only when metadata was supplied: a data package with isMeta set, or a JSON meta array
     * with at least one entry. toJson writes the metadata block only when this is set and the list
     * is non-empty.
     */
    private boolean hasMetadata = false;

    /**
     * Provides an indication as to whether or not the file
     * references Secure Element data.
     */
    private boolean missingSeData = false;

    /**
     * Whether or not the file format is valid.
     */
    private boolean fileValid = false;

    /**
     * Whether or not the file has changed.
     */
    private boolean changed = false;

    /**
     * Reserved values stored under the RFU0 to RFU3 JSON keys; nothing else in this class reads
     * them.
     */
    private int rfu0 = 0;
    private int rfu1 = 0;
    private int rfu2 = 0;
    private int rfu3 = 0;

    /**
     * Protection flags change only through their setters or clearProtection, which mark the file
     * dirty on a real change. toJson does not write them, so a file read by fromJson starts with
     * all three cleared.
     */
    private boolean readProtected = false;
    private boolean writeProtected = false;
    private boolean deleteProtected = false;
    /**
     * Set when a protection flag changes, cleared by {@link #consumeDirty()}.
     */
    private boolean dirty = false;

    /**
     * Storage identifier and label of the file in the phone storage
     */
    private long storageId = 0;
    /**
     * Text returned by getStorageIdText while storageId is 0; set by fromJson or updateLabel.
     */
    private String label = "";

    /**
     * Repeats the field defaults; the storage-format fields keep their initializer values.
     */
    public SdkFile() {
        fileStatus = FileState.unknown;
        fileId = null;
        fileDefinitionId = null;
        metadataVersion = 0;
        metadata.clear();
        hasMetadata = false;
        missingSeData = false;
        fileValid = false;
        changed = false;
        readProtected = false;
        writeProtected = false;
        deleteProtected = false;
        dirty = false;
        storageId = 0;
        label = "";
        fileIdLabel = "";
        fileDefinitionLabel = "";
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Builds the API metadata object from one identifier, the mapped state and the metadata
     * version; the parameter list itself is not copied.
     */
    public static FileMetadata toFileMetadata(SdkFile file) throws SdkFileException {

        FileMetadata fileMetadata;

        try {
            fileMetadata = new FileMetadata();

            // When both identifiers are present, only the file id is written; the definition id is
            // used only when the file id is null.
            if (file.getFileId() != null) {
                ShtFilename fileId = new ShtFilename(file.getFileId().getProjectId(), file.getFileId().getFileId());
                fileMetadata.setFileId(fileId);
            } else if (file.getFileDefinitionId() != null) {
                FileIdentifier fileDefinition = new FileIdentifier(file.getFileDefinitionId().getProjectId(),
                        file.getFileDefinitionId().getFileDefinitionName());
                fileMetadata.setDefinition(fileDefinition);
            } else {
                SdkStatus2 sdkStatus = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File Identifier and File Definition Identifier not set");
                throw new SdkFileException(sdkStatus);
            }
            ApiFileStatus state;

            // Each logical state maps to its API counterpart; unknown has no counterpart and is
            // rejected.
            switch (file.getStatus()) {
                case removed:
                    state = ApiFileStatus.removed;
                    break;
                case available:
                    state = ApiFileStatus.available;
                    break;
                case deployed:
                    state = ApiFileStatus.deployed;
                    break;
                case deploy_in_progress:
                    state = ApiFileStatus.deployInProgress;
                    break;
                case remove_in_progress:
                    state = ApiFileStatus.removeInProgress;
                    break;
                case rejected:
                    state = ApiFileStatus.rejected;
                    break;
                case request_add:
                    state = ApiFileStatus.requestAdd;
                    break;
                case request_remove:
                    state = ApiFileStatus.requestRemove;
                    break;
                default:
                    SdkStatus2 sdkStatus = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File state is unknown");
                    throw new SdkFileException(sdkStatus);
            }
            fileMetadata.setState(state);
            fileMetadata.setMetadataVersion(file.getMetadataVersion());
            return fileMetadata;
        } catch (Exception e) {
            // This catch also receives the FILE_INVALID exceptions thrown above, so callers see
            // every failure as a GENERAL_ERROR built with the caught exception.
            SdkStatus2 sdkStatus = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkFileException(sdkStatus);
        }
    }

    /**
     * Never returns null. Any failure throws SdkFileException. Unlike toFileMetadata, an
     * unrecognized state becomes unknown rather than failing.
     */
    public static SdkFile fromDataPackage(DataPackage dataPackage) throws SdkFileException {

        SdkFile file = null;

        try {
            file = new SdkFile();

            // A package carries no storage-format fields, so they are set to the defaults used for
            // new files.
            file.storageVersion = 3;
            file.fileVersion = 0;
            file.fileType = 0;
            file.rfu0 = 0;
            file.rfu1 = 0;
            file.rfu2 = 0;
            file.rfu3 = 0;

            FileRecord fileRecord = dataPackage.getFile();

            ApiFileStatus state = dataPackage.getFile().getState();

            // Mirrors the mapping in toFileMetadata in the other direction, so each of the eight
            // recognized states maps back to itself after a round trip.
            switch (state) {
                case deployed:
                    file.fileStatus = FileState.deployed;
                    break;

                case available:
                    file.fileStatus = FileState.available;
                    break;

                case deployInProgress:
                    file.fileStatus = FileState.deploy_in_progress;
                    break;

                case removeInProgress:
                    file.fileStatus = FileState.remove_in_progress;
                    break;

                case removed:
                    file.fileStatus = FileState.removed;
                    break;

                case rejected:
                    file.fileStatus = FileState.rejected;
                    break;

                case requestAdd:
                    file.fileStatus = FileState.request_add;
                    break;

                case requestRemove:
                    file.fileStatus = FileState.request_remove;
                    break;

                default:
                    file.fileStatus = FileState.unknown;
                    break;
            }

            // The file id wins when both are set; its encoded label is stored alongside it, and
            // the definition fields stay empty.
            if (fileRecord.getFileId() != null) {

                FileName fileId = new FileName(fileRecord.getFileId().getProjectId(), fileRecord.getFileId().getFileId() );
                file.fileId = fileId;
                file.fileIdLabel = file.fileId.toEncodedString();

            } else if (fileRecord.getDefinition() != null) {
                FileDefinitionIdentifier  fileDefinitionId = new FileDefinitionIdentifier(
                        fileRecord.getDefinition().getProjectId(),
                        fileRecord.getDefinition().getFileDefinitionName());

                file.fileDefinitionId = fileDefinitionId;
                file.fileDefinitionLabel = file.fileDefinitionId.toEncodedString();

            } else {
                SdkStatus2 sdkStatus = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File Identifier and File Definition Identifier not set");
                throw new SdkFileException(sdkStatus);
            }

            List<ParamEntry> meta = dataPackage.getMeta();

            // A null parameter list leaves hasMetadata false and the list empty; a list with
            // isMeta false ends in the same state explicitly.
            if (meta != null) {
                if (dataPackage.isMeta()) {
                    file.hasMetadata = true;
                    for (ParamEntry param : dataPackage.getMeta()) {
                        ParameterReference refParam = (ParameterReference.fromParameter(param));
                        // Only parameters with exactly one of their variants set are kept; the
                        // kept entry is a fresh conversion of the same parameter rather than
                        // refParam itself.
                        if (refParam.isExactlyOneSet()) {
                            file.metadata.add(ParameterReference.fromParameter(param));
                        }
                    }
                } else {
                    file.hasMetadata = false;
                    file.metadata.clear();
                }
            }
            // A freshly received file is treated as valid, with no missing Secure Element data and
            // metadata version 0.
            file.missingSeData = false;
            file.fileValid = true;
            file.metadataVersion = 0;

        } catch (Exception e) {
            // Any failure, including a null file record or state and the missing-identifier case
            // above, becomes one FILE_INVALID error.
            SdkStatus2 sdkStatus = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File not valid", e);
            throw sneakyThrow(new SdkFileException(sdkStatus));
        }
        return file;
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site and the cast is erased at runtime, so the exception is
        // thrown as is; the RuntimeException return type exists only so callers can write throw
        // before the call.
        throw (T) thrown;
    }

    /**
     * Writes the format fields, the status, whichever identifiers are set, the metadata version
     * and the validity flags; storage id, label, protection flags and changed are not written.
     */
    public static JSONObject toJson(SdkFile file) throws JSONException {

        JSONObject sdkConfig = new JSONObject();

        sdkConfig.put("storageVersion", file.storageVersion);
        sdkConfig.put("fileType", file.fileType);
        sdkConfig.put("fileVersion", file.fileVersion);
        sdkConfig.put("RFU0", file.rfu0);
        sdkConfig.put("RFU1", file.rfu1);
        sdkConfig.put("RFU2", file.rfu2);
        sdkConfig.put("RFU3", file.rfu3);

        // The enum is written by its name, which fromJson reads back through FileState.valueOf.
        sdkConfig.put("fileStatus", file.fileStatus);

        if (file.fileId != null) {
            sdkConfig.put("fileId", FileName.toJson(file.fileId));
        }
        if (file.fileDefinitionId != null) {
            sdkConfig.put("fileDefinitionId", FileDefinitionIdentifier.toJson(file.fileDefinitionId));

        }

        sdkConfig.put("metadataVersion", file.metadataVersion);

        // The nested object is added to sdkConfig before meta is put into it; because sdkConfig
        // holds it by reference, the output still ends up as a metadata object holding a meta
        // array, the shape fromJson reads.
        if (!file.metadata.isEmpty()) {

            JSONObject metadata = new JSONObject();
            JSONArray meta = null;

            if (file.hasMetadata) {
                meta = new JSONArray();

                for (ParameterReference param : file.metadata) {
                    meta.put(ParameterReference.toJson(param));
                }
                sdkConfig.put("metadata", metadata);
            }
            metadata.put("meta", meta);
        }

        sdkConfig.put("missingSeData", file.missingSeData);
        sdkConfig.put("fileValid", file.fileValid);
        return sdkConfig;
    }

    /**
     * Rebuilds a file from the JSON written by toJson plus the storage id and label kept outside
     * it. Missing or mistyped required keys throw JSONException, while an unrecognized fileStatus
     * name makes FileState.valueOf throw IllegalArgumentException.
     */
    public static SdkFile fromJson(long storageId, String label, JSONObject sdkConfig) throws JSONException {

        SdkFile file = new SdkFile();
        file.storageId = storageId;
        file.label = label;

        file.storageVersion = sdkConfig.getInt("storageVersion");
        file.fileStatus = FileState.valueOf(sdkConfig.getString("fileStatus"));

        file.fileType = sdkConfig.getInt("fileType");
        file.fileVersion = sdkConfig.getInt("fileVersion");
        file.rfu0 = sdkConfig.getInt("RFU0");
        file.rfu1 = sdkConfig.getInt("RFU1");
        file.rfu2 = sdkConfig.getInt("RFU2");
        file.rfu3 = sdkConfig.getInt("RFU3");

        //Init File Id in the case it is present in phone storage
        if (sdkConfig.has("fileId")) {
            file.fileId = FileName.fromJson(sdkConfig.getJSONObject("fileId"));
            file.fileIdLabel =  file.fileId.toEncodedString();
        } else if (sdkConfig.has("fileDefinitionId")) {
            //Init File Definition Id in the case it is present in phone storage
            file.fileDefinitionId = FileDefinitionIdentifier.fromJson(sdkConfig.getJSONObject("fileDefinitionId"));
            file.fileDefinitionLabel = file.fileDefinitionId.toEncodedString();
        } else {
            // A stored file must carry one of the two identifiers, as fromDataPackage also
            // requires.
            throw new JSONException("No FileIdentifier or FileDefinitionIdentifier found");
        }

        file.metadataVersion = sdkConfig.getLong("metadataVersion");

        if (sdkConfig.has("metadata")) {
            JSONObject mt = sdkConfig.getJSONObject("metadata");
            JSONArray md = mt.getJSONArray("meta");
            // hasMetadata becomes true only when the array has at least one entry; an empty array
            // leaves it false.
            for (int i = 0; i < md.length(); i++) {
                file.hasMetadata = true;
                file.metadata.add(ParameterReference.fromJson(md.getJSONObject(i)));
            }
        }
        file.missingSeData = sdkConfig.getBoolean("missingSeData");
        file.fileValid = sdkConfig.getBoolean("fileValid");

        return file;
    }

    /**
     * Returns the first stored parameter of the same kind with the same key: system parameters
     * match on their system parameter, custom ones on their name. A null result means no match,
     * which update treats as a plain add.
     */
    private ParameterReference findMatchingParameter(ParameterReference refParam) {
        for (ParameterReference p : this.metadata) {
            if (p.isSystemParam()) {
                if (refParam.isSystemParam()) {
                    if (p.getSystemParam().equals(refParam.getSystemParam())) {
                        return p;
                    }
                }
            }
            if (p.isCustomParam()) {
                if (refParam.isCustomParam()) {
                    if (p.getCustomParamName().equals(refParam.getCustomParamName())) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the label with the identifier text of the file id if one is set, otherwise with
     * that of the definition id.
     */
    public void updateLabel() {
        if (fileId != null) {
            this.label = fileId.getIdentifier();
        } else {
            this.label = fileDefinitionId.getIdentifier();
        }
    }

    public FileState getStatus() {
        return fileStatus;
    }

    public FileName getFileId() {
        return fileId;
    }

    public String getFileIdLabel() {
        return fileIdLabel;
    }

    public boolean hasFileId() {
        if (this.fileId == null) {
            return false ;
        }
        return true ;
    }

    public FileDefinitionIdentifier getFileDefinitionId() {
        return fileDefinitionId;
    }

    public String getFileDefinitionLabel() {
        return fileDefinitionLabel;
    }

    public long getMetadataVersion() {
        return metadataVersion;
    }

    public List<ParameterReference> getMetadata() {
        return metadata;
    }

    public boolean isMetadataPresent() {
        return hasMetadata;
    }

    public boolean isMissingSeData() {
        return missingSeData;
    }

    public void setMissingSeData(boolean value) {
        this.missingSeData = value;
    }

    public boolean isFileValid() {
        return fileValid;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean value) {
        this.changed = value;
    }

    /**
     * Returns the project id of whichever identifier is set, preferring the file id.
     */
    public long getFileNumber() {
        if (fileId != null) {
            return fileId.getProjectId();
        } else {
            return fileDefinitionId.getProjectId();
        }
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(long id) {
        this.storageId = id;
    }

    /**
     * @return Storage ID as string if already stored, the label otherwise
     */
    public String getStorageIdText() {
        // A storage id of 0 means the file has not been stored yet.
        if (this.storageId == 0) {
            return this.label;
        } else {
            return Long.toString(storageId);
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only a real change marks the file dirty; setting the current value again leaves dirty
     * untouched.
     */
    public void setReadProtected(boolean value) {
        if (value != readProtected) {
            readProtected = value;
            markDirty();
        }
    }

    public boolean isReadProtected() {
        return readProtected;
    }

    public void setDeleteProtected(boolean value) {
        if (value != deleteProtected) {
            deleteProtected = value;
            markDirty();
        }
    }

    public boolean isDeleteProtected() {
        return deleteProtected;
    }

    public void setWriteProtected(boolean value) {
        if (value != writeProtected) {
            writeProtected = value;
            markDirty();
        }
    }

    public boolean isWriteProtected() {
        return writeProtected;
    }

    /**
     * Reports and clears in one step: after setReadProtected(true) on an unprotected file, the
     * first call returns true and the next returns false until another flag changes.
     */
    public boolean consumeDirty() {
        if (dirty) {
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * Clears delete and write protection only, leaving read protection as it is; dirty is marked
     * only if one of those flags was actually set.
     */
    public void clearProtection() {
        if (isDeleteProtected()) {
            deleteProtected = false;
            markDirty();
        }
        if (isWriteProtected()) {
            writeProtected = false;
            markDirty();
        }
    }

    @Override
    public String toString() {
        String fileIdValue;
        if (fileId != null) {
            fileIdValue = fileId.toString();
        } else if (fileDefinitionId != null) {
            fileIdValue = fileDefinitionId.toString();
        } else {
            fileIdValue = "Unknown";
        }
        return "SDK File with id  " + fileIdValue + " and state " + this.fileStatus;
    }

    /**
     * Two files are equal when their exact classes match and both identifiers match, with a null
     * identifier matching only null; status, metadata and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && SdkFile.class == obj.getClass()) {
            SdkFile other = (SdkFile) obj;
            if (this.fileId != null) {
                if (!this.fileId.equals(other.fileId)) {
                    return false;
                }
            } else if (other.fileId != null) {
                return false;
            }

            if (this.fileDefinitionId != null) {
                return this.fileDefinitionId.equals(other.fileDefinitionId);
            } else {
                return other.fileDefinitionId == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines both identifiers as equals does: (12989 + fileId hash) * 31 + definition hash,
        // each null counting as 0. With both null the result is 12989 * 31 = 402659.
        int hashcode = 12989;
        int result = hashcode + (this.fileId != null ? this.fileId.hashCode() : 0);
        result *= 31;
        result += this.fileDefinitionId != null? this.fileDefinitionId.hashCode(): 0;
        return result;
    }

    /**
     * Merges another file into this one, setting changed only when this merge altered something.
     */
    public void update(SdkFile file) {

        // Reset first so that changed reflects only this call.
        this.changed = false;

        if (this.fileStatus != file.getStatus()) {
            this.fileStatus = file.getStatus();
            this.changed = true;
        }

        // A null identifier in the incoming file never clears the stored one; a non-null one that
        // differs replaces it.
        if ((file.getFileId() != null) && (!file.getFileId().equals(this.fileId))) {
            this.fileId = file.getFileId();
            this.changed = true;
        }

        if ((file.getFileDefinitionId() != null) && (!file.getFileDefinitionId().equals(this.fileDefinitionId))) {
            this.fileDefinitionId = file.getFileDefinitionId();
            this.changed = true;
        }

        if (file.getMetadata() != null ) {
            if (file.isMetadataPresent()) {
                for (ParameterReference refParam : (List<ParameterReference>) file.getMetadata()) {
                    // Parameters with an unknown value type are ignored entirely.
                    if (refParam.getValue().getValueType() == MetaValueType.unknownValue) {
                        continue;
                    }
                    ParameterReference storedRefParam = findMatchingParameter(refParam);
                    // A non-empty value replaces the stored parameter with the same key, or is
                    // appended when none exists; the replacement moves to the end of the list. An
                    // empty value deletes the stored parameter and counts as a change only if one
                    // was found. For example, stored [a=1, b=2] merged with b empty and c=3 gives
                    // [a=1, c=3].
                    if (!(refParam.getValue().getValueType() == MetaValueType.emptyValue)) {

                        if (storedRefParam != null) {
                            this.metadata.remove(storedRefParam);
                        }
                        this.metadata.add(refParam);
                        this.hasMetadata = true;
                        this.changed = true;
                    } else {
                        if (storedRefParam != null) {
                            this.metadata.remove(storedRefParam);
                            this.changed = true;
                        }
                    }
                }
            }
        }
    }
}
