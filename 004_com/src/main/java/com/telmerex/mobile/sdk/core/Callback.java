package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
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
    void init(Context context);

    void clear() throws CoreException;

    void report(long id, String type, String message, String detail);

    void handleReaderReport(ReaderReport report, int value);

    boolean isReady();

    void reset() throws CoreException;

    void release();

    SdkFile getFileByName(FileName name) throws CoreException;

    SdkFile getFileByIdentifier(FileDefinitionIdentifier identifier) throws CoreException;

    SdkFile getFileByShtName(ShtFilename name) throws CoreException;

    /**
     * This returns a raw ArrayList, so element types are not checked at compile time and callers
     * must cast. The raw List results below work the same way.
     */
    ArrayList getFileList() throws CoreException;

    List getFileDefinitions();

    List getFileIds();

    List getFilesByState(FileState state);

    void storeFile(SdkFile file);

    void saveFile(SdkFile file);

    void removeFile(SdkFile file);

    void lockFile(SdkFile file);

    void setFileProtected(SdkFile file, boolean value);

    void validateFile(SdkFile file) throws CoreException;

    void setFileMode(SdkFile file, DefaultMode mode, boolean value);

    boolean hasFileMode(SdkFile file, DefaultMode mode);

    /**
     * Unlike loadSecurityCategory, this getter declares no CoreException, so it cannot report a
     * load failure as a checked exception.
     */
    SecurityCategory2 getSecurityCategory();

    SecurityCategory2 loadSecurityCategory() throws CoreException;

    String getAppId();

    String getDeviceId() throws CoreException;

    /**
     * Same split as the security category: only loadDeviceInfo may throw CoreException.
     */
    DeviceInfo getCachedDeviceInfo();

    DeviceInfo loadDeviceInfo() throws CoreException;

    String getSdkVersion() throws CoreException;

    String getPublicKey() throws CoreException;

    String getPrivateKey() throws CoreException;

    void setPushToken(String token, PushType2 type);

    String getPushToken() throws CoreException;

    PushType2 getPushType() throws CoreException;

    /**
     * Same split again: loadInterfaces may throw CoreException, while this getter may not.
     */
    RfInterfaces getInterfaces();

    RfInterfaces loadInterfaces() throws CoreException;

    OsType getOsType() throws CoreException;

    void setTransportType(TransportType transport);

    void addTransport(TransportType transport);

    boolean hasAddress(long address, AddressingMode2 mode, TransportType transport);

    boolean isAddressable(long address, AddressingMode2 mode, TransportType transport);

    boolean isEnabled(TransportType transport);

    boolean isSupported(TransportType transport);

    void register(String first, String second, PushType2 pushType, ConfirmationMethod method);

    void unregisterApp(String value);

    void unregister();

    void synchronizeWithBackend();

    void updateFile(SdkFile file);

    void setFileData(SdkFile file, List data);

    void refreshFile(SdkFile file);

    String getAppVersion();

    String getCertificate() throws CoreException;

    boolean isRegistered();

    boolean isActive();

    void setActive(boolean active);

    void deleteFile(SdkFile file);

    String encodeValue(String value) throws CoreException;

    /**
     * This overload carries an AuthKey and the next one does not. onDataFailed takes the same
     * three parameters as this overload.
     */
    void sendData(byte[] data, AuthKey key, TransportType transport);

    void sendData(byte[] data, TransportType transport);

    void saveDeviceInfo(DeviceInfo info) throws CoreException;

    void storeDataPackage(DataPackage dataPackage) throws CoreException;

    List getDataPackages() throws CoreException;

    void flush();

    void sendFileData(byte[] data, TransportType transport, FileName name) throws CoreException;

    void sendMessage(byte[] data, MessageOrigin origin, FileName name);

    void dispatchLcMessage(LcMessage message);

    int resolveCode(int code);

    JSONArray getStoredMessages();

    int getLimit();

    int getCount();

    void initialize() throws CoreException;

    JSONArray getPendingMessages() throws CoreException;

    void refresh() throws CoreException;

    int getQueueSize();

    void setTimeout(long timeout) throws CoreException;

    long getTimestamp();

    void addNeonFileListener(NeonFileEventListener listener);

    void removeNeonFileListener(NeonFileEventListener listener);

    void removeReaderListener(ReaderEventListener listener);

    void addReaderListener(ReaderEventListener listener);

    void removeLcMessageListener(LcMessageEventListener listener);

    void addLcMessageListener(LcMessageEventListener listener);

    void removeSdkListener(SdkEventListener listener);

    void addSdkListener(SdkEventListener listener);

    void removeBackendListener(BackendEventListener listener);

    void addBackendListener(BackendEventListener listener);

    void addBaseListener(BaseEventListener listener);

    void onSuccess(SdkStatus2 status);

    void onFailure(SdkStatus2 status);

    void onWarning(SdkStatus2 status);

    void onInfo(SdkStatus2 status);

    /**
     * The two long values are positional. onFileFailed, onSubFile and onSubFileFailed take them in
     * the same order, so implementations must keep that order consistent.
     */
    void onFileUpdated(SdkFile file, TransportType transport, long first, long second);

    void onSubFile(SubFile subFile, SdkFile file, TransportType transport, long first, long second);

    void onFileFailed(SdkFile file, TransportType transport, long first, long second);

    void onSubFileFailed(SubFile subFile, SdkFile file, TransportType transport, long first, long second);

    void onDataFailed(byte[] data, AuthKey key, TransportType transport);

    void onAuthKey(AuthKey key, TransportType transport);

    /**
     * onRequestFailed has the same parameter list (UUID, long, int, transport), so both calls
     * describe a request in the same shape.
     */
    void onRequest(UUID id, long value, int count, TransportType transport);

    void onRequestFailed(UUID id, long value, int count, TransportType transport);

    void onStatusChanged(SdkStatus2 status, UUID id, TransportType transport);

    void onIdReceived(UUID id, TransportType transport);

    void onTransportChanged(TransportType transport);

    void onStatusMessage(SdkStatus2 status, String message);

    void onStatusCleared(SdkStatus2 status);

    void onStatusDetail(SdkStatus2 status, String detail);

    void onStatusDone(SdkStatus2 status);

    void onStatusSkipped(SdkStatus2 status);

    void onAddressRemoved(long address, AddressingMode2 mode, TransportType transport);

    void onAddressAdded(long address, AddressingMode2 mode, TransportType transport);

    void onDeviceStatus(TransportType transport, DeviceStatus status);

    void onStatus(SdkStatus2 status);

    void onCancelled(SdkStatus2 status);

    void onTimedOut(SdkStatus2 status);

    void onFileError(SdkFile file);

    void onRawData(byte[] data, TransportType transport);

    void onReaderReport(TransportType transport, ReaderReport report);

    void dispose();

    void shutdown();

    boolean isStarted();
}
