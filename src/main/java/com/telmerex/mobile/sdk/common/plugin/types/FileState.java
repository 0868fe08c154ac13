package com.telmerex.mobile.sdk.common.plugin.types;

import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one deployed file as the SDK sets it (SDK_SET_FILE_STATE): active, default and
 * project default, plus the update flag set when the file was deployed. Fixed once constructed.
 */
public final class FileState {

    private final FileId fileId;
    private final boolean active;
    private final boolean isDefault;
    private final boolean projectDefault;
    private final boolean update;

    public FileState(FileId fileId, boolean active, boolean isDefault, boolean projectDefault, boolean update) {
        this.fileId = fileId;
        this.active = active;
        this.isDefault = isDefault;
        this.projectDefault = projectDefault;
        this.update = update;
    }

    public FileId getFileId() {
        return fileId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The file a reader finds by its project id: the project default (the third flag, as in
     * 004 RfStateManager.findEntryById and 001 Session.findBindingById).
     */
    public boolean isProjectDefault() {
        return projectDefault;
    }

    public boolean isUpdate() {
        return update;
    }

    /**
     * Written with the keys SDK_SET_FILE_STATE reads.
     */
    public static JSONObject toJson(FileState state) throws JSONException, ConfigParseException {
        JSONObject json = new JSONObject();
        json.put("fileName", FileId.toJson(state.fileId));
        json.put("fileIsActive", state.active);
        json.put("fileIsDefault", state.isDefault);
        json.put("fileIsProjectDefault", state.projectDefault);
        return json;
    }
}
