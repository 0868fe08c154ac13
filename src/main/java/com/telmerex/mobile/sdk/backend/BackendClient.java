/*
 * Sends the SDK's back-end operations, from registration through file and message synchronisation
 * to result reporting. The constructor starts a dedicated HandlerThread and keeps a Handler on its
 * looper. initialize then validates the server URL and builds the BackendConnection with that
 * handler. It also creates one request object per operation, each bound to this client and to one
 * of the listeners. Every public operation follows the same path: it checks that initialize has
 * succeeded, validates its arguments, and has its request object build the JSON body. It then
 * calls sendRequest with that same object as the handler. Any exception is turned into an
 * SdkStatus2 and passed to the operation's listener rather than thrown, so initialize must succeed
 * before any operation can send.
 */
package com.telmerex.mobile.sdk.backend;

import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.config.ConfigurationException;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.DeviceIdHandler;
import com.telmerex.mobile.sdk.callback.FileDefinitionHandler;
import com.telmerex.mobile.sdk.callback.FileNameHandler;
import com.telmerex.mobile.sdk.callback.InstanceRequest;
import com.telmerex.mobile.sdk.callback.MessagesHandler;
import com.telmerex.mobile.sdk.callback.RegistrationHandler;
import com.telmerex.mobile.sdk.callback.RegistrationRequest;
import com.telmerex.mobile.sdk.callback.StatusHandler;
import com.telmerex.mobile.sdk.callback.SyncTask;
import com.telmerex.mobile.sdk.filecontract.FileAccess;
import com.telmerex.mobile.sdk.filecontract.FileConverter;
import com.telmerex.mobile.sdk.filecontract.FileSession;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.json.OsType;
import com.telmerex.mobile.sdk.json.PushType2;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.listener.DeviceInfoCallback;
import com.telmerex.mobile.sdk.listener.HceControl;
import com.telmerex.mobile.sdk.listener.HceStateListener;
import com.telmerex.mobile.sdk.listener.LcMessageCallback;
import com.telmerex.mobile.sdk.listener.OperationResultCallback;
import com.telmerex.mobile.sdk.listener.RfCallback;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.network.BackendConnection;
import com.telmerex.mobile.sdk.network.JsonUtils;

import java.security.cert.Certificate;
import java.util.List;

import org.json.JSONObject;

public final class BackendClient {
    /**
     * Handler bound to the looper of the thread started in the constructor; it is passed to
     * BackendConnection in initialize.
     */
    private final Handler backendHandler;
    private final HceControl eventCallback;
    private final RfCallback rfCallback;
    private final LcMessageCallback lcMessageCallback;
    private final HceStateListener fileResultCallback;
    private final DeviceInfoCallback deviceInfoCallback;
    private final OperationResultCallback operationResultCallback;
    /**
     * Stays null until initialize gets as far as building the connection; checkInitialized treats
     * null as "not initialized".
     */
    private BackendConnection backendConfig;
    private final FileAccess deviceStorage;
    private final FileConverter keyStore;
    private final FileSession settingsStore;
    /**
     * Each request object both builds its operation's JSON body and is the handler passed to
     * sendRequest for that body. All of them stay null until initialize succeeds.
     */
    private RegistrationHandler initiateRegistrationRequest;
    private DeviceIdHandler registerRequest;
    private InstanceRequest unregisterRequest;
    private SyncTask synchronizeFilesRequest;
    private MessagesHandler synchronizeMessagesRequest;
    private RegistrationRequest updateDeviceInfoRequest;
    private FileDefinitionHandler addFileRequest;
    private FileNameHandler removeFileRequest;
    private StatusHandler lastOperationRequest;

    public BackendClient(HceControl eventCallback, RfCallback rfCallback, LcMessageCallback lcMessageCallback, HceStateListener fileResultCallback,
                         DeviceInfoCallback deviceInfoCallback, OperationResultCallback operationResultCallback, FileAccess deviceStorage,
                         FileConverter keyStore, FileSession settingsStore) {
        // The thread has to be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        HandlerThread t = new HandlerThread("TelmerexMobileSdkBackendHandlerThread");
        t.start();
        backendHandler = new Handler(t.getLooper());
        this.eventCallback = eventCallback;
        this.rfCallback = rfCallback;
        this.lcMessageCallback = lcMessageCallback;
        this.fileResultCallback = fileResultCallback;
        this.deviceInfoCallback = deviceInfoCallback;
        this.operationResultCallback = operationResultCallback;
        this.deviceStorage = deviceStorage;
        this.keyStore = keyStore;
        this.settingsStore = settingsStore;
        // Explicit null so that operations called before initialize fail in checkInitialized with
        // GENERAL_ERROR.
        this.backendConfig = null;
    }

