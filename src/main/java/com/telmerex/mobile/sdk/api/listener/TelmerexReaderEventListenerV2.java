package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * This event listener is used for events from the reader.
 */
public interface TelmerexReaderEventListenerV2 extends TelmerexReaderEventListener {

    /**
     * This method is called when a message from a reader arrives.
     *
     * @param msg Message
     * @param readerregistrationmode Mode PUBLIC or PRIVATE
     * @param rfInterface The interface from which the message was received
     */
    void readerLcMessageEvent(byte[] msg, LcMessageMode readerregistrationmode, RfInterface rfInterface );

    /**
     * This method is called every time a reader is polling.
     *
     * @param readerregistrationmode Mode PUBLIC or PRIVATE
     * @param rfInterface The interface from which the polling was received
     */
    void readerLcMessagePollingEvent(LcMessageMode readerregistrationmode, RfInterface rfInterface);

    /**
     * This method is called when a reader connects to the mobile.
     *
     * @param fileId File id which is associated with
     * @param addressingMode File addressing mode
     * @param numberOfAssociatedFiles Number of associated files
     * @param rfInterface The interface from which the message was received
     */
    void readerConnectEvent(long fileId, TelmerexMobileSdkFileAddressingMode addressingMode, int numberOfAssociatedFiles, RfInterface rfInterface);

    /**
     * This method is called after the SDK added a message to the LC message queue.
     *
     * @param queueSize Current message queue size
     * @param rfInterface The interface the message belongs to
     */
    void readerAddedLcMessageEvent(int queueSize, RfInterface rfInterface);

}
