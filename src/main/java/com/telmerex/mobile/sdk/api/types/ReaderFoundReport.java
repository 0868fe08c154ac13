package com.telmerex.mobile.sdk.api.types;

import java.util.UUID;

/**
 * A reader found while scanning as BLE central; pass it to connectToReader.
 */
public interface ReaderFoundReport {

    ReaderOperationMode getReaderOperationMode();

    byte[] getReaderDesignator();

    int getRssi();

    int getTxPower();

    boolean hasTxPower();

    long getTimestamp();

    UUID getReaderUuid();
}