    public void initialize(String telmerexServerUrl, String backendUser, String backendPassword, boolean useCertificatePinning,
                           Certificate[] trustedRootCertificates, String sdkVersion) throws ConfigurationException {
        // Nulls become empty strings. An empty URL is then rejected by normalizeServerUrl, while
        // an empty user and password are passed on as they are.
        if (telmerexServerUrl == null) { telmerexServerUrl = ""; }
        if (backendUser == null) { backendUser = ""; }
        if (backendPassword == null) { backendPassword = ""; }

        try {
            // The version is checked before the URL, so with both invalid the error names
            // sdkVersion.
            requireNonEmpty(sdkVersion, "sdkVersion");
            telmerexServerUrl = normalizeServerUrl(telmerexServerUrl);

            String backendUrl = telmerexServerUrl + "v5/sdk";

            // The connection is built first because the synchronisation task below receives it in
            // its constructor.
            backendConfig = new BackendConnection(backendHandler, backendUrl, backendUser, backendPassword, useCertificatePinning,
                    trustedRootCertificates, sdkVersion);
            initiateRegistrationRequest = new RegistrationHandler(this, eventCallback);
            registerRequest = new DeviceIdHandler(this, eventCallback);
            unregisterRequest = new InstanceRequest(this, eventCallback);
            synchronizeFilesRequest = new SyncTask(this, rfCallback, deviceStorage, keyStore, backendConfig);
            synchronizeMessagesRequest = new MessagesHandler(this, lcMessageCallback, settingsStore);
            updateDeviceInfoRequest = new RegistrationRequest(this, deviceInfoCallback);
            addFileRequest = new FileDefinitionHandler(this, fileResultCallback);
            removeFileRequest = new FileNameHandler(this, fileResultCallback);
            lastOperationRequest = new StatusHandler(this, operationResultCallback);
        } catch (BackendException bex) {
            throw new ConfigurationException(bex.getStatus());
        }
    }

