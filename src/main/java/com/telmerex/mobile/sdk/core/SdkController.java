/*
 * Central controller of the SDK. It builds the file manager, mode manager, device info cache, LC
 * message buffer, event dispatcher and backend session, and later the reader plugin and storage,
 * and hands each of them this instance as its callback. Setup needs setContext, then initialize,
 * then start; the first start restores registration state from storage and checks the plugin's
 * files against the file manager. Requests for registration, sync, adding or removing files and
 * device info upload go to the backend, and their outcomes arrive through callback methods such as
 * setPendingRegistration, finishRegistration, onNeonFilesSynchronized and mergeDeviceInfo. Those
 * callbacks update shared flags such as registered, awaitingRegistration, backendSynced,
 * deviceInfoSending and forceSync, then notify the dispatcher. Most other methods are thin
 * wrappers that turn plugin, storage and manager exceptions into CoreException with the same
 * status.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.plugin3.PluginAdapter;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.backend2.ClientListener;
import com.telmerex.mobile.sdk.buffer.BufferException;
import com.telmerex.mobile.sdk.buffer.MessageBuffer;
import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoCache;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoException;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.DeviceStatus;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.model2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.FileState;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.MessageOrigin;
import com.telmerex.mobile.sdk.model2.MessageType;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.SubFile;
import com.telmerex.mobile.sdk.plugin.PowerLevel;
import com.telmerex.mobile.sdk.events.NeonEventDispatcher;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.files.FileManager;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.session2.ModeException;
import com.telmerex.mobile.sdk.session2.ModeManager;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.reader.PluginException;
import com.telmerex.mobile.sdk.reader.ReaderChannel;
import com.telmerex.mobile.sdk.serialization.SerializationException;
import com.telmerex.mobile.sdk.serialization.StorageInitializer;
import com.telmerex.mobile.sdk.session.SessionManager;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Every manager built in initialize, the storage built in start and the plugin's status listener
 * receive this instance, so their events and requests come back through the Callback methods
 * below.
 */
public class SdkController implements Callback {
    /**
     * A single permit, so only one plugin operation runs at a time. The lock is not reentrant: a
     * second acquireLock from the same thread waits the full timeout and then fails.
     */
    private final Semaphore operationLock;
    /**
     * Created once by the first start from appContext, so every plugin wrapper below needs start
     * to have run.
     */
    private ReaderChannel plugin;
    /**
     * Created by initialize as a SessionManager whose callback is this controller; each start and
     * both certificate pinning methods reconfigure it.
     */
    private ClientListener backend;
    /**
     * Created by the first start; registration values, files, device info, protection level and LC
     * message data are read from and written to it throughout.
     */
    private StorageInitializer storage;
    private FileManager fileManager;
    private ModeManager interfaceManager;
    /**
     * Queue of DeviceInfo entries awaiting upload: enqueue adds one, publish sends the current
     * one, and mergeDeviceInfo either puts a failed entry back at the front or writes an accepted
     * diff to storage.
     */
    private DeviceInfoCache deviceInfoProvider;
    /**
     * Buffers LC messages coming from readers and from the mobile side; restoreState refreshes its
     * count and each added-message event reports its size.
     */
    private MessageBuffer lcMessageManager;
    private NeonEventDispatcher eventDispatcher;
    private Context appContext = null;
    /**
     * Empty while unregistered; register stores the value the backend gave as pendingRegistration,
     * and restoreState reloads it from storage.
     */
    private String mobileAppInstanceId = "";
    /**
     * Set by storeMobileAppId while unregistered and by loadMobileAppId in restoreState; stamped
     * onto each stored LC message and passed to the mode manager when an interface is activated or
     * deactivated.
     */
    private long mobileAppId = 0;
    /**
     * Copied from the latest start call; startRegistration sends it to the backend and
     * finishRegistration hands it to register as the new mobile app id.
     */
    private long registrationId = 0;
    /**
     * True from the moment synchronizeWithBackend starts a cycle until finishSynchronization ends
     * it; while it is true, further sync calls only publish device info.
     */
    private boolean backendSynced = false;
    /**
     * true while a device info upload is in flight; set by sendDeviceInfo and cleared by
     * mergeDeviceInfo.
     */
    private boolean deviceInfoSending = false;
    /**
     * Set by setPendingRegistration and cleared by clearPendingRegistration or a successful
     * finishRegistration; confirmRegistration reaches the backend only while it is true.
     */
    private boolean awaitingRegistration = false;
    /**
     * In-memory copy of the storage counter written by setMetadataVersion; restoreState loads it
     * when storage holds data and sets it to 0 otherwise.
     */
    private long metadataVersion = 0;
    /**
     * In-memory registration state: restoreState derives it from hasStoredData, cleanUp clears it,
     * and setRegistered writes it through storage before changing it.
     */
    private boolean registered = false;
    /**
     * Set when checkMetaData finds a plugin file name unknown to the file manager;
     * synchronizeWithBackend turns it into forceSync and clears it.
     */
    private boolean metaDataError;
    /**
     * Guards the one-time part of start; read and written only inside the synchronized start and
     * isStarted.
     */
    private boolean started;
    /**
     * Starts as an empty string, not null, so getPendingRegistration returns "" before any
     * registration. After it is cleared it is null and the getter throws.
     */
    private String pendingRegistration = "";
    /**
     * Captured by startRegistration and passed to register by finishRegistration; cleared only
     * when finishRegistration succeeds.
     */
    private RfInterfaces pendingInterfaces = null;
    /**
     * Written to storage only when register runs from finishRegistration; until then the push
     * token lives only in this field.
     */
    private String pendingPushToken = null;
    private PushType2 pendingPushType = null;
    /**
     * Passed to synchronizeNeonFiles; set from metaDataError and cleared only by a sync that ends
     * OK, so a failed forced sync is forced again on the next call.
     */
    private boolean forceSync = false;
    /**
     * Pinning starts enabled; configureBackend and the enable and disable methods pass this flag
     * to the backend together with the stored certificates.
     */
    private boolean certificatePinning = true;

    /**
     * Only the lock and the started flag are set here; the managers come from initialize, and the
     * plugin and storage from the first start.
     */
    public SdkController() {
        this.started = false;
        this.operationLock = new Semaphore(1);
    }

    /**
     * A storage failure yields an empty array instead of an error, so the backend is then
     * configured without certificates.
     */
    private Certificate[] getCertificates() {
        Certificate[] certs;
        try {
            certs = storage.getCertificates();
        } catch (SerializationException e) {
            certs = new Certificate[0];
        }
        return certs;
    }

    @Override
    public synchronized void setContext(Context context) {
        // Synchronized like start, so a context set on one thread is visible to a start call made
        // on another.
        this.appContext = context;
    }

    @Override
    public void initialize() throws CoreException {
        // Must run before start and before any manager-backed method, since every manager field
        // and the backend stay null until here.
        try {
            eventDispatcher = new NeonEventDispatcher(this);
            fileManager = new FileManager(this);
            interfaceManager = new ModeManager(this);
            deviceInfoProvider = new DeviceInfoCache(this);
            lcMessageManager = new MessageBuffer(this);
            backend = new SessionManager();
            backend.setCallback(this);
            // The fixed SDK version is given to the backend once here; a later start does not
            // resend it.
            backend.setSdkVersion(getSdkVersion());
        } catch (BackendException e) {
            // Only a BackendException from the session setup is wrapped; any other exception from
            // the managers' constructors propagates unchanged.
            throw new CoreException(e.getStatus(),
                    "Error while initialize the SDK", e);
        }
    }

