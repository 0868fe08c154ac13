/*
 * Declares the set of operations the core calls on its host, as one interface with no state or
 * code of its own. The methods fall into groups: context and startup, BLE tuning, file storage and
 * file state, device and push data, RF interface switching, registration and backend sync, LC
 * message storage, listener registration, and void notify, finish and on methods. Those last
 * methods take an SdkStatus2, reader data or both as arguments. Reader connect and disconnect
 * calls take a UUID with a TransportType, and raw payloads pass as byte arrays.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.DeviceStatus;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.FileState;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.MessageOrigin;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.SubFile;
import com.telmerex.mobile.sdk.plugin.PowerLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Contract between the core and its host. Only methods that declare CoreException can report
 * failure through a checked exception. The others must handle errors themselves or throw unchecked
 * ones.
 */
public interface Callback {
    /**
     * The only parameter is an Android Context, and no exception is declared, so the method cannot
     * report a failure to its caller through a checked exception.
     */
    void setContext(Context context);

    void initialize() throws CoreException;

    /**
     * The id is a long, and the three backend values pass as plain strings.
     */
    void start(long id, String backendUser, String backendPassword, String backendUrl) throws CoreException;

    /**
     * The threshold getter and setter both use int and both declare CoreException, so a read can
     * fail just as a write can.
     */
    int getBleRssiThreshold() throws CoreException;

    void setBleRssiThreshold(int threshold) throws CoreException;

    PowerLevel getBlePowerLevel() throws CoreException;

    void setBlePowerLevel(PowerLevel level) throws CoreException;

    /**
     * Takes the same ReaderReport type that notifyReaderFound delivers, plus an int whose meaning
     * the signature does not state.
     */
    void connectReader(ReaderReport report, int value) throws CoreException;

    boolean isStarted();

    /**
     * acquireLock declares CoreException but releaseLock does not, so a release can sit in a
     * finally block without its own try/catch.
     */
    void acquireLock() throws CoreException;

    void releaseLock();

    /**
     * Three lookups return an SdkFile, each keyed by a different type: FileName,
     * FileDefinitionIdentifier or ShtFilename.
     */
    SdkFile getFile(FileName name) throws CoreException;

    SdkFile getFileByDefinition(FileDefinitionIdentifier identifier) throws CoreException;

    SdkFile getFileByFilename(ShtFilename name) throws CoreException;

    /**
     * This returns a raw ArrayList, so element types are not checked at compile time and callers
     * must cast. The raw List results below work the same way.
     */
    ArrayList getStoredFiles() throws CoreException;

    List getFiles() throws CoreException;

    List getAllFiles() throws CoreException;

    List getFilesByState(FileState state) throws CoreException;

    void storeFile(SdkFile file) throws CoreException;

    void removeFile(SdkFile file) throws CoreException;

    void resetFileStates(SdkFile file) throws CoreException;

    void activateFile(SdkFile file) throws CoreException;

    /**
     * The boolean flag is positional and unnamed in this contract.
     */
    void deactivateFile(SdkFile file, boolean value) throws CoreException;

    void setFileState(SdkFile file) throws CoreException;

    /**
     * isFileDefaultMode takes the same SdkFile and DefaultMode pair as this setter, without the
     * boolean.
     */
    void setFileDefaultMode(SdkFile file, DefaultMode mode, boolean value) throws CoreException;

    boolean isFileDefaultMode(SdkFile file, DefaultMode mode) throws CoreException;

    /**
     * Unlike getStoredCategory, this getter declares no CoreException, so it cannot report a
     * load failure as a checked exception.
     */
    SecurityCategory2 getCategory();

    SecurityCategory2 getStoredCategory() throws CoreException;

    /**
     * getSdkVersion declares no exception, while getStoredSdkVersion declares CoreException.
     */
    String getSdkVersion();

    String getStoredSdkVersion() throws CoreException;

    /**
     * The device info as stored; loadDeviceInfo gives the live values of this device.
     */
    DeviceInfo getDeviceInfo() throws CoreException;

    DeviceInfo loadDeviceInfo() throws CoreException;

    String getStoredDeviceName() throws CoreException;

    String getStoredDeviceModel() throws CoreException;

    String getStoredOsVersion() throws CoreException;

