/*
 * Declares the operations the SDK core exposes: lifecycle and registration, loading and managing
 * media identified by ActivationRequest, device and configuration queries, channel sessions, data,
 * file and transfer calls, status notifications and listener registration. It holds no state or
 * logic itself, so callers depend only on these signatures. Most calls declare CoreException. The
 * on-methods, the listener methods and the notify methods other than notifyStatus and
 * notifyErrorMessage do not, so a failure in them cannot reach the caller as a CoreException.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.channel.AddressingMode;
import com.telmerex.mobile.sdk.channel.Attribute;
import com.telmerex.mobile.sdk.channel.ChannelType;
import com.telmerex.mobile.sdk.channel.DeviceSettings;
import com.telmerex.mobile.sdk.channel.KeySet;
import com.telmerex.mobile.sdk.channel.MessageMode;
import com.telmerex.mobile.sdk.channel.ResultListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.model.ActivationRequest;
import com.telmerex.mobile.sdk.model.DataBlock;
import com.telmerex.mobile.sdk.model.FileDefinitionId;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.PushProvider;
import com.telmerex.mobile.sdk.model.SubFile;
import com.telmerex.mobile.sdk.model2.Callback;
import com.telmerex.mobile.sdk.model2.FileConfig;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.model3.SdkStatus;
import com.telmerex.mobile.sdk.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public interface CoreService {
    /**
     * The only method that receives an Android Context; unlike start, it declares no
     * CoreException.
     */
    void initialize(Context appContext);
    void start() throws CoreException;
    /**
     * Registration takes a numeric id plus name, token and secret as plain String values.
     */
    void register(long id, String name, String token, String secret) throws CoreException;
    /**
     * Mode is a bare int here, while output power and role use the BleOutputPower and BleRole
     * types.
     */
    void setMode(int mode) throws CoreException;
    int getMode() throws CoreException;
    void setOutputPower(BleOutputPower power) throws CoreException;
    BleOutputPower getOutputPower() throws CoreException;
    BleRole getRole() throws CoreException;
    boolean isRunning();
    void stop() throws CoreException;
    void reset();
    /**
     * There are three lookups, by FileName, FileDefinitionId and FileId, and each yields an
     * ActivationRequest that the medium methods below take as their handle.
     */
    ActivationRequest loadMediumByFileName(FileName fileName) throws CoreException;
    ActivationRequest loadMediumByQuery(FileDefinitionId definitionId) throws CoreException;
    ActivationRequest loadMediumBySource(FileId fileId) throws CoreException;
    /**
     * getMediums promises a concrete ArrayList, getAllMediums only the List interface, so callers
     * of the latter should not rely on the list being mutable.
     */
    ArrayList<ActivationRequest> getMediums() throws CoreException;
    List<ActivationRequest> getAllMediums() throws CoreException;
    Storage getStorage();
    /**
     * Every medium operation from here through checkMediumKey names its medium only through an
     * ActivationRequest.
     */
    void addMedium(ActivationRequest request) throws CoreException;
    void removeMedium(ActivationRequest request) throws CoreException;
    void activateMedium(ActivationRequest request) throws CoreException;
    void deactivateMedium(ActivationRequest request) throws CoreException;
    void setMediumEnabled(ActivationRequest request, boolean enabled) throws CoreException;
    void updateMedium(ActivationRequest request) throws CoreException;
    void setMediumKey(ActivationRequest request, KeySet keySet, boolean flag) throws CoreException;
    boolean checkMediumKey(ActivationRequest request, KeySet keySet) throws CoreException;
    String getLocalId();
    String getDeviceName() throws CoreException;
    DeviceSettings getSettings() throws CoreException;
    String getSerialNumber() throws CoreException;
    String getFirmwareVersion() throws CoreException;
    String getHardwareVersion() throws CoreException;
    /**
     * setConfig pairs a String value with a PushProvider, and getConfigData returns a
     * PushProvider.
     */
    void setConfig(String value, PushProvider provider) throws CoreException;
    String getLabel() throws CoreException;
    PushProvider getConfigData() throws CoreException;
    RfInterfaces getDeviceInfo() throws CoreException;
    RfInterfaces getDeviceInfoCached() throws CoreException;
    /**
     * Sessions are keyed by ChannelType alone, while the channel calls below also need a long id
     * and an AddressingMode.
     */
    void addSession(ChannelType channel) throws CoreException;
    void removeSession(ChannelType channel) throws CoreException;
    /**
     * Only openChannel reports success as a boolean. closeChannel and sendChannel return nothing,
     * so CoreException is their only failure signal.
     */
    boolean openChannel(long id, AddressingMode mode, ChannelType channel) throws CoreException;
    void closeChannel(long id, AddressingMode mode, ChannelType channel) throws CoreException;
    void sendChannel(long id, AddressingMode mode, ChannelType channel) throws CoreException;
    boolean isSessionActive(ChannelType channel) throws CoreException;
    boolean isSessionOpen(ChannelType channel) throws CoreException;
    /**
     * Results come back through the Callback, since the method neither returns a value nor
     * declares CoreException.
     */
    void synchronizeDevice(String deviceId, String token, PushProvider provider, RfInterfaces interfaces, Callback callback);
    void setLanguage(String language);
    void clearCache();
    void refresh();
    void notifyMediumAdded(ActivationRequest request);
    void updateMediumData(ActivationRequest request, List<Attribute> attributes);
    void notifyMediumRemoved(ActivationRequest request);
    String getAppVersion() throws CoreException;
    String getSdkVersion() throws CoreException;
    boolean isConnected() throws CoreException;
    boolean isReady() throws CoreException;
    void setDebug(boolean enabled) throws CoreException;
    void selectMediumChannel(ActivationRequest request) throws CoreException;
    String encrypt(String value) throws CoreException;
    /**
     * writeData carries a MessageMode and sendData does not. Both take the payload as a raw byte
     * array plus the target ChannelType.
     */
    void writeData(byte[] data, MessageMode mode, ChannelType channel) throws CoreException;
    void sendData(byte[] data, ChannelType channel) throws CoreException;
    void setFileConfig(FileConfig config) throws CoreException;
    List<FileInfo> getSyncItems() throws CoreException;
    void setDeviceSettings(DeviceSettings settings) throws CoreException;
    /**
     * writeFile names a ChannelType and writeDataBlock a DataBlock; both take the FileName of the
     * target file.
     */
    void writeFile(byte[] data, ChannelType channel, FileName fileName) throws CoreException;
    void writeDataBlock(byte[] data, DataBlock block, FileName fileName) throws CoreException;
    void sendLcMessage(LcMessage message) throws CoreException;
    int getParam(int index) throws CoreException;
    JSONArray getJsonData() throws CoreException;
    int getCount() throws CoreException;

    int getIndex() throws CoreException;

    JSONArray getJsonList() throws CoreException;

    void notifyStatus(SdkStatus status) throws CoreException;

    int getStatus();

    /**
     * Listeners are added and removed in pairs per type, and each V2 variant has its own pair, so
     * removal should use the method matching the one used to add.
     */
    void addNeonFileListener(TelmerexNeonFileEventListener listener);
    void removeNeonFileListener(TelmerexNeonFileEventListener listener);
    void addNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener);
    void removeNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener);
    void addReaderListener(TelmerexReaderEventListener listener);
    void removeReaderListener(TelmerexReaderEventListener listener);
    void addReaderListenerV2(TelmerexReaderEventListenerV2 listener);
    void removeReaderListenerV2(TelmerexReaderEventListenerV2 listener);
    void addRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener);
    void removeRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener);
    void addSdkListener(TelmerexMobileSdkEventListener listener);
    void removeSdkListener(TelmerexMobileSdkEventListener listener);
    void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener);
    void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener);
    void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener);
    void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener);
    void addBaseListener(TelmerexMobileSdkBaseEventListener listener);

    void removeErrorListener(SdkStatus status);

    void removeInfoListener(SdkStatus status);

    void removeDebugListener(SdkStatus status);

    /**
     * Offset and length are long, so transfer ranges are not limited to int size. The WithOffset
     * variants also take a SubFile.
     */
    void startTransfer(ActivationRequest activationRequest, ChannelType channelType, long offset, long length) throws CoreException;

    void startTransferWithOffset(SubFile subFile, ActivationRequest request, ChannelType channel, long offset, long length) throws CoreException;

    void stopTransfer(ActivationRequest request, ChannelType channel, long offset, long length) throws CoreException;

    void stopTransferWithOffset(SubFile subFile, ActivationRequest request, ChannelType channel, long offset, long length) throws CoreException;

    /**
     * Each of these on-methods carries the ChannelType it concerns and returns nothing.
     */
    void onDataReceived(byte[] data, MessageMode mode, ChannelType channel);

    void onDataSent(MessageMode mode, ChannelType channel);

    void onStatusChanged(long id, int status, ChannelType channel);

    void onStatusUpdated(long id, int status, ChannelType channel);

    void closeSession(ChannelType channel);

    /**
     * Notifications take an SdkStatus. notifyErrorWithMessage and notifyErrorMessage have the same
     * parameters, but only the latter declares CoreException.
     */
    void notifyErrorWithMessage(SdkStatus status, String message);

    void notifyFatalError(SdkStatus status);

    void notifyErrorMessage(SdkStatus status, String message) throws CoreException;

    void notifyWarning(SdkStatus status);

    void notifyInfo(SdkStatus status);

    void notifyDebug(SdkStatus status);

    void onResult(ChannelType channel, ResultListener listener);

    void onRawData(byte[] data, ChannelType channel);

    void onChannelOpened(long id, AddressingMode mode, ChannelType channel);

    void onChannelClosed(long id, AddressingMode mode, ChannelType channel);

    /**
     * Teardown is split across cleanup, finalizeSession and shutdown, and only the latter two
     * declare CoreException; isClosed is a boolean query that declares none.
     */
    void cleanup();

    void handleMedium(ActivationRequest request) throws CoreException;

    void finalizeSession() throws CoreException;

    void shutdown() throws CoreException;

    boolean isClosed();
}
