package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * This event listener is used for events from the reader.
 *
 * @hide
 * @deprecated
 */
@Deprecated
public interface TelmerexReaderEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
      * This method is called when a message from a reader arrives.
      * 
      * @param msg Message
      * @param readerregistrationmode Mode PUBLIC or PRIVATE
      * @param rfInterface rf interface
      */
    void readerLcMessageEvent(byte[] msg, LcMessageMode readerregistrationmode, RfInterface rfInterface);

    /**
      * This method is called every time a reader is polling.
      * 
      * @param readerregistrationmode Mode PUBLIC or PRIVATE
      * @param rfInterface rf interface
      */
    void readerLcMessagePollingEvent(LcMessageMode readerregistrationmode, RfInterface rfInterface);

    /**
      * This method is called when a reader connects to the mobile.
      *
      * @param lcProjectId LC project id
      * @param lcProjectMode LC project mode
      * @param lcProjectRegistrationItemCount LC project registration item count
      * @param rfInterface rf interface
      */
    void readerConnectEvent(long lcProjectId, TelmerexMobileSdkFileAddressingMode lcProjectMode, int lcProjectRegistrationItemCount, RfInterface rfInterface);

}
