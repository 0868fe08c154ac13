package com.telmerex.mobile.sdk.plugintypes;

import com.telmerex.mobile.sdk.model3.FileId;

/**
 * The flags the plugin keeps for a file it knows (Session bindings); they are fixed once
 * constructed.
 */
public class FileBinding {

    private FileId fileId;
    private boolean accessAllowed;
    private boolean active;
    private boolean mainfile;
    private boolean present;

    public FileBinding(FileId fileId, boolean accessAllowed, boolean active, boolean mainfile, boolean present) {
        this.fileId = fileId;
        this.accessAllowed = accessAllowed;
        this.active = active;
        this.mainfile = mainfile;
        this.present = present;
    }

    public FileId getFileId() {
        return fileId;
    }

    /**
     * A reader may use the file only while this is set.
     */
    public boolean isAccessAllowed() {
        return accessAllowed;
    }

    /**
     * The file a reader gets when it selects no file.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The file a reader gets when it selects only the project id.
     */
    public boolean isMainfile() {
        return mainfile;
    }
}
