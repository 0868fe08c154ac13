package com.telmerex.mobile.sdk.api.types;

/**
 * A sub file of a NEON file.
 */
public interface TelmerexNeonSubFile {

    boolean hasFileId();

    byte[] getFileId();

    long getLcProjectId();
}
