package com.telmerex.mobile.sdk.storage2;

/**
 * Database settings of the record store.
 */
public final class DatabaseConfig {
    /**
     * Which shared helper RecordDatabase.open uses; only READ_ONLY_FILES opens read-only.
     */
    public enum AccessMode {
        READ_ONLY_FILES,
        LC_WRITE_FILES,
        READER_WRITE_FILES,
        CONFIGURATION_READ_WRITE
    }
}