    /**
     * Validates, builds the registration body, starts the event callback and sends. Any failure,
     * including a failing start, is reported through onInitiateRegistrationFailed.
     */
    public void initiateRegistration(long mobileAppId, String pushToken,
                                     PushType2 pushType, String publicRegistrationId, RfInterfaces supportedRfInterfaces,
                                     ConfirmationMethod confirmMethod, String sdkVersion, OsType osType,
                                     String osVersion, String phoneVendor, String phoneModel,
                                     SecurityCategory2 securityCategory) {
        final String methodName = "initiateRegistration";

        try {
            checkInitialized();
            checkInitiateRegistrationParameters(pushType, publicRegistrationId, supportedRfInterfaces,
                    confirmMethod, sdkVersion, osType, securityCategory);

            JSONObject request = initiateRegistrationRequest.buildRegistrationRequest(mobileAppId, pushToken,
                    pushType, publicRegistrationId, supportedRfInterfaces, confirmMethod, sdkVersion, osType,
                    osVersion, phoneVendor, phoneModel, securityCategory);

            // If start fails, its status is rethrown as a BackendException, so the request is
            // never sent and the failure goes through the common catch below.
            try {
                eventCallback.start();
            } catch (CallbackException ex) {
                throw new BackendException(ex.getStatus());
            }

            backendConfig.sendRequest(methodName, request, initiateRegistrationRequest);
            // setActive(true) is reached only when sendRequest returns without throwing; on any
            // earlier failure the flag is not set here.
            eventCallback.setActive(true);
        } catch (Exception ex) {
            // JsonUtils.classifyError maps the exception to a status, receiving BACKEND_ERROR as
            // the code. Every operation below uses the same mapping.
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);

            // The failure is reported only when an event callback was supplied; the second
            // argument is always false on this path.
            if (eventCallback != null) {
                eventCallback.onInitiateRegistrationFailed(sdkStatus, false);
            }
        }
    }

    /**
     * Requires a non-empty instance id and a non-null token; failures go to onRegisterFailed.
     */
    public void register(String mobileAppInstanceId, String token) {
        final String methodName = "register";

        try {
            checkInitialized();
            // The token is checked only for null, so an empty value passes.
            checkRegisterParameters(mobileAppInstanceId, token);
            JSONObject request = registerRequest.buildTokenRequest(mobileAppInstanceId, token);
            backendConfig.sendRequest(methodName, request, registerRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            eventCallback.onRegisterFailed(sdkStatus);
        }
    }

    /**
     * Only the instance id is validated; any failure is reported through onUnregisterDone with the
     * classified status.
     */
    public void unregister(String mobileAppInstanceId) {
        final String methodName = "unregister";

        try {
            checkInitialized();
            checkUnregisterParameters(mobileAppInstanceId);
            JSONObject request = unregisterRequest.buildInstanceRequest(mobileAppInstanceId);
            backendConfig.sendRequest(methodName, request, unregisterRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            eventCallback.onUnregisterDone(sdkStatus);
        }
    }

    /**
     * The full-sync flag is passed to the request builder as given. Failures, including "not
     * initialized", go to the RF callback's onStatus.
     */
    public void synchronizeNeonFiles(String mobileAppInstanceId, boolean isFullSync) {
        final String methodName = "synchronizeNeonFiles";

        try {
            checkInitialized();
            checkSynchronizeNeonFilesParameters(mobileAppInstanceId);
            // The third argument is always null from this entry point.
            JSONObject request = synchronizeFilesRequest.buildSyncRequest(mobileAppInstanceId, isFullSync, null);
            backendConfig.sendRequest(methodName, request, synchronizeFilesRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            rfCallback.onStatus(sdkStatus);
        }
    }

    /**
     * Validates only the instance id; failures are reported through onLcMessageResult.
     */
    public void synchronizeLcMessages(String mobileAppInstanceId) {
        final String methodName = "synchronizeLcMessages";

        try {
            checkInitialized();
            checkSynchronizeLcMessagesParameters(mobileAppInstanceId);
            JSONObject request = synchronizeMessagesRequest.buildMessagesRequest(mobileAppInstanceId);
            backendConfig.sendRequest(methodName, request, synchronizeMessagesRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            lcMessageCallback.onLcMessageResult(sdkStatus);
        }
    }

    /**
     * Only the instance id is validated. Interfaces, push data, versions, device data and security
     * category go to the builder unchecked and may be null.
     */
    public void updateDeviceInfo(String mobileAppInstanceId, RfInterfaces supportedRfInterfaces,
                                 String pushToken, PushType2 pushType, String sdkVersion, String osVersion,
                                 String phoneVendor, String phoneModel, OsType osType, SecurityCategory2 securityCategory) {
        final String methodName = "updateDeviceInfo";

        try {
            checkInitialized();
            checkUpdateDeviceInfoParameters(mobileAppInstanceId);
            JSONObject request = updateDeviceInfoRequest.buildRegistrationRequest(mobileAppInstanceId, supportedRfInterfaces,
                    pushToken, pushType, sdkVersion, osVersion, phoneVendor, phoneModel, osType, securityCategory);
            backendConfig.sendRequest(methodName, request, updateDeviceInfoRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            deviceInfoCallback.onStatus(sdkStatus);
        }
    }

    /**
     * The data list is passed on without a null or size check; only the instance id and file
     * identifier are validated.
     */
    public void requestAddFile(String mobileAppInstanceId, FileIdentifier fileDefinitionIdentifier, List data) {
        final String methodName = "requestAddFile";

        try {
            checkInitialized();
            checkAddFileParameters(mobileAppInstanceId, fileDefinitionIdentifier, data);
            JSONObject request = addFileRequest.buildFileDefinitionRequest(mobileAppInstanceId, fileDefinitionIdentifier, data);
            backendConfig.sendRequest(methodName, request, addFileRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            // Add-file failures go to onRequestAddFileDone on the same listener that remove-file
            // failures use.
            fileResultCallback.onRequestAddFileDone(sdkStatus);
        }
    }

    /**
     * Requires a non-empty instance id and a non-null file name; failures go to
     * onRequestRemoveFileDone.
     */
    public void requestRemoveFile(String mobileAppInstanceId, ShtFilename fileName) {
        final String methodName = "requestRemoveFile";

        try {
            checkInitialized();
            checkRemoveFileParameters(mobileAppInstanceId, fileName);
            JSONObject request = removeFileRequest.buildFileNameRequest(mobileAppInstanceId, fileName);
            backendConfig.sendRequest(methodName, request, removeFileRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            fileResultCallback.onRequestRemoveFileDone(sdkStatus);
        }
    }

    /**
     * Requires a non-empty instance id and correlation id and a non-null status object, which is
     * passed to the status builder.
     */
    public void lastOperationResult(String mobileAppInstanceId, String correlationId, JSONObject status) {
        final String methodName = "lastOperationResult";

        try {
            checkInitialized();
            checkLastOperationParameters(mobileAppInstanceId, correlationId, status);
            JSONObject request = lastOperationRequest.buildStatusRequest(mobileAppInstanceId, correlationId, status);
            backendConfig.sendRequest(methodName, request, lastOperationRequest);
        } catch (Exception ex) {
            SdkStatus2 sdkStatus = JsonUtils.classifyError(SdkStatus2.StatusCode.BACKEND_ERROR, ex);
            // Failures of this call are reported through onOperationResult with the classified
            // status.
            operationResultCallback.onOperationResult(sdkStatus);
        }
    }

    /**
     * The push token, OS version, phone vendor and phone model are not checked here, so they may
     * be null or empty.
     */
    void checkInitiateRegistrationParameters(PushType2 pushType, String publicRegistrationId, RfInterfaces rfInterfaces,
                                             ConfirmationMethod confirmMethod, String sdkVersion, OsType osType,
                                             SecurityCategory2 securityCategory) throws BackendException {
        // The checks run in this order and the first failure throws, so only one parameter is
        // named per error.
        requireNonNull(pushType, "pushType");
        requireNonEmpty(publicRegistrationId, "publicRegistrationId");
        requireNonNull(rfInterfaces, "supportedRfInterfaces");
        requireNonNull(confirmMethod, "confirmationMethod");
        requireNonEmpty(sdkVersion, "sdkVersion");
        requireNonNull(osType, "osType");
        requireNonNull(securityCategory, "securityCategory");
    }

    /**
     * Both checks throw INVALID_BACKEND_PARAMETERS; an empty instance id is reported before a null
     * token.
     */
    void checkRegisterParameters(String mobileAppInstanceId, String token) throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonNull(token, "token");
    }

    void checkUnregisterParameters(String mobileAppInstanceId) throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void checkSynchronizeNeonFilesParameters(String mobileAppInstanceId) throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void checkSynchronizeLcMessagesParameters(String mobileAppInstanceId) throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * The data argument is accepted but not checked, so an empty or null list passes.
     */
    void checkAddFileParameters(String mobileAppInstanceId, FileIdentifier fileDefinitionIdentifier, List data)
            throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonNull(fileDefinitionIdentifier, "fileDefinitionIdentifier");
    }

    void checkRemoveFileParameters(String mobileAppInstanceId, ShtFilename fileName) throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonNull(fileName, "fileName");
    }

    void checkUpdateDeviceInfoParameters(String mobileAppInstanceId) throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * Both identifiers must be non-empty strings, while the status only has to be non-null, so an
     * empty JSONObject passes.
     */
    void checkLastOperationParameters(String mobileAppInstanceId, String correlationId, JSONObject status)
            throws BackendException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonEmpty(correlationId, "correlationId");
        requireNonNull(status, "status");
    }

    /**
     * Rejects only null and "", so a whitespace-only value such as " " passes. The error text
     * names the parameter.
     */
    void requireNonEmpty(String parameter, String parameterName) throws BackendException {
        if (parameter == null || "".equals(parameter)) {
            throw JsonUtils.createBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + parameterName + " must not be empty or null");
        }
    }

    /**
     * Throws INVALID_BACKEND_PARAMETERS with the parameter name when the value is null; empty
     * values pass.
     */
    void requireNonNull(Object parameter, String parameterName) throws BackendException {
        if (parameter == null) {
            throw JsonUtils.createBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + parameterName + " must not be null");
        }
    }

    String normalizeServerUrl(String telmerexServerUrl) throws BackendException {
        requireNonEmpty(telmerexServerUrl, "telmerexServerUrl");

        // The first check lets "   " through; after trimming it becomes "" and the second check
        // rejects it.
        String parameter = telmerexServerUrl.trim();
        requireNonEmpty(parameter, "telmerexServerUrl");
        if (parameter.startsWith("https://")) {
            if (!parameter.endsWith("/")) {
                parameter = parameter + "/";
            }
        } else {
            throw JsonUtils.createBackendError(ResultCode.INVALID_BACKEND_PARAMETERS, "only https URLs are allowed");
        }

        return parameter;
    }

    /**
     * Throws GENERAL_ERROR when no connection exists. Throws INVALID_BACKEND_PARAMETERS when the
     * connection's base URL is null or equals "/sdk". Every public operation calls this first.
     */
    void checkInitialized() throws BackendException {
        if (backendConfig != null) {
            if (backendConfig.getBaseUrl() == null || "/sdk".equals(backendConfig.getBaseUrl())) {
                throw JsonUtils.createBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                        "back-end URL must not be empty or null");
            }
        } else {
            throw JsonUtils.createBackendError(ResultCode.GENERAL_ERROR, "not initialized");
        }
    }
}
