package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * In order to get updates about the NEON files this listener must be registered.
 *
 */
public interface TelmerexNeonFileEventListenerV2 extends TelmerexNeonFileEventListener {

    /**
     * This method is called if a file changes (new key available, file has been removed or file attributes change).
     *
     * @param neonfile The file that changes
     */
    void backendFileChangedEvent(TelmerexNeonFile neonfile);

    /**
     * This method is called when a request to add a file has been processed.
     *
     * @param status Result of add request
     */
    void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus status);

    /**
     * This method is called when a request to remove a file has been processed.
     *
     * @param status Result of remove request
     */
    void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus status);

    /**
     * This method is called if a reader reads a file.
     *
     * @param neonfile The file which has been read.
     * @param rfInterface The rf interface from which a reader has read the file
     */
    void readerReadFileEvent(TelmerexNeonFile neonfile, RfInterface rfInterface);

    /**
     * This method is called if a reader writes to a file.
     *
     * @param neonfile The file which has been written to.
     * @param rfInterface The rf interface from which a reader has written
     *              the file
     */
    void readerWriteFileEvent(TelmerexNeonFile neonfile, RfInterface rfInterface);

    /**
     * This method is called if a reader reads a sub file.
     *
     * @param subFile The sub file that has been read.
     * @param parent The parent of the subfile.
     * @param rfInterface The rf interface from which a reader has read the sub file.
     */
    void readerReadSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile parent, RfInterface rfInterface);

    /**
     * This method is called if a reader writes to a sub file.
     *
     * @param subFile The sub file which has been written to.
     * @param parent The parent file of the sub file
     * @param rfInterface The rf interface from which a reader has written the sub file
     */
    void readerWriteSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile parent, RfInterface rfInterface);
}