    /**
     * The first call builds the plugin and storage and restores saved state. Every call resets the
     * plugin, reconfigures the backend and updates registrationId, so a repeated start works as a
     * reconfiguration. setContext must come first, because the plugin and storage are built from
     * appContext. initialize must also come first, because restoreState and configureBackend use
     * the managers and the backend it creates.
     */
    @Override
    public synchronized void start(long registrationId, String backendUser,
                                   String backendPassword, String backendUrl) throws CoreException {
        // For example, a first start with registrationId 7 on storage holding no data stores 7 as
        // the mobile app id and sends no device info; a second start with 9 only resets the
        // plugin, reconfigures the backend and sets this.registrationId to 9, leaving mobileAppId
        // at 7.
        try {
            if (!started) {
                // Plugin and storage are created only on the first successful start; later starts
                // reuse them.
                plugin = new PluginAdapter(appContext);
                plugin.setStatusListener(this);
                plugin.disconnect();
                storage = new StorageInitializer(appContext, this);
                storage.initialize();
                SecurityCategory2 security = storage.getProtectionLevel();
                // Storage must be initialized before this, since the plugin is given the
                // protection level read from it.
                plugin.sendCommand(security);
                configurePlugin();
                // Runs after configurePlugin because it may send the device id to the plugin, and
                // after storage init because it reads everything from storage.
                restoreState();
            }
            // Runs on every start, the first one included, after the one-time setup and before the
            // backend is configured.
            plugin.reset();
            // Configured before syncDeviceInfo below, so device info goes to the backend given in
            // this call.
            configureBackend(backendUser, backendPassword, backendUrl);
            if (!started) {
                // Ignored when restoreState found a registration, so a registered device keeps its
                // stored id and the argument is only used for an unregistered one.
                storeMobileAppId(registrationId);
                // syncDeviceInfo needs the backend configured just above; an unregistered device
                // sends no device info at start.
                if (isRegistered()) {
                    syncDeviceInfo();
                }
            }
            // Read later by startRegistration and finishRegistration.
            this.registrationId = registrationId;
            // Set last, so if the first start throws at any step, started stays false and the next
            // start repeats the one-time setup with a new plugin and storage.
            started = true;
        } catch (PluginException | SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while initialize the SDK", e);
        }
    }

    /**
     * Registration starts from a clean slate. cleanUp resets files and modes, clears registered,
     * and re-creates the database before any new value is written. Because registered is false
     * after cleanUp, storeMobileAppId below really writes the new id; swapping the order would
     * leave the old id in place.
     */
    private void register(long mobileAppId, String mobileAppInstanceId, String pushToken,
                          PushType2 pushType, RfInterfaces interfaces,
                          String deviceId) throws CoreException {
        cleanUp();
        // The device info queue is emptied as well, so an entry queued before the new registration
        // is not published afterwards.
        clearDeviceInfoCache();
        storeMobileAppId(mobileAppId);
        setMobileAppInstanceId(mobileAppInstanceId);
        setPushToken(pushToken);
        setPushType(pushType);
        // The value stored as label is what loadDeviceId returns, so it becomes the device id that
        // configurePluginDeviceId sends to the plugin.
        storeDeviceId(deviceId);
        storeSupportedInterfaces(interfaces);
        // Written only after every value above is stored; a failure after cleanUp leaves
        // registered false, as cleanUp set it.
        setRegistered(true);
        // The OS type is set to ANDROID on every registration; mergeDeviceInfo may later overwrite
        // it with an uploaded value.
        setOsType(OsType.ANDROID);
        SecurityCategory2 category;
        // If the protection level cannot be read, registration still completes with the category
        // stored as UNKNOWN.
        try {
            category = storage.getProtectionLevel();
        } catch (Exception e) {
            category = SecurityCategory2.UNKNOWN;
        }
        setCategory(category);
        // restoreState sends the device id only when storage reports initialized data; the next
        // call sends it in either case.
        restoreState();
        configurePluginDeviceId();
    }

    /**
     * registered follows whether storage holds initialized data, not the stored flag. Files are
     * loaded before checkMetaData and checkFiles, because both compare the plugin against the file
     * manager. The LC message buffer count is refreshed before the metadata version is read.
     */
    private void restoreState() throws CoreException {
        if (hasStoredData()) {
            registered = true;
            mobileAppInstanceId = loadMobileAppInstanceId();
            // Together with registered being true, this keeps the stored id: the storeMobileAppId
            // call that start makes afterwards then writes nothing.
            loadMobileAppId();
            loadFiles();
            try {
                lcMessageManager.refreshCount();
            } catch (BufferException e) {
                // The rethrown error keeps the buffer's status but not its cause.
                throw new CoreException(e.getStatus(), "Error while setting lc Message counter");
            }
            metadataVersion = loadMetadataVersion();
            // The device id reaches the plugin before checkMetaData asks the plugin for its file
            // list.
            configurePluginDeviceId();
            checkMetaData();
            checkFiles();
        } else {
            // mobileAppId is left untouched here; only the registration related fields are reset.
            registered = false;
            mobileAppInstanceId = "";
            metadataVersion = 0;
        }
    }

    /**
     * Reads fresh device data and queues it for upload.
     */
    public void syncDeviceInfo() throws CoreException {
        // loadDeviceInfo builds the info from createAndroidDeviceInfo, not from the SDK-side info
        // that mergeDeviceInfo later diffs against.
        DeviceInfo info = loadDeviceInfo();
        storeAndSendDeviceInfo(info);
    }

    public void configurePlugin() throws CoreException {
        // The plugin receives the SDK version as the bytes from getSdkVersionBase64; a conversion
        // failure surfaces as CoreException before the plugin is called.
        try {
            plugin.writeData(getSdkVersionBase64());
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while configure plugin", e);
        }
    }

    public void configurePluginDeviceId() throws CoreException {
        // Reads the device id label from storage on every call, so the plugin gets whatever
        // storeDeviceId last wrote.
        try {
            plugin.transmit(getDeviceIdBytes());
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while configure plugin", e);
        }
    }

    public void configureBackend(String backendUser, String backendPassword,
                                 String backendUrl) throws CoreException {
        // Applied in the order URL, certificates, user, password; a failure part way leaves the
        // settings applied before it in effect.
        try {
            backend.setBackendUrl(backendUrl);
            backend.setCertificates(certificatePinning, getCertificates());
            backend.setBackendUser(backendUser);
            backend.setBackendPassword(backendPassword);
        } catch (BackendException e) {
            throw new CoreException(e.getStatus(),
                    "Error while configure backend", e);
        }
    }