    /**
     * The token and PushType2 given here match the types that getPushToken and getStoredPushType
     * return.
     */
    void setDeviceInfo(String token, PushType2 type) throws CoreException;

    String getPushToken() throws CoreException;

    PushType2 getStoredPushType() throws CoreException;

    /**
     * The interfaces the plugin reports now; getStoredInterfaces gives the stored ones.
     */
    RfInterfaces getSupportedInterfaces() throws CoreException;

    RfInterfaces getStoredInterfaces() throws CoreException;

    OsType getOsType() throws CoreException;

    /**
     * activateInterface and deactivateInterface return void, while the plugin variants below
     * return a boolean.
     */
    void activateInterface(TransportType transport) throws CoreException;

    void deactivateInterface(TransportType transport) throws CoreException;

    /**
     * notifyActivated and notifyDeactivated take the same long, AddressingMode2 and TransportType
     * triple as this method and its deactivate partner.
     */
    boolean activatePluginInterface(long address, AddressingMode2 mode, TransportType transport) throws CoreException;

    boolean deactivatePluginInterface(long address, AddressingMode2 mode, TransportType transport) throws CoreException;

    boolean isInterfaceActivated(TransportType transport) throws CoreException;

    boolean isInterfaceEnabled(TransportType transport) throws CoreException;

    /**
     * This method declares no CoreException. Of the methods that end a registration, only
     * finishRegistration declares one.
     */
    void startRegistration(String publicRegistrationId, String pushToken, PushType2 pushType, ConfirmationMethod method);

    void confirmRegistration(String value);

    void unregister();

    void synchronizeWithBackend();

    void requestFile(SdkFile file);

    /**
     * The options list is a raw List, so its element type is not checked at compile time.
     */
    void requestFileWithOptions(SdkFile file, List data);

    void requestRemoveFile(SdkFile file);

    String getMobileAppInstanceId() throws CoreException;

    /**
     * Returns a String, the same type that setPendingRegistration receives as its second argument.
     */
    String getPendingRegistration() throws CoreException;

    boolean isRegistered();

    boolean isLcProjectAddressingEnabled();

    void setLcProjectAddressingEnabled(boolean active);

    void addFileInterface(SdkFile file);

    /**
     * A String goes in and a String comes out, and a failure can surface as CoreException.
     */
    String communicatePlugin(String value) throws CoreException;

    /**
     * This carries an AuthKey and sendPassword does not. notifyMessage takes the same three
     * parameters as this method.
     */
    void sendMessage(byte[] data, AuthKey key, TransportType transport) throws CoreException;

    /**
     * Takes the same byte array and TransportType shape that notifyReaderPasswordRequest receives.
     */
    void sendPassword(byte[] data, TransportType transport) throws CoreException;

    /**
     * Takes the DeviceInfo type that getDeviceInfo and loadDeviceInfo return.
     */
    void sendDeviceInfo(DeviceInfo info) throws CoreException;

    void handleFileUpdate(DataPackage dataPackage) throws CoreException;

    List getMigrationInfo() throws CoreException;

    void shutdownPlugin();

    /**
     * Both store variants take a byte array and a FileName. This one adds a TransportType, while
     * the mobile variant adds a MessageOrigin.
     */
    void storeLcMessageFromReader(byte[] data, TransportType transport, FileName name) throws CoreException;

    void storeLcMessageFromMobile(byte[] data, MessageOrigin origin, FileName name) throws CoreException;

    void storeLcMessage(LcMessage message) throws CoreException;

    int markLcMessagePending(int code) throws CoreException;

    /**
     * fetchPendingLcMessages and getPendingLcMessages both take no arguments and return a
     * JSONArray.
     */
    JSONArray fetchPendingLcMessages() throws CoreException;

    /**
     * getLcMessageCounter declares CoreException, but getLcMessageCount does not.
     */
    int getLcMessageCounter() throws CoreException;

    int removePendingLcMessages() throws CoreException;

    void markLcMessagesPending() throws CoreException;

    JSONArray getPendingLcMessages() throws CoreException;

    void clearPendingLcMessages() throws CoreException;

    int getLcMessageCount();

    /**
     * The setter declares CoreException, but getMetadataVersion does not, so a read cannot report
     * a failure as a checked exception.
     */
    void setMetadataVersion(long version) throws CoreException;

