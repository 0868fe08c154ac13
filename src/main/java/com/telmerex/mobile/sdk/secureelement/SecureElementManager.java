package com.telmerex.mobile.sdk.secureelement;

import java.util.ArrayList;

import com.telmerex.mobile.sdk.plugin.PluginFault;
import com.telmerex.mobile.sdk.plugin.PowerLevel;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.ShtFilename;

/**
 * Handles the interaction with the secure element
 */
public interface SecureElementManager {

    /**
     * Like most methods here, reports failures by throwing PluginFault. openChannel and
     * closeChannel can also fail by returning false, so callers must check both.
     */
    void reset() throws PluginFault;

    /**
     * @param securityCategory security category
     */
    void setState(PluginSecurityCategory securityCategory) throws PluginFault;

    /**
     * @param key property key
     */
    String readProperty(String key) throws PluginFault;

    /**
     * @throws PluginFault fault on secure element level
     */
    void initialize() throws PluginFault;

    /**
     * Failures are reported as PluginFault, as for writeData and writeResponse; hasPending
     * declares none, so its implementations must handle their own failures. listEntries returns a
     * raw ArrayList, so the element type is fixed only by the implementation, and callers must
     * cast.
     */
    void release() throws PluginFault;

    /**
     * @return list of entries
     * @throws PluginFault fault on secure element level
     */
    ArrayList listEntries() throws PluginFault;

    /**
     * @param fileName file name
     * @throws PluginFault fault on secure element level
     */
    void configure(ShtFilename fileName, boolean first, boolean second, boolean third) throws PluginFault;

    /**
     * @param fileName file name
     * @return settings of the entry
     * @throws PluginFault fault on secure element level
     */
    PluginSettings getStatus(ShtFilename fileName) throws PluginFault;

    /**
     * @param data data to be transmitted
     */
    void writeData(byte[] data) throws PluginFault;

    /**
     * @param data data to be transmitted
     */
    void writeResponse(byte[] data) throws PluginFault;

    /**
     * @param id     identifier
     * @param mode   addressing mode
     * @param source interface
     * @return true for success
     * @throws PluginFault fault on secure element level
     */
    boolean openChannel(long id, AddressingMode2 mode, PluginInterfaceSource source) throws PluginFault;

    /**
     * @param id     identifier
     * @param mode   addressing mode
     * @param source interface
     * @return true for success
     * @throws PluginFault fault on secure element level
     */
    boolean closeChannel(long id, AddressingMode2 mode, PluginInterfaceSource source) throws PluginFault;

    /**
     * @throws PluginFault fault on secure element level
     */
    boolean isBusy() throws PluginFault;

    /**
     * @param source interface which should be checked
     */
    boolean hasPending(PluginInterfaceSource source);

    /**
     * @throws PluginFault fault on secure element level
     */
    void activate() throws PluginFault;

    /**
     * @param message     message to send
     * @param messageMode message mode
     * @param source      interface
     * @throws PluginFault fault on secure element level
     */
    void sendFrame(byte[] message, MessageMode messageMode, PluginInterfaceSource source) throws PluginFault;

    /**
     * @param message  message to send
     * @param timeSlot time slot
     * @param source   interface
     * @throws PluginFault fault on secure element level
     */
    void sendTimed(byte[] message, long timeSlot, PluginInterfaceSource source) throws PluginFault;

    /**
     * @param report reader report
     * @param value  value
     */
    void setLevel(ReaderReport report, int value) throws PluginFault;

    boolean setRssi(int rssiThreshold) throws PluginFault;

    int getRssi() throws PluginFault;

    boolean setPowerLevel(PowerLevel level) throws PluginFault;

    PowerLevel getPowerLevel() throws PluginFault;
}
