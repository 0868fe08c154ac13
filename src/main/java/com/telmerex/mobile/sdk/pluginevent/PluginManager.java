package com.telmerex.mobile.sdk.pluginevent;

import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.plugin.PluginFault;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.FileBinding;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;

import java.util.ArrayList;
import java.util.Map;

/**
 * Every operation, including plain getters such as getSetting, getFiles and isInterfaceActive,
 * declares PluginFault, so callers must handle failure on each call. Interfaces are addressed
 * by a project id read together with an AddressingMode and a PluginInterfaceSource, the same
 * triple PluginEventListener reports in its interface callbacks. The id alone does not say whether
 * it is a project id or a mobile app id. In updateFileState, activate set to false asks the mobile
 * side to deactivate the file. The boolean results of activateInterface, deactivateInterface and
 * checkInterface report the outcome separately from the exception path.
 */
public interface PluginManager {

    /**
     * Initialize the Plugin.
     *
     * @throws PluginFault Throws if initialization fails for any reason
     */
    void initialize() throws PluginFault;

    /**
     * Gets the setting value for the given key
     *
     * @return the setting value
     */
    String getSetting(String settingsKey) throws PluginFault;

    /**
     * Shuts down the plugin and destroys whatever the plugin created.
     *
     * @throws PluginFault Throws if shutdown fails for any reason
     */
    void shutdown() throws PluginFault;

    /**
     * Returns a list of FileIds which are needed by this plugin
     *
     * @return ArrayList of FileIds
     */
    ArrayList<FileId> getFiles() throws PluginFault;

    /**
     * Notification about changed state of a file
     *
     * @param file     id of the state changed file
     * @param activate if false mobile should deactivate the file
     */
    void updateFileState(FileId file, boolean activate, boolean plugin, boolean log) throws PluginFault;

    /**
     * When a plugin wants to get information about a file known to this plugin
     *
     * @param file file id
     * @return file informations
     */
    FileBinding getFileInfo(FileId file) throws PluginFault;

    /**
     * Activates the interface for this project
     *
     * @param projectId   The project id that is connected with the file
     * @param settings    The addressing mode describing how the file is identified
     * @param inferface   The interface to activate
     * @return the result of the activation
     */
    boolean activateInterface(long projectId, AddressingMode settings, PluginInterfaceSource inferface) throws PluginFault;

    /**
     * Deactivates the interface for this project
     *
     * @param projectId     The project id that is connected with the file
     * @param appIdSettings The addressing mode describing how the file is identified
     * @param inferface     The interface to deactivate
     * @return the result of the deactivation
     */
    boolean deactivateInterface(long projectId, AddressingMode appIdSettings, PluginInterfaceSource inferface) throws PluginFault;

    /**
     * Checks an interface for this project.
     *
     * @param regId               The project id that is connected with the file
     * @param settings            The addressing mode describing how the file is identified
     * @param requestedInterfaces The interface to check
     * @return the result of the check
     */
    boolean checkInterface(long regId, AddressingMode settings, PluginInterfaceSource requestedInterfaces) throws PluginFault;

    /**
     * Is interface active
     *
     * @return true if the interface is active
     */
    boolean isInterfaceActive(PluginInterfaceSource requestedInterfaces) throws PluginFault;

    /**
     * Sets the key/value based config.
     *
     * @param config A map with key/value pairs.
     */
    void setConfig(Map<String, String> config) throws PluginFault;


    /**
     * Gets the key/value representation of a map of a configuration
     *
     * @return the defined map
     */
    Map<String, String> getSettingMap(String key) throws PluginFault;



    /**
     * Deletes private data
     */
    void release() throws PluginFault;


    /**
     *
     * @param message Message to be send to the Backend
     * @param messageKind Message kind (one-time or none-one-time)
     * @param pluginInterfaceSource  Interface the message shall be received on as defined in the project
     */
    void sendMessage(final byte[] message, final MessageMode messageKind, final PluginInterfaceSource pluginInterfaceSource) throws PluginFault;


    /**
     * Sends a message to the reader.
     *
     * @param message message which should be sent to the reader
     * @param projectId projectId which should be addressed within the message
     * @param pluginInterfaceSource interface were the message should sent to
     */
    void sendMessageToFile(final byte[] message, long projectId, PluginInterfaceSource pluginInterfaceSource) throws PluginFault;

}
