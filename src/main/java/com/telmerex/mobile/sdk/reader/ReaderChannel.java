/*
 * Declares the operations a reader channel exposes: setup and slot selection, byte exchange and
 * writes, identity checks by id and addressing mode, session creation, device listing, and radio
 * tuning through an RSSI threshold and a power level. Only signatures are given, so any order of
 * calls and the meaning of each result rest with the implementing class.
 */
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
import com.telmerex.mobile.sdk.plugin.PowerLevel;

import java.util.ArrayList;

/**
 * Every operation except setStatusListener declares PluginException, so callers must handle
 * a failure on each call; registering the status listener is the only call declared never to throw
 * it.
 */
public interface ReaderChannel {
   void initialize() throws PluginException;

   void selectSlot(ReaderReport report, int slot) throws PluginException;

   RfInterfaces getInfo() throws PluginException;

   /**
    * Unlike exchange, this variant takes a timeout instead of an AuthKey.
    */
   void exchangeWithTimeout(byte[] data, TransportType transportType, long timeout) throws PluginException;

   void exchange(byte[] data, AuthKey authKey, TransportType transportType) throws PluginException;

   void close() throws PluginException;

   void transmit(byte[] data) throws PluginException;

   void writeData(byte[] data) throws PluginException;

   void writeFile(SdkFile file) throws PluginException;

   /**
    * Takes the same id, addressing mode and transport as authenticate, and both report their
    * outcome as a boolean as well as through PluginException.
    */
   boolean verify(long id, AddressingMode2 mode, TransportType transportType) throws PluginException;

   boolean authenticate(long id, AddressingMode2 mode, TransportType transportType) throws PluginException;

   PluginSettings createSession(ShtFilename filename) throws PluginException;

   /**
    * Returns a raw ArrayList, so this signature fixes no element type and callers must cast each
    * element themselves.
    */
   ArrayList listDevices() throws PluginException;

   void reset() throws PluginException;

   void sendCommand(SecurityCategory2 category) throws PluginException;

   String resolveAlias(String alias) throws PluginException;

   void disconnect() throws PluginException;

   void setStatusListener(Callback callback);

   /**
    * Reports whether the threshold was accepted as a boolean, while getRssi returns an int.
    */
   boolean setRssi(int rssiThreshold) throws PluginException;

   int getRssi() throws PluginException;

   boolean setPowerLevel(PowerLevel level) throws PluginException;

   PowerLevel getPowerLevel() throws PluginException;
}
