package com.telmerex.mobile.sdk.bridge.core.store;

import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model3.FileId;

/**
 * A file parsed from a deploy request, not yet saved: its name and its data.
 */
public class FileEntry {

    private final FileId fileId;
    private final StoredFile file;

    FileEntry(FileId fileId, StoredFile file) {
        this.fileId = fileId;
        this.file = file;
    }

    public FileId getFileId() {
        return fileId;
    }

    /**
     * The number of data bytes the request carries (whole 16-byte pages for a valid file).
     */
    public long getDataLength() {
        return file.getPhysicalDataSize();
    }

    StoredFile getFile() {
        return file;
    }
}
