/*
 * Receives backend changes to a file, the outcome of add and remove requests as a status, and each
 * read or write of a file by a reader over an RF interface.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;

/**
 * File events without the sub file events of TelmerexNeonFileEventListenerV2.
 */
public interface TelmerexNeonFileEventListener extends TelmerexMobileSdkBaseEventListener {

    void backendFileChangedEvent(TelmerexNeonFile neonfile);

    /**
     * The status reports success, or the failed operation and its reason.
     */
    void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus status);

    void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus status);

    /**
     * Read and write events also name the RF interface the reader used.
     */
    void readerReadFileEvent(TelmerexNeonFile neonfile, RfInterface rfInterface);

    void readerWriteFileEvent(TelmerexNeonFile neonfile, RfInterface rfInterface);
}