    long getMetadataVersion();

    void addNeonFileListener(TelmerexNeonFileEventListener listener);

    void removeNeonFileListener(TelmerexNeonFileEventListener listener);

    void removeReaderListener(ReaderEventListener listener);

    void addReaderListener(ReaderEventListener listener);

    void removeLcMessageListener(TelmerexReaderEventListener listener);

    /**
     * The LC message listener methods take TelmerexReaderEventListener, while the reader listener
     * methods take ReaderEventListener.
     */
    void addLcMessageListener(TelmerexReaderEventListener listener);

    void removeSdkListener(TelmerexMobileSdkEventListener listener);

    void addSdkListener(TelmerexMobileSdkEventListener listener);

    void removeBackendListener(TelmerexMobileSdkRegistrationEventListener listener);

    void addBackendListener(TelmerexMobileSdkRegistrationEventListener listener);

    void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener);

    void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener);

    void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener);

    void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener);

    void removeBaseListener(TelmerexMobileSdkBaseEventListener listener);

    /**
     * Each method in this group takes only an SdkStatus2 and returns void.
     */
    void mergeDeviceInfo(SdkStatus2 status);

    void ignoreError(SdkStatus2 status);

    void notifyRequestAddFileDone(SdkStatus2 status);

    void notifyRequestRemoveFileDone(SdkStatus2 status);

    /**
     * The two long values are positional. notifyReaderWriteFile, notifyReaderReadSubFile and
     * notifyReaderWriteSubFile take them in the same order, so implementations must keep that
     * order consistent.
     */
    void notifyReaderReadFile(SdkFile file, TransportType transport, long first, long second);

    void notifyReaderReadSubFile(SubFile subFile, SdkFile file, TransportType transport, long first, long second);

    void notifyReaderWriteFile(SdkFile file, TransportType transport, long first, long second);

    void notifyReaderWriteSubFile(SubFile subFile, SdkFile file, TransportType transport, long first, long second);

    void notifyMessage(byte[] data, AuthKey key, TransportType transport);

    void notifyReaderLcMessagePolling(AuthKey key, TransportType transport);

    /**
     * notifyReaderConnectProject has the same parameter list (UUID, long, int,
     * transport), so both calls describe a request in the same shape.
     */
    void notifyReaderConnect(UUID id, long value, int count, TransportType transport);

    void notifyReaderConnectProject(UUID id, long value, int count, TransportType transport);

    /**
     * Carries a status along with the UUID and TransportType types used by notifyReaderConnect and
     * notifyReaderDisconnect.
     */
    void notifyReaderConnectFailed(SdkStatus2 status, UUID id, TransportType transport);

    void notifyReaderDisconnect(UUID id, TransportType transport);

    void notifyReaderAddedLcMessage(TransportType transport);

    void setPendingRegistration(SdkStatus2 status, String message);

    void clearPendingRegistration(SdkStatus2 status);

    /**
     * Unlike the other registration outcomes, this one can throw CoreException and takes a device
     * id string.
     */
    void finishRegistration(SdkStatus2 status, String deviceId) throws CoreException;

    void notifyRegistrationError(SdkStatus2 status);

    void finishUnregistration(SdkStatus2 status);

    void notifyActivated(long address, AddressingMode2 mode, TransportType transport);

    void notifyDeactivated(long address, AddressingMode2 mode, TransportType transport);

    void notifyInterfaceEvent(TransportType transport, DeviceStatus status);

    /**
     * All three synchronization methods take only an SdkStatus2.
     */
    void onNeonFilesSynchronized(SdkStatus2 status);

    void onLcMessagesSynchronized(SdkStatus2 status);

    void finishSynchronization(SdkStatus2 status);

    void notifyFileChanged(SdkFile file);

    void notifyReaderPasswordRequest(byte[] data, TransportType transport);

    void notifyReaderFound(TransportType transport, ReaderReport report);

    /**
     * Enabling and disabling pinning can throw CoreException, while isCertificatePinningEnabled
     * cannot.
     */
    void disableCertificatePinning() throws CoreException;

    void enableCertificatePinning() throws CoreException;

    boolean isCertificatePinningEnabled();

    /**
     * Takes no arguments and returns nothing.
     */
    void notifyReset();
}
