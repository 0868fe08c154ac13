package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model2.SdkFile;

import java.util.ArrayList;

/**
 * Every operation except setStatusListener declares ReaderChannelException, so callers must handle
 * a failure on each call; registering the status listener is the only call declared never to throw
 * it.
 */
public interface ReaderChannel {
   void initialize() throws ReaderChannelException;

   void selectSlot(ReaderReport report, int slot) throws ReaderChannelException;

   RfInterfaces getInfo() throws ReaderChannelException;

   /**
    * Unlike exchange, this variant takes a timeout instead of an AuthKey.
    */
   void exchangeWithTimeout(byte[] data, TransportType transportType, long timeout) throws ReaderChannelException;

   void exchange(byte[] data, AuthKey authKey, TransportType transportType) throws ReaderChannelException;

   void close() throws ReaderChannelException;

   void transmit(byte[] data) throws ReaderChannelException;

   void writeData(byte[] data) throws ReaderChannelException;

   void writeFile(SdkFile file) throws ReaderChannelException;

   boolean verify(long id, AddressingMode2 mode, TransportType transportType) throws ReaderChannelException;

   boolean authenticate(long id, AddressingMode2 mode, TransportType transportType) throws ReaderChannelException;

   PluginSettings createSession(ShtFilename filename) throws ReaderChannelException;

   ArrayList listDevices() throws ReaderChannelException;

   void reset() throws ReaderChannelException;

   void sendCommand(SecurityCategory2 category) throws ReaderChannelException;

   String resolveAlias(String alias) throws ReaderChannelException;

   void disconnect() throws ReaderChannelException;

   void setStatusListener(Callback callback);
}