    @Override
    public int getBleRssiThreshold() throws CoreException {
        try {
            // Read from the plugin on each call; nothing is cached here.
            return plugin.getRssi();
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(), "Error while reading the BLE RSSI threshold", e);
        }
    }

    /**
     * The plugin answers false for a threshold it does not accept.
     */
    @Override
    public void setBleRssiThreshold(int threshold) throws CoreException {
        try {
            // A refused value is reported as WRONG_PARAMETER, whereas setBlePowerLevel reports a
            // refusal as GENERAL_ERROR.
            if (!plugin.setRssi(threshold)) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "RSSI threshold not accepted");
                throw new CoreException(status, "Error while setting the BLE RSSI threshold");
            }
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(), "Error while setting the BLE RSSI threshold", e);
        }
    }

    @Override
    public PowerLevel getBlePowerLevel() throws CoreException {
        try {
            return plugin.getPowerLevel();
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(), "Error while reading the BLE output power", e);
        }
    }

    @Override
    public void setBlePowerLevel(PowerLevel level) throws CoreException {
        try {
            // The plugin answers false when it did not apply the level; that case becomes
            // GENERAL_ERROR.
            if (!plugin.setPowerLevel(level)) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "BLE output power not set");
                throw new CoreException(status, "Error while setting the BLE output power");
            }
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(), "Error while setting the BLE output power", e);
        }
    }

    @Override
    public void connectReader(ReaderReport report, int count) throws CoreException {
        try {
            // Connecting is done by plugin.selectSlot with the report and count passed through
            // unchanged.
            plugin.selectSlot(report, count);
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while try to connect to reader", e);
        }
    }

    @Override
    public synchronized boolean isStarted() {
        return started;
    }

    @Override
    public void acquireLock() throws CoreException {
        try {
            // Waits at most 5000 ms for the single permit. An interrupt while waiting is also
            // caught and turned into a GENERAL_ERROR CoreException.
            if (!operationLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                throw new CoreException(status, "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new CoreException(status, "Error while acquire lock for plugin operation ", e);
        }
    }

    @Override
    public void releaseLock() {
        // Must follow a successful acquireLock: Semaphore.release adds a permit even when none was
        // held, after which two operations could hold the lock at once.
        operationLock.release();
    }

    public void loadMobileAppId() throws CoreException {
        try {
            // Replaces the field without the isRegistered check that storeMobileAppId applies.
            mobileAppId = storage.getStoredLong();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while loading settings from storage", e);
        }
    }

    public void loadFiles() throws CoreException {
        try {
            fileManager.loadFiles();
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while loading files from storage", e);
        }
    }

    /**
     * Every file name the plugin lists must be known to the file manager. The first unknown name
     * sets metaDataError and stops the scan; the flag is cleared only in synchronizeWithBackend.
     * If listDevices does not return an ArrayList, the cast fails and is reported as
     * GENERAL_ERROR.
     */
    public void checkMetaData() throws CoreException {
        try {
            // The cast is unchecked, so a list holding other element types fails only when the
            // loop reads an element, and the broad catch below turns that into GENERAL_ERROR.
            ArrayList<ShtFilename> filedata = (ArrayList<ShtFilename>) plugin.listDevices();
            for (ShtFilename filename : filedata) {
                try {
                    // Only whether the lookup throws matters; the returned file is discarded. For
                    // example, plugin names A, B, C where B is unknown set the flag at B and never
                    // look up C.
                    fileManager.findFileByFilename(filename);
                } catch (FileException error) {
                    metaDataError = true;
                    return;
                }
            }
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while checking meta data ", e);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new CoreException(status, "Error while checking meta data", e);
        }
    }

    /**
     * This is the reverse of checkMetaData. Every stored file that has a file id must still exist
     * in the plugin, or it is queued for removal. Files without an id are never checked.
     */
    public void checkFiles() throws CoreException {
        try {
            Iterator iterator = fileManager.getFileCopies().iterator();
            while (iterator.hasNext()) {
                SdkFile sdkFile = (SdkFile) iterator.next();
                if (!sdkFile.hasFileId()) {
                    continue;
                }
                // Starts as true, so a FILE_NOT_FOUND from the plugin leaves the file marked for
                // removal. Any other plugin error is rethrown and ends the check.
                boolean remove = true;
                // The plugin is asked by the stored file's project id and file id, the same pair
                // requestRemoveFile sends to the backend.
                ShtFilename filename = new ShtFilename(sdkFile.getFileId().getProjectId(), sdkFile.getFileId().getFileId());
                try {
                    // exists() returning false means the plugin has no such file, so remove
                    // becomes true and the file is queued for removal.
                    remove = !plugin.createSession(filename).exists();
                } catch (PluginException e) {
                    // a file the plugin does not know is removed as well
                    if (e.getStatus().getReason().getCode()
                            != ResultCode.FILE_NOT_FOUND.getValue()) {
                        // Rethrown with the status only; the outer catch then wraps it into
                        // CoreException.
                        throw new PluginException(e.getStatus());
                    }
                }
                if (!remove) {
                    continue;
                }
                // Removal is only requested of the file manager; the plugin is not called for this
                // file here.
                fileManager.requestRemove(sdkFile);
            }
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while checking files ", e);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while checking files ", e);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new CoreException(status, "Error while checking files", e);
        }
    }

    /**
     * Managers are reset before the plugin and storage are closed. The database is then re-created
     * with the current protection level. mobileAppId and metadataVersion keep their in-memory
     * values.
     */
    public void cleanUp() throws CoreException {
        try {
            fileManager.reset();
            interfaceManager.reset();
            registered = false;
            mobileAppInstanceId = "";
            plugin.close();
            storage.close();
            // The protection level is read after storage.close and passed to initDatabase, so the
            // re-created database keeps the level storage still reports.
            storage.initDatabase(storage.getProtectionLevel());
        } catch (SerializationException | PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while clean up", e);
        }
    }

    public void clearDeviceInfoCache() {
        deviceInfoProvider.clear();
    }

    /**
     * Storage re-created its database; device info queued against the old stored values is
     * dropped.
     */
    @Override
    public void notifyReset() {
        clearDeviceInfoCache();
    }

    /**
     * Only writes while unregistered; a registered id can be replaced only after cleanUp.
     */
    public void storeMobileAppId(long mobileAppId) throws CoreException {
        try {
            if (!isRegistered()) {
                // Storage is written before the field, so a failed write leaves the in-memory id
                // unchanged. For example, after cleanUp a call with 42 stores 42; while registered
                // the same call does nothing.
                storage.setStoredLong(mobileAppId);
                this.mobileAppId = mobileAppId;
            }
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error storing mobile app id", e);
        }
    }

    @Override
    public SdkFile getFile(FileName filename) throws CoreException {
        try {
            // Lookup by FileName through the file manager; a missing file comes back as
            // CoreException with the manager's status and the name in the message.
            return fileManager.findFileByName(filename);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while getting file " + filename, e);
        }
    }

    @Override
    public SdkFile getFileByDefinition(FileDefinitionIdentifier definitionId)
            throws CoreException {
        try {
            return fileManager.findFileByDefinition(definitionId);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error getting file with file definition id "
                    + definitionId, e);
        }
    }

    @Override
    public SdkFile getFileByFilename(ShtFilename filename) throws CoreException {
        try {
            // The same lookup checkMetaData uses for each plugin file name, but here a failure is
            // rethrown instead of setting metaDataError.
            return fileManager.findFileByFilename(filename);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error getting file with filename " + filename, e);
        }
    }

    @Override
    public ArrayList getStoredFiles() throws CoreException {
        try {
            // Reads the raw stored list straight from storage, unlike getFiles and getAllFiles,
            // which ask the file manager.
            return storage.getStoredList();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while loading files from storage", e);
        }
    }

    @Override
    public List getFiles() throws CoreException {
        try {
            // Only the file manager's active files; getAllFiles returns its full set of file
            // infos.
            return fileManager.getActiveFiles();
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error while getting files", e);
        }
    }

    @Override
    public List getAllFiles() throws CoreException {
        try {
            return fileManager.getAllFileInfos();
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error while getting files", e);
        }
    }

    @Override
    public List getFilesByState(FileState state) throws CoreException {
        try {
            return fileManager.getFilesByState(state);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error while getting files", e);
        }
    }

    @Override
    public void storeFile(SdkFile file) throws CoreException {
        try {
            // Adds the file's entry to storage directly; the file manager is not called here.
            storage.addStoredEntry(file);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while storing file " + file, e);
        }
    }

    @Override
    public void removeFile(SdkFile file) throws CoreException {
        try {
            // Delegates to storage.setStoredEntry with the file; as with storeFile, the file
            // manager is not involved.
            storage.setStoredEntry(file);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while removing file " + file, e);
        }
    }

    @Override
    public void resetFileStates(SdkFile file) throws CoreException {
        try {
            // The states are reset by the file manager's refreshFile.
            fileManager.refreshFile(file);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error while resetting file states"
                    + file, e);
        }
    }

    @Override
    public void activateFile(SdkFile file) throws CoreException {
        try {
            fileManager.deployFile(file);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while activate file " + file, e);
        }
    }

    @Override
    public void deactivateFile(SdkFile file, boolean activated) throws CoreException {
        try {
            // The boolean goes to setFileActivated unchanged, so passing true marks the file
            // activated.
            fileManager.setFileActivated(file, activated);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while deactivate file " + file, e);
        }
    }

    @Override
    public void setFileState(SdkFile file) throws CoreException {
        try {
            // File state is written through the plugin, not through storage or the file manager.
            plugin.writeFile(file);
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while setting file state " + file, e);
        }
    }

    @Override
    public void setFileDefaultMode(SdkFile file, DefaultMode defaultMode, boolean state) throws CoreException {
        try {
            fileManager.updateDefaultMode(file, defaultMode, state);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error while setting file default mode to file "
                    + file, e);
        }
    }

    @Override
    public boolean isFileDefaultMode(SdkFile file, DefaultMode defaultMode) throws CoreException {
        try {
            return fileManager.isDefaultMode(file, defaultMode);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(), "Error while getting default mode for file "
                    + file, e);
        }
    }

    @Override
    public SecurityCategory2 getCategory() {
        // Unwrapped read of the level storage holds now; getStoredCategory instead uses
        // readStoredProtectionLevel and wraps its SerializationException.
        return storage.getProtectionLevel();
    }

    @Override
    public SecurityCategory2 getStoredCategory() throws CoreException {
        try {
            return storage.readStoredProtectionLevel();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error getting security category", e);
        }
    }

    public void setCategory(SecurityCategory2 category) throws CoreException {
        try {
            storage.setProtectionLevel(category);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error getting security category", e);
        }
    }

    @Override
    public String getSdkVersion() {
        // Fixed version string; initialize passes it to the backend and configurePlugin sends its
        // encoded bytes to the plugin.
        return "3.1.2.0";
    }

    @Override
    public String getStoredSdkVersion() throws CoreException {
        try {
            return storage.getSdkVersion();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while getting the SDK version from storage", e);
        }
    }

    public byte[] getSdkVersionBase64() throws CoreException {
        byte[] convertedString;
        try {
            // Conversion goes through ErrorFactory.toBase64; its EncodingException keeps its
            // status in the CoreException.
            convertedString = ErrorFactory.toBase64(getSdkVersion());
        } catch (EncodingException e) {
            throw new CoreException(e.getStatus(),
                    "Error while converting sdk version to base64", e);
        }
        return convertedString;
    }

    @Override
    public DeviceInfo getDeviceInfo() throws CoreException {
        try {
            // SDK-side device info from the cache; mergeDeviceInfo diffs each accepted upload
            // against this.
            return deviceInfoProvider.createSdkDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new CoreException(e.getStatus(),
                    "Error while retrieving device infos", e);
        }
    }

    @Override
    public DeviceInfo loadDeviceInfo() throws CoreException {
        try {
            // Fresh Android device data; syncDeviceInfo queues this for upload.
            return deviceInfoProvider.createAndroidDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new CoreException(e.getStatus(),
                    "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getStoredDeviceName() throws CoreException {
        try {
            return storage.getDeviceName();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getStoredDeviceModel() throws CoreException {
        try {
            return storage.getDeviceModel();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getStoredOsVersion() throws CoreException {
        try {
            return storage.getOsVersion();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public PushType2 getStoredPushType() throws CoreException {
        try {
            // Push type is read through getCertificateData, the same storage slot that setPushType
            // and mergeDeviceInfo write.
            return storage.getCertificateData();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    /**
     * Only push token and push type are set; the other fields stay unset in the queued info.
     */
    @Override
    public void setDeviceInfo(String pushToken, PushType2 pushType) throws CoreException {
        // The info built here goes through the same queue as syncDeviceInfo, so it waits while
        // another upload is in flight.
        DeviceInfo info = new DeviceInfo();
        info.setPushToken(pushToken);
        info.setPushType(pushType);
        storeAndSendDeviceInfo(info);
    }

    public void setPushToken(String pushToken) throws CoreException {
        try {
            // Written directly to storage without queuing device info for the backend; register
            // uses it this way.
            storage.setPushToken(pushToken);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while setting push token", e);
        }
    }

    @Override
    public String getPushToken() throws CoreException {
        try {
            return storage.getPushToken();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while getting push token", e);
        }
    }

    public void setPushType(PushType2 pushType) throws CoreException {
        try {
            // Stored with setCertificateData, which getStoredPushType reads back.
            storage.setCertificateData(pushType);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while setting push token", e);
        }
    }

    @Override
    public RfInterfaces getSupportedInterfaces() throws CoreException {
        try {
            // Asked from the plugin on each call; startRegistration keeps the answer as
            // pendingInterfaces.
            return plugin.getInfo();
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(),
                    "Error while the supported interfaces from plugin", e);
        }
    }

    public void storeSupportedInterfaces(RfInterfaces supportedInterfaces) throws CoreException {
        try {
            // Written with setStoredFile; getStoredInterfaces reads the same slot, and
            // mergeDeviceInfo overwrites it after an accepted upload that changed the interfaces.
            storage.setStoredFile(supportedInterfaces);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public RfInterfaces getStoredInterfaces() throws CoreException {
        try {
            return storage.getStoredFile();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while the supported interfaces from storage", e);
        }
    }

    @Override
    public OsType getOsType() throws CoreException {
        try {
            return storage.getStoredMeta();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while getting OsType from storage", e);
        }
    }

    public void setOsType(OsType osType) throws CoreException {
        try {
            // register writes ANDROID here; mergeDeviceInfo may later overwrite it with an
            // uploaded OS type.
            storage.setStoredMeta(osType);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while setting OsType to storage", e);
        }
    }

    /**
     * Uses the current mobileAppId, which is 0 until one has been stored or loaded.
     */
    @Override
    public void activateInterface(TransportType type) throws CoreException {
        try {
            interfaceManager.addMobileAppId(mobileAppId, AddressingMode2.MobileAppIdMode, type);
        } catch (ModeException e) {
            throw new CoreException(e.getStatus(), "Error while activating the interface", e);
        }
    }

    @Override
    public void deactivateInterface(TransportType type) throws CoreException {
        try {
            // Removal uses the same mobileAppId and addressing mode that activateInterface passes
            // when adding.
            interfaceManager.removeMobileAppId(mobileAppId, AddressingMode2.MobileAppIdMode, type);
        } catch (ModeException e) {
            throw new CoreException(e.getStatus(), "Error while deactivating the interface", e);
        }
    }

    @Override
    public boolean activatePluginInterface(long mobileAppId, AddressingMode2 appMode,
                                           TransportType type) throws CoreException {
        try {
            // The plugin's own boolean answer is returned; the mode manager is not updated here.
            return plugin.authenticate(mobileAppId, appMode, type);
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(), "Error while activate the interface", e);
        }
    }

    @Override
    public boolean deactivatePluginInterface(long mobileAppId, AddressingMode2 appMode,
                                             TransportType type) throws CoreException {
        try {
            // Deactivation goes through plugin.verify with the same arguments that activation
            // passes to authenticate.
            return plugin.verify(mobileAppId, appMode, type);
        } catch (PluginException e) {
            throw new CoreException(e.getStatus(), "Error while deactivate the interface", e);
        }
    }

    @Override
    public boolean isInterfaceActivated(TransportType type) throws CoreException {
        try {
            // Activation state comes from the mode manager; whether the hardware is on is answered
            // separately by isInterfaceEnabled.
            return interfaceManager.isActivated(type);
        } catch (ModeException e) {
            throw new CoreException(e.getStatus(),
                    "Error while check if the interface is activated", e);
        }
    }

    @Override
    public boolean isInterfaceEnabled(TransportType type) throws CoreException {
        try {
            return interfaceManager.isHardwareEnabled(type);
        } catch (ModeException e) {
            throw new CoreException(e.getStatus(),
                    "Error while check if the interface is enabled", e);
        }
    }

    /**
     * Keeps the interfaces, push token and push type for finishRegistration. pendingRegistration
     * itself is set later by the backend through setPendingRegistration. Any failure is reported
     * through the registration initialized event.
     */
    @Override
    public void startRegistration(String publicRegistrationId, String pushToken, PushType2 pushType,
                                  ConfirmationMethod method) {
        try {
            // If the plugin cannot report its interfaces, the push token and type below are not
            // captured and the backend is never called.
            pendingInterfaces = getSupportedInterfaces();
            pendingPushToken = pushToken;
            pendingPushType = pushType;
            // The registrationId from the last start is sent together with the captured values.
            backend.initiateRegistration(registrationId, pushToken, pushType, publicRegistrationId,
                    pendingInterfaces, method);
        } catch (CoreException | BackendException e) {
            // clearPendingRegistration fires the initialized event with the error status and drops
            // any earlier pending registration.
            clearPendingRegistration(e.getStatus());
        }
    }

    /**
     * Accepted only between setPendingRegistration and its clearing; otherwise a registration
     * error event is sent instead.
     */
    @Override
    public void confirmRegistration(String OTP) {
        try {
            if (awaitingRegistration) {
                // The OTP is passed to the backend unchanged; nothing is reported here unless the
                // backend throws.
                backend.register(OTP);
            } else {
                notifyRegistrationError(
                        ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "no pending registration"));
            }
        } catch (BackendException e) {
            notifyRegistrationError(e.getStatus());
        }
    }

    @Override
    public void unregister() {
        try {
            if (isRegistered()) {
                // On success nothing is reported here; the outcome is reported when
                // finishUnregistration runs.
                backend.unregister();

            } else {
                // Not being registered is reported through finishUnregistration, the same path a
                // backend answer takes.
                finishUnregistration(
                        ErrorFactory.createError(ErrorCode.SDK_NOT_REGISTERED, "not registered"));
            }
        } catch (BackendException e) {
            finishUnregistration(e.getStatus());
        }
    }

    /**
     * Runs its body once per sync cycle. backendSynced blocks repeats until
     * finishSynchronization clears it. A failed device info publish does not stop the sync.
     */
    @Override
    public void synchronizeWithBackend() {
        try {
            try {
                // Queued device info is published on every call, even while a sync cycle is
                // already running.
                deviceInfoProvider.publish();
            } catch (DeviceInfoException e) {
            }
            if (!backendSynced) {
                // A mismatch found by checkMetaData is turned into a forced sync once. forceSync
                // then stays true until a sync ends with an OK status.
                if (metaDataError) {
                    forceSync = true;
                    // For example, with metaDataError true the first sync runs forced; if it
                    // fails, forceSync stays true and the next sync is forced too, although
                    // metaDataError is already false.
                    metaDataError = false;
                }
                // Set before the backend call. If synchronizeNeonFiles fails,
                // finishSynchronization clears it again, so a later call can retry.
                backendSynced = true;
                // Listeners hear the start before the backend call, so a failing call is followed
                // by the done event from finishSynchronization.
                notifySynchronizeStart();
                backend.synchronizeNeonFiles(forceSync);
            }
        } catch (BackendException e) {
            finishSynchronization(e.getStatus());
        }
    }

    @Override
    public void requestFile(SdkFile file) {
        requestFileWithOptions(file, null);
    }

    /**
     * Only available or rejected files can be requested. A null options list selects the call
     * without parameters. All errors, including runtime ones, are reported through
     * notifyRequestAddFileDone rather than thrown.
     */
    @Override
    public void requestFileWithOptions(SdkFile file, List options) {
        try {
            try {
                // Pending device info is pushed first; a failure there is ignored and does not
                // block the request.
                deviceInfoProvider.publish();
            } catch (DeviceInfoException e) {
            }
            FileState status = file.getStatus();
            if (status == FileState.available || status == FileState.rejected) {
                // The request names the file by its definition's project id and definition name;
                // requestRemoveFile instead names a deployed file by project id and file id.
                FileIdentifier identifier = new FileIdentifier(file.getFileDefinitionId().getProjectId(), file.getFileDefinitionId().getFileDefinitionName());
                if (options == null) {
                    backend.requestAddFile(identifier);
                } else {
                    backend.requestAddFileWithParams(identifier, options);
                }
            } else {
                notifyRequestAddFileDone(ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE,
                        "File has wrong state " + file.getStatus()));
                return;
            }
        } catch (BackendException error) {
            notifyRequestAddFileDone(error.getStatus());
        } catch (Exception e) {
            // Any other exception ends here as a plain GENERAL_ERROR created without message or
            // cause.
            notifyRequestAddFileDone(
                    ErrorFactory.createError(ErrorCode.GENERAL_ERROR));
        }
    }

    /**
     * Only deployed files are accepted. Errors are reported through notifyRequestRemoveFileDone
     * and never thrown.
     */
    @Override
    public void requestRemoveFile(SdkFile file) {
        try {
            try {
                deviceInfoProvider.publish();
            } catch (DeviceInfoException e) {
            }
            // Any state other than deployed is refused with WRONG_FILE_STATE before the backend is
            // called.
            if (file.getStatus() == FileState.deployed) {
                ShtFilename filename = new ShtFilename(file.getFileId().getProjectId(), file.getFileId().getFileId());
                backend.requestRemoveFile(filename);
            } else {
                notifyRequestRemoveFileDone(ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE,
                        "File has wrong state " + file.getStatus()));
                return;
            }
        } catch (FileNameException et) {
            // A FileNameException, whether from building the name or from the request, is reported
            // as GENERAL_ERROR with the cause kept.
            notifyRequestRemoveFileDone(ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                    "Error", et));
        } catch (BackendException error) {
            notifyRequestRemoveFileDone(error.getStatus());
        } catch (Exception e) {
            notifyRequestRemoveFileDone(ErrorFactory.createError(ErrorCode.GENERAL_ERROR));
        }
    }

    @Override
    public String getMobileAppInstanceId() {
        // Empty before registration and after cleanUp.
        return mobileAppInstanceId;
    }

    /**
     * The field is assigned before the write, so it holds the new value even when storage throws.
     */
    public void setMobileAppInstanceId(String mobileAppInstanceId) throws CoreException {
        try {
            this.mobileAppInstanceId = mobileAppInstanceId;
            storage.setStoredString(mobileAppInstanceId);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while store data", e);
        }
    }

    public String loadMobileAppInstanceId() throws CoreException {
        try {
            return storage.getStoredString();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while retrieve stored data", e);
        }
    }

    @Override
    public String getPendingRegistration() throws CoreException {
        // An empty string counts as pending here; only the null set by clearPendingRegistration or
        // a successful finishRegistration makes this throw.
        if (pendingRegistration != null) {
            return pendingRegistration;
        }
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                        "No pending registration found");
        throw new CoreException(status, "No pending registration found");
    }

    public void storeDeviceId(String deviceId) throws CoreException {
        try {
            // Kept as the storage label; loadDeviceId and configurePluginDeviceId read it back.
            storage.setLabel(deviceId);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while store data", e);
        }
    }

    public String loadDeviceId() throws CoreException {
        try {
            return storage.getLabel();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while retrieve stored data", e);
        }
    }

    public byte[] getDeviceIdBytes() throws CoreException {
        try {
            // The label is converted by ErrorFactory.toBytes; the CoreException keeps the status
            // but not the cause.
            return ErrorFactory.toBytes(loadDeviceId());
        } catch (EncodingException e) {
            throw new CoreException(e.getStatus(), "Error while getting device id");
        }
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    public boolean hasStoredData() throws CoreException {
        try {
            // True means storage holds initialized data; restoreState treats that as a registered
            // device.
            return storage.isInitialized();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    /**
     * Storage is written first; the field changes only if the write succeeds.
     */
    public void setRegistered(boolean registered) throws CoreException {
        try {
            storage.setFlag(registered);
            this.registered = registered;
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while setting stored data", e);
        }
    }

    @Override
    public boolean isLcProjectAddressingEnabled() {
        // LC project addressing is a mode manager setting; no storage write happens here.
        return interfaceManager.isEnabled();
    }

    @Override
    public void setLcProjectAddressingEnabled(boolean enabled) {
        interfaceManager.setEnabled(enabled);
    }

    @Override
    public void addFileInterface(SdkFile file) {
        // Hands the file to interfaceManager.refresh; no plugin or storage call is made here.
        interfaceManager.refresh(file);
    }

    @Override
    public String communicatePlugin(String data) throws CoreException {
        try {
            // Any exception, runtime ones included, becomes GENERAL_ERROR; the cause is kept in
            // the status but not attached to the CoreException.
            return plugin.resolveAlias(data);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                    "Error while communicate with the plugin", e);
            throw new CoreException(status, "Error while communicate with the plugin");
        }
    }

    @Override
    public void sendMessage(byte[] data, AuthKey authentication, TransportType interfaceType) throws CoreException {
        try {
            plugin.exchange(data, authentication, interfaceType);
        } catch (PluginException e) {
            SdkStatus2 status;
            // A full queue keeps its own status so the caller can tell it apart; every other
            // plugin error becomes GENERAL_ERROR.
            if (ResultCode.LC_MESSAGE_QUEUE_FULL.getValue()
                    == e.getStatus().getReason().getCode()) {
                status = e.getStatus();
            } else {
                status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                        "Error while sending message", e);
            }
            throw new CoreException(status, "Error while sending message", e);
        }
    }

    @Override
    public void sendPassword(byte[] data, TransportType interfaceType) throws CoreException {
        try {
            // Passwords use exchangeWithTimeout with a timeout argument of 0 and no authentication
            // key, unlike sendMessage.
            plugin.exchangeWithTimeout(data, interfaceType, 0L);
        } catch (PluginException e) {
            SdkStatus2 status;
            // Same rule as sendMessage, for the service queue.
            if (ResultCode.LC_SERVICE0_QUEUE_FULL.getValue()
                    == e.getStatus().getReason().getCode()) {
                status = e.getStatus();
            } else {
                status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                        "Error while sending password", e);
            }
            throw new CoreException(status, "Error while sending password", e);
        }
    }

    /**
     * Every info is queued. A send is started only when none is outstanding; otherwise
     * mergeDeviceInfo publishes the queued entry once the current upload has been answered.
     */
    public void storeAndSendDeviceInfo(DeviceInfo deviceInfo) throws CoreException {
        deviceInfo.hasAnyData();
        // Queued first, so that a publish, here or later in mergeDeviceInfo, can take this entry.
        deviceInfoProvider.enqueue(deviceInfo);
        if (!deviceInfoSending) {
            try {
                // For example, with two infos queued back to back, the first call publishes and
                // sendDeviceInfo sets the flag, so the second is only queued and goes out from
                // mergeDeviceInfo.
                deviceInfoProvider.publish();
            } catch (DeviceInfoException e) {
                throw new CoreException(e.getStatus(),
                        "Error while send device infos to backend");
            }
        }
    }

    /**
     * Marks an upload as in flight. The flag stays true until mergeDeviceInfo runs, which keeps
     * storeAndSendDeviceInfo from starting a second send meanwhile.
     */
    @Override
    public void sendDeviceInfo(DeviceInfo deviceInfo) throws CoreException {
        deviceInfoSending = true;
        try {
            // The upload's outcome is handled by mergeDeviceInfo, which clears the flag.
            backend.sendDeviceInfo(deviceInfo);
        } catch (BackendException e) {
            throw new CoreException(e.getStatus(),
                    "Error while send device infos to backend");
        }
    }

    @Override
    public void handleFileUpdate(DataPackage data) throws CoreException {
        try {
            // Each server data package is added through the file manager.
            fileManager.addFile(data);
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while handling file update from server");
        }
    }

    @Override
    public List getMigrationInfo() throws CoreException {
        try {
            // Migration info is the file manager's list of file descriptors.
            return fileManager.getFileDescriptors();
        } catch (FileException e) {
            throw new CoreException(e.getStatus(),
                    "Error while getting the migration info");
        }
    }

    /**
     * Errors are ignored, so shutdown always returns normally.
     */
    @Override
    public void shutdownPlugin() {
        try {
            // Shutdown is done by calling plugin.initialize; a plugin that was never created also
            // ends here without an error.
            plugin.initialize();
        } catch (Exception e) {
        }
    }

    @Override
    public void storeLcMessageFromReader(byte[] data, TransportType type, FileName filename)
            throws CoreException {
        try {
            // Stamped with the current mobileAppId and mobileAppInstanceId, so messages taken
            // before registration carry those unregistered values.
            lcMessageManager.enqueue(MessageType.HOST, MessageOrigin.LCPROJ, filename, mobileAppId, getMobileAppInstanceId(), type, data);
        } catch (BufferException e) {
            throw new CoreException(e.getStatus(),
                    "Error while store LC message from reader");
        }
    }

    @Override
    public void storeLcMessageFromMobile(byte[] data, MessageOrigin origin, FileName filename) throws CoreException {
        try {
            // LCPROJ messages must name a file; other origins may pass a null filename.
            if (origin == MessageOrigin.LCPROJ && filename == null) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER,
                        "Filename must be valid");
                throw new CoreException(status, "Error while store LC message from mobile");
            }
            // Mobile messages are stored as MOB with TransportType.UNKNOWN, where reader messages
            // carry HOST, LCPROJ and their real transport.
            lcMessageManager.enqueue(MessageType.MOB, origin, filename, mobileAppId, getMobileAppInstanceId(),
                    TransportType.UNKNOWN, data);
        } catch (BufferException e) {
            throw new CoreException(e.getStatus(),
                    "Error while store LC message from mobile");
        }
    }

    @Override
    public void storeLcMessage(LcMessage message) throws CoreException {
        try {
            // Writes the message record straight to storage, not through the message buffer.
            storage.addStoredRecord(message);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while store LC Message");
        }
    }

    @Override
    public int markLcMessagePending(int messageId) throws CoreException {
        try {
            return storage.getStoredInt(messageId);
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while mark LC Message as pending");
        }
    }

    @Override
    public JSONArray fetchPendingLcMessages() throws CoreException {
        // Unwrapped read straight from storage, unlike getPendingLcMessages, which goes through
        // the buffer and wraps its errors.
        return storage.getStoredJson();
    }

    @Override
    public int getLcMessageCounter() throws CoreException {
        try {
            // Counter kept in storage; getLcMessageCount instead returns the buffer's size.
            return storage.getLcMessageCounter();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public int removePendingLcMessages() throws CoreException {
        try {
            return storage.removePendingLcMessages();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while remove pending lc messages");
        }
    }

    @Override
    public void markLcMessagesPending() throws CoreException {
        try {
            lcMessageManager.trim();
        } catch (BufferException e) {
            throw new CoreException(e.getStatus(), "Error while mark LC messages pending");
        }
    }

    @Override
    public JSONArray getPendingLcMessages() throws CoreException {
        try {
            return lcMessageManager.getMessages();
        } catch (BufferException e) {
            throw new CoreException(e.getStatus(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public void clearPendingLcMessages() throws CoreException {
        try {
            lcMessageManager.removeSent();
        } catch (BufferException e) {
            throw new CoreException(e.getStatus(), "Error while remove pending Lc Messages");
        }
    }

    @Override
    public int getLcMessageCount() {
        return lcMessageManager.size();
    }

    /**
     * Storage is written first; the cached counter changes only if the write succeeds.
     */
    @Override
    public void setMetadataVersion(long version) throws CoreException {
        try {
            storage.setMessageCounter(version);
            metadataVersion = version;
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(), "Error while store data", e);
        }
    }

    /**
     * Returns the cached value set by restoreState or setMetadataVersion, without reading
     * storage.
     */
    @Override
    public long getMetadataVersion() {
        return metadataVersion;
    }

    public long loadMetadataVersion() throws CoreException {
        try {
            // Reads the counter that setMetadataVersion writes with setMessageCounter; only
            // restoreState copies it into the cached field.
            return storage.getMessageCounter();
        } catch (SerializationException e) {
            throw new CoreException(e.getStatus(),
                    "Error while retrieve stored data", e);
        }
    }

    @Override
    public void addNeonFileListener(TelmerexNeonFileEventListener listener) {
        // Listener registration is forwarded to the dispatcher unchanged; the notify methods below
        // deliver events through the same dispatcher.
        eventDispatcher.addNeonFileListener(listener);
    }

    @Override
    public void removeNeonFileListener(TelmerexNeonFileEventListener listener) {
        eventDispatcher.removeNeonFileListener(listener);
    }

    @Override
    public void addReaderListener(ReaderEventListener listener) {
        eventDispatcher.addReaderListener(listener);
    }

    @Override
    public void removeReaderListener(ReaderEventListener listener) {
        eventDispatcher.removeReaderListener(listener);
    }

    @Override
    public void addLcMessageListener(TelmerexReaderEventListener listener) {
        eventDispatcher.addLcMessageListener(listener);
    }

    @Override
    public void removeLcMessageListener(TelmerexReaderEventListener listener) {
        eventDispatcher.removeLcMessageListener(listener);
    }

    @Override
    public void addSdkListener(TelmerexMobileSdkEventListener listener) {
        eventDispatcher.addSdkListener(listener);
    }

    @Override
    public void removeSdkListener(TelmerexMobileSdkEventListener listener) {
        eventDispatcher.removeSdkListener(listener);
    }

    @Override
    public void addBackendListener(TelmerexMobileSdkRegistrationEventListener listener) {
        eventDispatcher.addBackendListener(listener);
    }

    @Override
    public void removeBackendListener(TelmerexMobileSdkRegistrationEventListener listener) {
        eventDispatcher.removeBackendListener(listener);
    }

    @Override
    public void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        eventDispatcher.addSynchronizeListener(listener);
    }

    @Override
    public void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        eventDispatcher.removeSynchronizeListener(listener);
    }

    @Override
    public void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        eventDispatcher.addPasswordListener(listener);
    }

    @Override
    public void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        eventDispatcher.removePasswordListener(listener);
    }

    @Override
    public void removeBaseListener(TelmerexMobileSdkBaseEventListener listener) {
        // Base listeners have only a removal method here, mapped to the dispatcher's
        // removeListener.
        eventDispatcher.removeListener(listener);
    }

    /**
     * Called with the outcome of a device info upload. With nothing current, nothing happens. On
     * failure the same info goes back to the front of the queue, so the next publish retries it
     * first. On success only the non-null fields of the diff are written; for example, a diff that
     * carries only a push token changes only the stored push token. Every exception here is
     * swallowed, and the sending flag is always cleared unless the next upload has been started.
     */
    @Override
    public void mergeDeviceInfo(SdkStatus2 result) {
        try {
            // Cleared on entry, so each early return below leaves no upload marked as in flight.
            deviceInfoSending = false;
            DeviceInfo toUpload = deviceInfoProvider.getCurrent();
            if (toUpload == null) {
                return;
            }
            if (!result.isOk()) {
                // The failed entry is put back but not republished here; the next publish, such as
                // from synchronizeWithBackend, a file request or a new queued info, retries it.
                deviceInfoProvider.addFirst(toUpload);
                return;
            }
            // getDeviceInfo gives the SDK-side view; the diff keeps only what the upload changes,
            // and only that is written below.
            toUpload = DeviceInfo.diff(getDeviceInfo(), toUpload);
            if (toUpload.hasAnyData()) {
                if (toUpload.getVendor() != null) {
                    // The vendor value is stored through setSerialNumber.
                    storage.setSerialNumber(toUpload.getVendor());
                }
                if (toUpload.getModel() != null) {
                    storage.setDeviceModel(toUpload.getModel());
                }
                if (toUpload.getOsVersion() != null) {
                    storage.setOsVersion(toUpload.getOsVersion());
                }
                if (toUpload.getSdkVersion() != null) {
                    storage.setSdkVersion(toUpload.getSdkVersion());
                }
                if (toUpload.getPushType() != null) {
                    storage.setCertificateData(toUpload.getPushType());
                }
                if (toUpload.getPushToken() != null) {
                    storage.setPushToken(toUpload.getPushToken());
                }
                if (toUpload.getInterfaces() != null) {
                    storage.setStoredFile(toUpload.getInterfaces());
                }
                if (toUpload.getOsType() != null) {
                    storage.setStoredMeta(toUpload.getOsType());
                }
                if (toUpload.getSecurityCategory() != null) {
                    // A changed security category updates the protection level that getCategory
                    // and cleanUp read.
                    storage.setProtectionLevel(toUpload.getSecurityCategory());
                }
            }
            // Cleared before publish so that sendDeviceInfo, reached through publish, can mark the
            // next upload as in flight.
            deviceInfoSending = false;
            // Moves on to the next queued entry, so uploads run one after another.
            deviceInfoProvider.publish();
        } catch (DeviceInfoException | SerializationException | CoreException e) {
            // Any failure from the diff, the storage writes or publish ends here with the flag
            // cleared and no event fired.
            deviceInfoSending = false;
        }
    }

    @Override
    public void ignoreError(SdkStatus2 status) {
    }

    @Override
    public void notifyRequestAddFileDone(SdkStatus2 status) {
        eventDispatcher.notifyBackendRequestAddNeonFileDone(status);
    }

    @Override
    public void notifyRequestRemoveFileDone(SdkStatus2 status) {
        eventDispatcher.notifyBackendRequestRemoveNeonFileDone(status);
    }

    @Override
    public void notifyReaderReadFile(SdkFile file, TransportType interfaceType,
                                     long readerId, long mobileId) {
        // Reader events are forwarded to the dispatcher unchanged.
        eventDispatcher.notifyReaderReadNeonFile(file, interfaceType, readerId, mobileId);
    }

    @Override
    public void notifyReaderReadSubFile(SubFile type, SdkFile targetFile,
                                        TransportType interfaceType, long readerId, long mobileId) {
        eventDispatcher.notifyReaderReadNeonSubFile(type, targetFile, interfaceType,
                readerId, mobileId);
    }

    @Override
    public void notifyReaderWriteFile(SdkFile file, TransportType interfaceType,
                                      long readerId, long mobileId) {
        eventDispatcher.notifyReaderWriteNeonFile(file, interfaceType, readerId, mobileId);
    }

    @Override
    public void notifyReaderWriteSubFile(SubFile type, SdkFile targetFile,
                                         TransportType interfaceType, long readerId, long mobileId) {
        eventDispatcher.notifyReaderWriteNeonSubFile(type, targetFile, interfaceType,
                readerId, mobileId);
    }

    @Override
    public void notifyMessage(byte[] data, AuthKey auth, TransportType interfaceType) {
        eventDispatcher.notifyReaderLcMessage(data, auth, interfaceType);
    }

    @Override
    public void notifyReaderLcMessagePolling(AuthKey auth, TransportType interfaceType) {
        eventDispatcher.notifyReaderLcMessagePolling(auth, interfaceType);
    }

    @Override
    public void notifyReaderConnect(UUID readerUuid, long timestamp, int mobileAppId,
                                    TransportType interfaceType) {
        eventDispatcher.notifyReaderConnect(readerUuid, timestamp, mobileAppId, interfaceType);
    }

    @Override
    public void notifyReaderConnectProject(UUID readerUuid, long timestamp, int projectId,
                                           TransportType interfaceType) {
        eventDispatcher.notifyReaderConnectProject(readerUuid, timestamp, projectId, interfaceType);
    }

    @Override
    public void notifyReaderConnectFailed(SdkStatus2 error, UUID readerUuid, TransportType interfaceType) {
        eventDispatcher.notifyReaderConnectFailed(error, readerUuid, interfaceType);
    }

    @Override
    public void notifyReaderDisconnect(UUID readerUuid, TransportType interfaceType) {
        eventDispatcher.notifyReaderDisconnect(readerUuid, interfaceType);
    }

    @Override
    public void notifyReaderAddedLcMessage(TransportType interfaceType) {
        // Reports the current buffer size with the event.
        int count = getLcMessageCount();
        eventDispatcher.notifyReaderAddedLcMessage(count, interfaceType);
    }

    @Override
    public void setPendingRegistration(SdkStatus2 status, String reader) {
        // The reader string becomes pendingRegistration, which finishRegistration later passes to
        // register as the mobile app instance id; the flag lets confirmRegistration proceed.
        awaitingRegistration = true;
        pendingRegistration = reader;
        eventDispatcher.notifyBackendRegistrationInitialized(status);
    }

    @Override
    public void clearPendingRegistration(SdkStatus2 status) {
        // After this, getPendingRegistration throws and confirmRegistration reports an error
        // instead of calling the backend.
        awaitingRegistration = false;
        pendingRegistration = null;
        eventDispatcher.notifyBackendRegistrationInitialized(status);
    }

    /**
     * Pending data is cleared only when register succeeds. pendingPushToken and pendingPushType
     * are kept in either case. On failure the status is replaced by the error, the finished event
     * still fires through finally, and the exception propagates.
     */
    @Override
    public void finishRegistration(SdkStatus2 status, String deviceId) throws CoreException {
        try {
            try {
                // Registers with the registrationId of the last start and the pending values;
                // pendingRegistration becomes the mobile app instance id, and deviceId the stored
                // label.
                register(registrationId, pendingRegistration, pendingPushToken, pendingPushType,
                        pendingInterfaces, deviceId);
                pendingRegistration = null;
                pendingInterfaces = null;
                awaitingRegistration = false;
            } catch (CoreException e) {
                status = e.getStatus();
                throw new CoreException(e.getStatus(), "Error while finishing registration",
                        e);
            }
        } finally {
            eventDispatcher.notifyBackendRegistrationFinished(status);
        }
    }

    @Override
    public void notifyRegistrationError(SdkStatus2 status) {
        // Fires the same finished event as finishRegistration but leaves the pending values and
        // awaitingRegistration unchanged.
        eventDispatcher.notifyBackendRegistrationFinished(status);
    }

    /**
     * Local data is wiped for an OK status or a remote backend error only; a failure while wiping
     * is ignored. The unregistered event fires in every case.
     */
    @Override
    public void finishUnregistration(SdkStatus2 status) {
        // For example, an OK status wipes files, modes and the database; a failure status with any
        // code other than BACKEND_REMOTE_ERROR keeps local data.
        if (status.isOk() || status.getCode() == SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR) {
            try {
                cleanUp();
            } catch (CoreException e) {
            }
        }
        eventDispatcher.notifyBackendUnregistered(status);
    }

    @Override
    public void notifyActivated(long appId, AddressingMode2 appMode, TransportType interfaceType) {
        eventDispatcher.notifyRfInterfaceActivated(appId, appMode, interfaceType);
    }

    @Override
    public void notifyDeactivated(long appId, AddressingMode2 appMode, TransportType interfaceType) {
        eventDispatcher.notifyRfInterfaceDeactivated(appId, appMode, interfaceType);
    }

    /**
     * The mode manager is updated before listeners are told, so a listener that queries interface
     * state sees the new value.
     */
    @Override
    public void notifyInterfaceEvent(TransportType interfaceType, DeviceStatus deviceStatus) {
        interfaceManager.updateState(interfaceType, deviceStatus);
        eventDispatcher.notifyRfInterfaceChanged(interfaceType, deviceStatus);
    }

    public void notifySynchronizeStart() {
        // Fired by synchronizeWithBackend just before the backend call.
        eventDispatcher.notifyBackendSynchronizeStart();
    }

    /**
     * An OK status starts the backend; any other status, or a start failure, ends the sync cycle.
     */
    @Override
    public void onNeonFilesSynchronized(SdkStatus2 status) {
        if (status.isOk()) {
            try {
                // The second step runs only after an OK first step; onLcMessagesSynchronized then
                // ends the cycle.
                backend.synchronizeLcMessages();
            } catch (BackendException e) {
                finishSynchronization(e.getStatus());
            }
        } else {
            finishSynchronization(status);
        }
    }

    @Override
    public void onLcMessagesSynchronized(SdkStatus2 status) {
        // Ends the cycle whether the LC message step succeeded or not.
        finishSynchronization(status);
    }

    /**
     * forceSync is cleared only when the sync ended OK. backendSynced is always cleared, so the
     * next synchronizeWithBackend runs again.
     */
    @Override
    public void finishSynchronization(SdkStatus2 status) {
        if (status.isOk()) {
            forceSync = false;
        }
        backendSynced = false;
        eventDispatcher.notifyBackendSynchronizeDone(status);
    }

    @Override
    public void notifyFileChanged(SdkFile file) {
        eventDispatcher.notifyBackendNeonFileChanged(file);
    }

    @Override
    public void notifyReaderPasswordRequest(byte[] data, TransportType interfaceType) {
        eventDispatcher.notifyReaderPasswordRequest(data, interfaceType);
    }

    @Override
    public void notifyReaderFound(TransportType transportType, ReaderReport report) {
        eventDispatcher.notifyReaderFound(report);
    }

    /**
     * The flag is flipped first because the backend receives it. On failure it is restored, so the
     * field still matches what the backend was last given.
     */
    @Override
    public void disableCertificatePinning() throws CoreException {
        // No backend call when pinning is already off.
        if (certificatePinning) {
            certificatePinning = false;
            try {
                backend.setCertificates(certificatePinning, getCertificates());
            } catch (BackendException e) {
                certificatePinning = true;
                throw new CoreException(e.getStatus(),
                        "Error while disable certificate pinning");
            }
        }
    }

    /**
     * Mirrors disableCertificatePinning: flip first, then restore on failure.
     */
    @Override
    public void enableCertificatePinning() throws CoreException {
        // No backend call when pinning is already on.
        if (!certificatePinning) {
            certificatePinning = true;
            try {
                backend.setCertificates(certificatePinning, getCertificates());
            } catch (BackendException e) {
                certificatePinning = false;
                throw new CoreException(e.getStatus(),
                        "Error while enable certificate pinning");
            }
        }
    }

    @Override
    public boolean isCertificatePinningEnabled() {
        // Starts true and changes only through the enable and disable methods.
        return certificatePinning;
    }
}
