package com.telmerex.mobile.sdk.record;

import com.telmerex.mobile.sdk.model3.FileId;

/**
 * One record loaded from the record store: its blob and the id of its main file (null if none).
 */
public class RecordData {
    private byte[] record;
    private FileId mainFileId;

    public void setRecord(byte[] record) {
        this.record = record;
    }

    public void setMainFileId(FileId mainFileId) {
        this.mainFileId = mainFileId;
    }
}
