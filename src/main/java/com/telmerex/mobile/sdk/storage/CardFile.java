package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;

/**
 * A file of the card-file store as the reader commands see it: the stored file with its ids as
 * FileId.
 */
public class CardFile {

    private final StoredFile file;
    private final FileId fileId;
    private final FileId linkedFileId;

    public CardFile(StoredFile file) throws ConfigParseException {
        this.file = file;
        this.fileId = toFileId(file.getFileId());
        this.linkedFileId = toFileId(file.getLinkedFileId());
    }

    private static FileId toFileId(ShtFilename name) throws ConfigParseException {
        // A file without a link has no linked id.
        if (name == null) {
            return null;
        }
        return new FileId(name.getProjectId(), name.getFileId());
    }

    StoredFile getStoredFile() {
        return file;
    }

    public FileId getFileId() {
        return fileId;
    }

    /**
     * The linked file's id, whose binding decides access when the ids do not match.
     */
    public FileId getLinkedFileId() {
        return linkedFileId;
    }

    /**
     * True when the file is its own link (or has none).
     */
    public boolean isAuthorized() {
        return file.isIdMatching();
    }

    public RfInterfaces getRfInterfaces() {
        return new RfInterfaces(file.getRfInterfaces().isBleHardware(), file.getRfInterfaces().isHceHardware());
    }

    /**
     * The file type.
     */
    public byte getFileType() {
        return file.getFileType();
    }

    /**
     * True for a small file, whose size fits 16 bits.
     */
    public boolean isSmallFile() {
        return file.isSmallFile();
    }

    public long getSize() {
        return file.getFileSize();
    }

    /**
     * The size of the stored data, which bounds reads and writes.
     */
    public long getMaxSize() {
        return file.getPhysicalDataSize();
    }

    public byte[] getKeyDeriveInfo() {
        return file.getKeyDeriveInfo();
    }

    public byte[] getKeyK2ROHash() {
        return file.getKeyK2ROHash();
    }

    public byte[] getKeyK2RWHash() {
        return file.getKeyK2RWHash();
    }

    public byte[] getKeyK2WOHash() {
        return file.getKeyK2WOHash();
    }

    public byte[] getKeyK2EHash() {
        return file.getKeyK2EHash();
    }

    public byte[] getReadOnlyKey() {
        return file.getKeyRO();
    }

    public byte[] getReadWriteKey() {
        return file.getKeyRW();
    }

    public byte[] getWriteOnlyKey() {
        return file.getKeyWO();
    }
}
