package com.telmerex.mobile.sdk.impl;

import android.app.Service;
import android.content.Context;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileParameter;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkException2;
import com.telmerex.mobile.sdk.convert.ErrorMapper;
import com.telmerex.mobile.sdk.convert.ReaderReportMapper;
import com.telmerex.mobile.sdk.convert.NeonFileImpl;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.ParameterPair;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.FileState;
import com.telmerex.mobile.sdk.model2.MessageOrigin;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.model2.SdkFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Public entry point of the SDK. Each call is forwarded to one controller, and controller
 * SdkException2 errors are turned into the public SdkException. Methods that return or set state
 * throw. Asynchronous requests (registration, file requests, reader connection) report failures
 * through controller notifications instead.
 */
public class SdkManagerImpl implements TelmerexMobileSdkManager {
    private static final Object lock = new Object();

    private static TelmerexMobileSdkManager instance;
    private static Context appContext;
    private final Callback core;
    /**
     * Shared by setNeonFileActive and setRfInterfaceActive so their changes do not interleave.
     */
    private final Object neonFileLock;

    /**
     * setContext must stay ahead of initialize() so the controller has its context when it
     * initializes.
     */
    private SdkManagerImpl(Context applicationContext) throws SdkException {
        this.core = new SdkController();
        this.core.setContext(applicationContext);
        this.neonFileLock = new Object();
        try {
            core.initialize();
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        }
    }

    /**
     * Returns the process-wide manager and creates it on the first call. Once an instance exists
     * the context argument is not looked at, so even a null context is accepted.
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws SdkException {
        TelmerexMobileSdkManager local = instance;
        // Checked once without the lock and again under it, so only one thread constructs the
        // instance.
        if (local == null) {
            synchronized (lock) {
                local = instance;
                if (local == null) {
                    if (context == null) {
                        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                        SdkStatus sdkStatus = ErrorMapper.toStatus(SdkError.GENERAL_ERROR, status);
                        throw new SdkException(sdkStatus);
                    }

                    // The application context is stored rather than the caller's, so the singleton
                    // does not hold on to an activity.
                    appContext = context.getApplicationContext();
                    if (appContext == null && context instanceof Service) {
                        // a service may not yet have an application context
                        appContext = context;
                    }

                    Context safeContext = appContext;

                    // Also covers contexts that are not a Service and have no application context.
                    if (safeContext == null) {
                        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                        SdkStatus sdkStatus = ErrorMapper.toStatus(SdkError.GENERAL_ERROR, status);
                        throw new SdkException(sdkStatus);
                    }
                    // Assigned only after the constructor has succeeded.
                    instance = local = new SdkManagerImpl(safeContext);
                }
            }
        }
        return local;
    }

    @Override
    public boolean isStarted() throws SdkException {
        guardEntry();
        try {
            return core.isStarted();
        } catch (Exception e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void start(long licenseId, String appId, String appVersion, String darId) throws SdkException {
        guardEntry();
        try {
            core.start(licenseId, appId, appVersion, darId);
        } catch (NullPointerException | SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public String getVersion() {
        return core.getSdkVersion();
    }

    @Override
    public boolean isRegisteredToBackend() throws SdkException {
        guardEntry();
        try {
            requireStarted();
            return core.isRegistered();
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setLcProjectAddressingModeActive(boolean active) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            core.setNotificationsEnabled(active);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isLcProjectAddressingModeActive() throws SdkException {
        guardEntry();
        try {
            requireStarted();
            return core.isNotificationsEnabled();
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setCertificatePinningActive(boolean active) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            if (active) {
                core.enableCertificatePinning();
            } else {
                core.disableCertificatePinning();
            }
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isCertificatePinningActive() throws SdkException {
        guardEntry();
        try {
            requireStarted();
            return core.isCertificatePinningEnabled();
        } catch (Exception e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public SecurityCategory getCurrentSecurityCategory() throws SdkException {
        guardEntry();
        try {
            requireStarted();
            SecurityCategory2 cat = core.getCategory();
            switch (cat) {
                case NONE:
                    return SecurityCategory.NONE;
                case NO_PROTECTION:
                    return SecurityCategory.NO_PROTECTION;
                case SW_PROTECTION:
                    return SecurityCategory.SW_PROTECTION;
                case OS_PROTECTION:
                    return SecurityCategory.OS_PROTECTION;
                case HW_PROTECTION:
                    return SecurityCategory.HW_PROTECTION;
                default: {
                    // Thrown as SdkException2 so the catch below wraps it like every other
                    // controller error.
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new SdkException2(status, "Error getting security category");
                }
            }
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void initiateRegistrationWithBackend(String appTag, LcConfirmationMethod confirmationMethod) {
        guardEntry();
        try {
            requireStarted();
            ConfirmationMethod method;
            // Any method other than EMAIL or SMS registers with NONE.
            switch (confirmationMethod) {
                case EMAIL:
                    method = ConfirmationMethod.EMAIL;
                    break;
                case SMS:
                    method = ConfirmationMethod.SMS;
                    break;
                default:
                    method = ConfirmationMethod.NONE;
                    break;
            }

            // This overload registers without a push token, so the provider is passed as UNKNOWN.
            core.startRegistration(appTag, null, PushType2.UNKNOWN, method);
        } catch (SdkException2 e) {
            core.clearPendingRegistration(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void initiateRegistrationWithBackend(String appTag, LcConfirmationMethod confirmationMethod, String pushToken, PushType pushType) {
        guardEntry();
        try {
            requireStarted();
            ConfirmationMethod backendMethod;
            switch (confirmationMethod) {
                case EMAIL:
                    backendMethod = ConfirmationMethod.EMAIL;
                    break;
                case SMS:
                    backendMethod = ConfirmationMethod.SMS;
                    break;
                default:
                    backendMethod = ConfirmationMethod.NONE;
                    break;
            }

            // The token is validated before the push type is mapped. A null token, or one over
            // 4096 UTF-8 bytes, lands in the outer catch.
            validatePushToken(pushToken);

            PushType2 mappedProvider;
            // A push type other than FCM ends here the same way as the outer catch would handle
            // it.
            try {
                mappedProvider = toPushProvider(pushType);
            } catch (SdkException2 e) {
                core.clearPendingRegistration(e.getStatus());
                return;
            }

            core.startRegistration(appTag, pushToken, mappedProvider, backendMethod);
        } catch (SdkException2 e) {
            core.clearPendingRegistration(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerWithBackendRegistrationCode(String registrationCode) {
        guardEntry();
        try {
            requireStarted();
            core.confirmRegistration(registrationCode);
        } catch (SdkException2 e) {
            core.notifyRegistrationError(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerWithBackend(String appTag) {
        guardEntry();
        try {
            requireStarted();

            core.confirmRegistration(appTag);
        } catch (SdkException2 e) {
            core.notifyRegistrationError(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterWithBackend() {
        guardEntry();
        try {
            requireStarted();

            core.resumeRegistration();
        } catch (SdkException2 e) {
            core.handleBackendError(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void synchronizeWithBackend() {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            core.synchronizeWithBackend();
        } catch (SdkException2 e) {
            core.resetSyncState(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void requestAddNeonFile(NeonFile file) {
        guardEntry();
        try {
            requireStarted();
            SdkFile coreFile;
            try {
                coreFile = toCoreNeonFile(file);
            } catch (SdkException e) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
                core.notifyFailure(status);
                return;
            }

            core.requestFile(coreFile);
        } catch (SdkException2 e) {
            core.notifyFailure(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void requestAddNeonFile(NeonFile file, List requestOptions) {
        guardEntry();
        try {
            requireStarted();
            SdkFile coreFile;
            try {
                coreFile = toCoreNeonFile(file);
            } catch (SdkException e) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
                core.notifyFailure(status);
                return;
            }

            // Stays null when requestOptions is null, so the controller receives null rather than
            // an empty list.
            ArrayList<ParameterPair> mappedOptions = null;

            if (requestOptions != null) {
                mappedOptions = new ArrayList<>(requestOptions.size());
                Iterator requestIterator = requestOptions.iterator();
                while (requestIterator.hasNext()) {
                    Object option = requestIterator.next();
                    // Every element must be a NeonFileParameter. Anything else throws
                    // ClassCastException, which is not caught here.
                    NeonFileParameter parameter = (NeonFileParameter) option;
                    mappedOptions.add(new ParameterPair(parameter.getKey(), parameter.getValue()));
                }
            }

            core.requestFileWithOptions(coreFile, mappedOptions);
        } catch (SdkException2 e) {
            core.notifyFailure(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void requestRemoveNeonFile(NeonFile file) {
        guardEntry();
        try {
            requireStarted();
            SdkFile target;
            try {
                target = toCoreNeonFile(file);
            } catch (SdkException e) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
                core.notifyBackendError(status);
                return;
            }

            core.deployFile(target);
        } catch (SdkException2 e) {
            core.notifyBackendError(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public List getAllNeonFiles() throws SdkException {
        guardEntry();
        try {
            requireStarted();
            return core.getAllFiles();
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public List getAllNeonFilesWithState(NeonFileState state) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            // A state without a mapping becomes FileState.unknown instead of failing.
            FileState mappedState = toFileState(state);
            return core.getFilesWithState(mappedState);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setNeonFileActive(NeonFile file, boolean active) throws SdkException {
        synchronized (neonFileLock) {
            guardEntry();
            try {
                requireStarted();

                SdkFile target = toCoreNeonFile(file);
                if (active) {
                    core.activateFile(target);
                } else {
                    core.deactivateFile(target, false);
                }
                ((NeonFileImpl) file).setActivated(true);
            } catch (SdkException2 e) {
                throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.SET_NEON_FILE_ACTIVE_FAILED, e));
            } finally {
                guardExit();
            }
        }
    }

    @Override
    public void setNeonFileDefaultActive(NeonFile file, NeonFileDefaultMode defaultMode, boolean active) throws SdkException {
        guardEntry();
        try {
            requireStarted();

            DefaultMode mapped = toDefaultMode(defaultMode);
            SdkFile target = toCoreNeonFile(file);
            core.setFileDefaultMode(target, mapped, active);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isNeonFileDefaultActive(NeonFile file, NeonFileDefaultMode defaultMode) throws SdkException {
        guardEntry();
        try {
            requireStarted();

            DefaultMode mapped = toDefaultMode(defaultMode);
            SdkFile target = toCoreNeonFile(file);
            return core.isFileDefaultMode(target, mapped);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isRfInterfaceHardwareSupported(RfInterface rfInterface) throws SdkException {
        guardEntry();
        try {
            requireStarted();

            TransportType transport = toRfChannel(rfInterface);
            requireHwEnabled(transport);

            RfInterfaces interfaces = core.getSupportedInterfaces();
            switch (rfInterface) {
                case BLE_CENTRAL:
                    return interfaces.isBleCentralSupported();
                case BLE_PERIPHERAL:
                    return interfaces.isBlePeripheralSupported();
                case NFC_HCE:
                    return interfaces.isHceSupported();
                // Not reached for any value toRfChannel accepts.
                default:
                    return false;
            }
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws SdkException {
        guardEntry();
        try {
            requireStarted();

            TransportType transport = toRfChannel(rfInterface);

            refreshRfState();

            return core.isInterfaceEnabled(transport);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isRfInterfaceActive(RfInterface rfInterface) throws SdkException {
        guardEntry();
        try {
            requireStarted();

            TransportType transport = toRfChannel(rfInterface);
            return core.isInterfaceActivated(transport);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws SdkException {
        synchronized (neonFileLock) {
            guardEntry();
            try {
                requireStarted();
                requireRegistered();

                TransportType transport = toRfChannel(rfInterface);
                requireHwEnabled(transport);

                if (active) {
                    core.activateInterface(transport);
                } else {
                    requireActive(transport);

                    core.deactivateInterface(transport);
                }
            } catch (SdkException2 e) {
                throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.SET_RF_INTERFACE_ACTIVE_FAILED, e));
            } finally {
                guardExit();
            }
        }
    }

    @Override
    public void sendLcMessageToReader(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            AuthKey authKey;
            switch (mode) {
                case PLAIN:
                    authKey = AuthKey.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    authKey = AuthKey.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default: {
                    SdkStatus2 unsupportedStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message mode is not supported");
                    SdkStatus unsupportedError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_SEND_FAILED, unsupportedStatus);
                    throw new SdkException(unsupportedError);
                }
            }

            if (message == null) {
                SdkStatus2 nullStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                SdkStatus nullError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_SEND_FAILED, nullStatus);
                throw new SdkException(nullError);
            }

            // The copy is taken before the size check, so the bytes checked are exactly the bytes
            // sent even if the caller changes its array afterwards.
            byte[] copyMessage = message.clone();

            if (!isPasswordSizeValid(copyMessage)) {
                SdkStatus2 sizeStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                SdkStatus sizeError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_SEND_FAILED, sizeStatus);
                throw new SdkException(sizeError);
            }

            TransportType transport = toRfChannel(rfInterface);
            core.sendMessage(copyMessage, authKey, transport);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.LC_MESSAGE_SEND_FAILED, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void sendLcMessageToBackendProject(byte[] payload, NeonFile neonFile) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            if (payload == null) {
                SdkStatus2 nullStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                SdkStatus nullError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, nullStatus);
                throw new SdkException(nullError);
            }

            byte[] payloadCopy = payload.clone();

            if (!isLcMessageSizeValid(payloadCopy)) {
                SdkStatus2 sizeStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
                SdkStatus sizeError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, sizeStatus);
                throw new SdkException(sizeError);
            }

            SdkFile sdkFile = toCoreNeonFile(neonFile);
            if (!sdkFile.isMissingSeData()) {
                SdkStatus2 stateStatus = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "File in wrong state");
                SdkStatus stateError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, stateStatus);
                throw new SdkException(stateError);
            }

            // Tagged with LCPROJ origin and the resolved file's id.
            core.sendMessageToBackend(payloadCopy, MessageOrigin.LCPROJ, sdkFile.getFileId());
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void sendLcMessageToBackendMobileApp(byte[] message) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            if (message == null) {
                SdkStatus2 nullStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                SdkStatus nullError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, nullStatus);
                throw new SdkException(nullError);
            }
            byte[] copyMessage = message.clone();
            if (!isLcMessageSizeValid(copyMessage)) {
                SdkStatus2 sizeStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
                SdkStatus sizeError = ErrorMapper.toStatus(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, sizeStatus);
                throw new SdkException(sizeError);
            }
            // Tagged with LCMOB origin and no file id.
            core.sendMessageToBackend(copyMessage, MessageOrigin.LCMOB, null);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public int getNumberOfLcMessagesToBackend() throws SdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            return core.getLcMessageCount();
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void sendPasswordToReader(byte[] password, RfInterface rfInterface) throws SdkException {
        guardEntry();
        try {
            requireStarted();

            if (password == null) {
                SdkStatus2 nullStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "password must not be null");
                SdkStatus nullError = ErrorMapper.toStatus(SdkError.PASSWORD_SEND_FAILED, nullStatus);
                throw new SdkException(nullError);
            }

            byte[] passwordCopy = password.clone();

            if (!isPasswordSizeValid(passwordCopy)) {
                SdkStatus2 sizeStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "password can not be longer than 200 bytes");
                SdkStatus sizeError = ErrorMapper.toStatus(SdkError.PASSWORD_SEND_FAILED, sizeStatus);
                throw new SdkException(sizeError);
            }

            TransportType transport = toRfChannel(rfInterface);
            core.sendPassword(passwordCopy, transport);
        }catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.PASSWORD_SEND_FAILED, e));
        }
        finally {
            guardExit();
        }
    }

    @Override
    public void setPushToken(String pushToken, PushType pushType) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            validatePushToken(pushToken);

            PushType2 mappedType = toPushProvider(pushType);
            core.setDeviceInfo(pushToken, mappedType);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void handlePushMessage(Object remoteMessage) throws SdkException {
        guardEntry();
        try {
            requireStarted();
            if (remoteMessage == null) {
                return;
            }

            // the collapse key is read reflectively from the Firebase message
            String collapseKey;
            // Looking the class up by name means this code compiles and runs without Firebase
            // Messaging on the classpath. Any reflection failure just returns.
            try {
                collapseKey = (String) Class.forName("com.google.firebase.messaging.RemoteMessage")
                        .getDeclaredMethod("getCollapseKey").invoke(remoteMessage);
            } catch (Exception e) {
                return;
            }
            if (collapseKey == null) {
                return;
            }
            // Exact, case-sensitive match.
            if (collapseKey.equals("synchDevice")) {
                synchronizeWithBackend();
            }
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void connectToReader(ReaderFoundReport readerFoundReport, int requestId) {
        guardEntry();
        ReaderReport readerReport = null;
        try {
            readerReport = toReaderInfo(readerFoundReport);
            requireStarted();
            TransportType transport = TransportType.BLE_CENTRAL;
            requireHwEnabled(transport);
            requireActive(transport);

            core.connectReader(readerReport, requestId);
        } catch (SdkException2 e) {
            UUID deviceId;
            // The report itself could not be converted, so there is no device id and a nil UUID is
            // passed in its place.
            if (readerReport == null) {
                deviceId = UUID.fromString("00000000-0000-0000-0000-000000000000");
            } else {
                deviceId = readerReport.getDevice();
            }
            core.notifyUuidError(e.getStatus(), deviceId, TransportType.BLE_CENTRAL);
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForBackendEvents(BackendEventListener listener) throws SdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addBackendListener(listener);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForBackendEvents(BackendEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeBackendListener(listener);
        } catch (SdkException2 ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForLcMessageEvents(LcMessageEventListener listener) throws SdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addLcMessageListener(listener);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForLcMessageEvents(LcMessageEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeLcMessageListener(listener);
        } catch (SdkException2 ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForNeonFileEvents(NeonFileEventListener listener) throws SdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addNeonFileListener(listener);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForNeonFileEvents(NeonFileEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeNeonFileListener(listener);
        } catch (SdkException2 ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForReaderEvents(ReaderEventListener listener) throws SdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addReaderListener(listener);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForReaderEvents(ReaderEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeReaderListener(listener);
        } catch (SdkException2 ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForSdkEvents(SdkEventListener listener) throws SdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addSdkListener(listener);
        } catch (SdkException2 e) {
            throw new SdkException(ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForSdkEvents(SdkEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeSdkListener(listener);
        } catch (SdkException2 ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterAnyEvents(BaseEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.addBaseListener(listener);
        } catch (SdkException2 ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    /**
     * Throws NOT_STARTED. Callers wrap it into their own SdkError.
     */
    private void requireStarted() throws SdkException2 {
        if (this.core.isStarted()) {
            return;
        }
        SdkStatus2 status = ErrorFactory.create(ErrorCode.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
        throw new SdkException2(status, "SDK is not started. Call start(...) at least once.");
    }

    /**
     * Throws SDK_NOT_REGISTERED when the controller reports no registration.
     */
    private void requireRegistered() throws SdkException2 {
        SdkStatus2 status = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        if (this.core.isRegistered()) {
            return;
        }
        throw new SdkException2(status, "SDK is not registered.");
    }

    /**
     * Refreshes interface state before checking, the same as isRfInterfaceHardwareEnabled.
     */
    private void requireHwEnabled(TransportType transportType) throws SdkException2 {
        refreshRfState();
        SdkStatus2 status = ErrorFactory.create(ErrorCode.INTERFACE_NOT_HW_ENABLED, "RF Interface not hardware enabled");

        if (this.core.isInterfaceEnabled(transportType)) {
            return;
        }
        throw new SdkException2(status, "Rf Interface ".concat(String.valueOf(transportType)) + "not active");
    }

    private void requireActive(TransportType transportType) throws SdkException2 {
        SdkStatus2 status = ErrorFactory.create(ErrorCode.INTERFACE_NOT_ACTIVE, "RF Interface not active");
        if (this.core.isInterfaceActivated(transportType)) {
            return;
        }
        throw new SdkException2(status, "Rf Interface ".concat(String.valueOf(transportType)) + "not active");
    }

    /**
     * Calls getSupportedInterfaces only for its effect on the controller and discards the result.
     * It runs before every hardware-enabled check.
     */
    private void refreshRfState() {
        core.getSupportedInterfaces();
    }

    /**
     * Inclusive limit of 32768 bytes. Null counts as invalid.
     */
    private boolean isLcMessageSizeValid(byte[] bArr) {
        if (bArr == null) {
            return false;
        }
        return bArr.length <= 32768;
    }

    /**
     * Inclusive limit of 200 bytes. An empty array passes and null fails.
     */
    private boolean isPasswordSizeValid(byte[] bArr) {
        if (bArr == null) {
            return false;
        }
        if (bArr.length > 200) {
            return false;
        }
        return true;
    }

    /**
     * The limit counts UTF-8 bytes, not characters. For example, 2048 two-byte characters make
     * 4096 bytes and pass, while 2049 make 4098 bytes and fail. An empty token passes. getBytes
     * declares a checked UnsupportedEncodingException. That and any other exception except
     * SdkException2 become GENERAL_ERROR, while this method's own SdkException2 is rethrown
     * unchanged.
     */
    private void validatePushToken(String pushToken) throws SdkException2 {
        try {
            SdkStatus2 sdkErrorStatus;
            if (pushToken != null) {
                byte[] tokenBytes = pushToken.getBytes("UTF-8");

                if (tokenBytes.length > 4096) {
                    sdkErrorStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Push token must not be greater than 4096 bytes");
                    throw new SdkException2(sdkErrorStatus, "Push token must not be greater than 4096 bytes");
                }
                return;
            } else {
                sdkErrorStatus = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "push token is null");
                throw new SdkException2(sdkErrorStatus, "push token is null");
            }
        } catch (SdkException2 e) {
            throw e;
        } catch (Exception e) {
            SdkStatus2 generalError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
            throw new SdkException2(generalError, "Error");
        }
    }

    /**
     * A null report and a report the mapper cannot convert both fail with
     * READER_FOUND_REPORT_INVALID.
     */
    private ReaderReport toReaderInfo(ReaderFoundReport readerFoundReport) throws SdkException2 {
        SdkStatus2 status;
        if (readerFoundReport == null) {
            status = ErrorFactory.create(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is null");
            throw new SdkException2(status, "Reader found report is null");
        }
        ReaderReport readerReport = ReaderReportMapper.toReaderReport(readerFoundReport);
        if (readerReport != null) {
            return readerReport;
        }
        status = ErrorFactory.create(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is not valid");
        throw new SdkException2(status, "Reader found report is not valid");
    }

    /**
     * Resolves a public NeonFile to the controller's file. A file id wins over a definition name
     * when both are present, and either one is scoped by the LC project id. A null file, or one
     * with neither id nor name, fails with FILE_INVALID. Every failure, including the one thrown
     * inside this try, is rewrapped by the catch and leaves as SdkException with GENERAL_ERROR.
     */
    private SdkFile toCoreNeonFile(NeonFile neonFile) throws SdkException {
        try {
            if (neonFile != null) {
                if (neonFile.hasFileId()) {
                    FileName ref = new FileName(neonFile.getLcProjectId(), neonFile.getFileId());
                    return core.getFileById(ref);
                }

                if (neonFile.hasFileDefinitionName()) {
                    FileDefinitionIdentifier fileDefId = new FileDefinitionIdentifier(
                            neonFile.getLcProjectId(), neonFile.getFileDefinitionName());
                    return core.getFileByDefinition(fileDefId);
                }
            }
            SdkStatus2 status = ErrorFactory.create(ErrorCode.FILE_INVALID, "File not valid");
            SdkStatus sdkStatus = ErrorMapper.toStatus(SdkError.GENERAL_ERROR, status);
            throw new SdkException(sdkStatus);
        } catch (Exception e) {
            SdkStatus status = ErrorMapper.toStatusFromThrowable(SdkError.GENERAL_ERROR, e);
            throw new SdkException(status);
        }
    }

    private FileState toFileState(NeonFileState neonFileState) {
        switch (neonFileState) {
            case AVAILABLE:
                return FileState.available;
            case DEPLOY_IN_PROGRESS:
                return FileState.deploy_in_progress;
            case DEPLOYED:
                return FileState.deployed;
            case REMOVE_IN_PROGRESS:
                return FileState.remove_in_progress;
            case REMOVED:
                return FileState.removed;
            case REQUEST_ADD:
                return FileState.request_add;
            case REQUEST_REMOVE:
                return FileState.request_remove;
            case REJECTED:
                return FileState.rejected;
            default:
                return FileState.unknown;
        }
    }

    /**
     * NFC_HCE maps to HCE. Any other value fails with WRONG_PARAMETER.
     */
    private TransportType toRfChannel(RfInterface rfInterface) throws SdkException2 {
        switch (rfInterface) {
            case BLE_CENTRAL:
                return TransportType.BLE_CENTRAL;
            case BLE_PERIPHERAL:
                return TransportType.BLE_PERIPHERAL;
            case NFC_HCE:
                return TransportType.HCE;
            default: {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "RF interface not supported");
                throw new SdkException2(status, "RF interface not supported");
            }
        }
    }

    /**
     * MOBILE_APP_DEFAULT corresponds to the controller's GLOBAL_DEFAULT.
     */
    private DefaultMode toDefaultMode(NeonFileDefaultMode neonFileDefaultMode) throws SdkException2 {
        switch (neonFileDefaultMode) {
            case LC_PROJECT_DEFAULT:
                return DefaultMode.PROJECT_DEFAULT;
            case MOBILE_APP_DEFAULT:
                return DefaultMode.GLOBAL_DEFAULT;
            default: {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown File Default mode");
                throw new SdkException2(status, "Unknown File Default mode");
            }
        }
    }

    /**
     * FCM is the only push type accepted.
     */
    private PushType2 toPushProvider(PushType pushType) throws SdkException2 {
        switch (pushType) {
            case FCM:
                return PushType2.FCM;
            default: {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown Push Type");
                throw new SdkException2(status, "Unknown Push Type");
            }
        }
    }

    /**
     * Only null is rejected, with WRONG_PARAMETER.
     */
    private void requireListener(BaseEventListener baseEventListener) throws SdkException2 {
        if (baseEventListener != null) {
            return;
        }
        SdkStatus2 status = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Listener is not valid");
        throw new SdkException2(status, "Listener is not valid");
    }

    /**
     * Empty. Most API methods call it on entry and call guardExit in finally.
     */
    private void guardEntry() {
    }

    private void guardExit() {
    }
}
