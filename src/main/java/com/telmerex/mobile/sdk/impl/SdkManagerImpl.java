/*
 * Exposes the SDK's public manager API by forwarding each call to one process-wide controller,
 * after checks such as started state, registration and RF hardware state. getInstance builds the
 * single instance on first use; its constructor hands the application context to the controller
 * before initializing it. Most methods follow the same order: guardEntry, requireStarted, map
 * public enums and file objects to the controller's types, call the controller, then guardExit in
 * finally. Synchronous methods turn controller CoreException failures into
 * TelmerexMobileSdkException under an error category that depends on the method. Requests whose
 * results arrive later (registration, file add or remove, unregistration, synchronization, reader
 * connection) hand failures back to the controller's notify or finish methods instead of throwing.
 * Listener registration methods need no started SDK and only reject a null listener.
 */
package com.telmerex.mobile.sdk.impl;

import android.app.Service;
import android.content.Context;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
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
import com.telmerex.mobile.sdk.plugin.PowerLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Public entry point of the SDK. Each call is forwarded to one controller, and controller
 * CoreException errors are turned into the public TelmerexMobileSdkException. Methods that return
 * or set state throw. Asynchronous requests (registration, file requests, reader connection) report failures
 * through controller notifications instead.
 */
public class SdkManagerImpl implements TelmerexMobileSdkManager {
    /**
     * Monitor used only by getInstance, so two threads racing on the first call cannot both build
     * a controller.
     */
    private static final Object lock = new Object();

    /**
     * Written only inside getInstance while holding lock, and only after the constructor has
     * returned. It is read once without the lock on the fast path.
     */
    private static TelmerexMobileSdkManager instance;
    /**
     * Holds the context that was chosen when the singleton was built. It is written and read only
     * inside getInstance.
     */
    private static Context appContext;
    /**
     * Every public method forwards to this controller. It is declared as Callback, but the
     * constructor always assigns an SdkController.
     */
    private final Callback core;
    /**
     * Shared by setNeonFileActive and setRfInterfaceActive so their changes do not interleave.
     */
    private final Object neonFileLock;

    /**
     * setContext must stay ahead of initialize() so the controller has its context when it
     * initializes.
     */
    private SdkManagerImpl(Context applicationContext) throws TelmerexMobileSdkException {
        this.core = new SdkController();
        this.core.setContext(applicationContext);
        this.neonFileLock = new Object();
        try {
            // If initialization throws, the constructor throws as well and getInstance never
            // assigns instance, so the next getInstance call builds a fresh controller and tries
            // again.
            core.initialize();
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        }
    }

    /**
     * Returns the process-wide manager and creates it on the first call. Once an instance exists
     * the context argument is not looked at, so even a null context is accepted.
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        // The static field is read once into a local, so the value that is checked is the same
        // value that gets returned.
        TelmerexMobileSdkManager local = instance;
        // Checked once without the lock and again under it, so only one thread constructs the
        // instance.
        if (local == null) {
            synchronized (lock) {
                local = instance;
                if (local == null) {
                    if (context == null) {
                        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                        TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, status);
                        throw new TelmerexMobileSdkException(sdkStatus);
                    }

                    // The application context is stored rather than the caller's, so the singleton
                    // does not hold on to an activity.
                    appContext = context.getApplicationContext();
                    if (appContext == null && context instanceof Service) {
                        // a service may not yet have an application context
                        appContext = context;
                    }

                    // From here on only this local copy is checked and passed to the constructor.
                    Context safeContext = appContext;

                    // Also covers contexts that are not a Service and have no application context.
                    if (safeContext == null) {
                        SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                        TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, status);
                        throw new TelmerexMobileSdkException(sdkStatus);
                    }
                    // Assigned only after the constructor has succeeded.
                    instance = local = new SdkManagerImpl(safeContext);
                }
            }
        }
        // On the fast path this returns the instance built by an earlier call, whatever context
        // the current caller passed.
        return local;
    }

    @Override
    public boolean isStarted() throws TelmerexMobileSdkException {
        // guardEntry is empty, so this call and its matching guardExit in finally have no effect
        // on the result.
        guardEntry();
        try {
            // There is no requireStarted here, so this method answers false before start instead
            // of failing. Any Exception is caught, including runtime ones, and reported as
            // GENERAL_ERROR.
            return core.isStarted();
        } catch (Exception e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void start(long licenseId, String appId, String appVersion, String darId) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            // There is no started check, since the NOT_STARTED message built in requireStarted
            // points callers to this very method. Only NullPointerException and CoreException are
            // wrapped; any other runtime exception propagates unchanged.
            core.start(licenseId, appId, appVersion, darId);
        } catch (NullPointerException | CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public String getVersion() {
        // There is no guard, no started check and no try block, so this works before start and any
        // exception from the controller reaches the caller unwrapped.
        return core.getSdkVersion();
    }

    @Override
    public boolean isRegisteredToBackend() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            // Before start this throws NOT_STARTED wrapped as GENERAL_ERROR rather than returning
            // false.
            requireStarted();
            return core.isRegistered();
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setLcProjectAddressingMode(boolean active) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // The flag is passed straight to the controller without any validation;
            // getLcProjectAddressingMode reads it back.
            core.setLcProjectAddressingEnabled(active);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean getLcProjectAddressingMode() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            return core.isLcProjectAddressingEnabled();
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void disableCertificatePinning() throws TelmerexMobileSdkException {
        // Both public pinning switches share setCertificatePinningActive, so they get the same
        // started check and the same error wrapping.
        setCertificatePinningActive(false);
    }

    @Override
    public void enableCertificatePinning() throws TelmerexMobileSdkException {
        setCertificatePinningActive(true);
    }

    /**
     * Chooses the controller's enable or disable call from the flag. Failures, including
     * NOT_STARTED, are reported under GENERAL_ERROR.
     */
    private void setCertificatePinningActive(boolean active) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            if (active) {
                core.enableCertificatePinning();
            } else {
                core.disableCertificatePinning();
            }
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isCertificatePinningEnabled() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            return core.isCertificatePinningEnabled();
        } catch (Exception e) {
            // Unlike the pinning setters, this getter catches every Exception and not just
            // CoreException.
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public int getBleRssiConnectionThreshold() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // The threshold is returned exactly as the controller stores it;
            // setBleRssiConnectionThreshold writes it without any range check.
            return core.getBleRssiThreshold();
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setBleRssiConnectionThreshold(int bleRssiConnectionThreshold) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            core.setBleRssiThreshold(bleRssiConnectionThreshold);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public BleRole getCurrentBleRole() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // The role is inferred from one flag: CENTRAL only when BLE_CENTRAL is activated, and
            // PERIPHERAL otherwise, including when no BLE interface is active at all.
            return core.isInterfaceActivated(TransportType.BLE_CENTRAL) ? BleRole.CENTRAL : BleRole.PERIPHERAL;
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    /**
     * BleOutputPower and the plugin's PowerLevel list the same four levels in the same order.
     */
    @Override
    public BleOutputPower getBleOutputPower() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // The mapping works by position: the controller level at ordinal 2 becomes the third
            // BleOutputPower. Reordering either enum would change the result without any compile
            // error.
            return BleOutputPower.values()[core.getBlePowerLevel().ordinal()];
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void setBleOutputPower(BleOutputPower bleOutputPower) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // Same positional mapping in the other direction. A null argument throws
            // NullPointerException, which the catch of CoreException does not handle.
            core.setBlePowerLevel(PowerLevel.values()[bleOutputPower.ordinal()]);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    public SecurityCategory getCurrentSecurityCategory() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            SecurityCategory2 cat = core.getCategory();
            // Each of the five controller categories maps to the public value with the same name;
            // anything else falls to the default case.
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
                    // Thrown as CoreException so the catch below wraps it like every other
                    // controller error.
                    SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
                    throw new CoreException(status, "Error getting security category");
                }
            }
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    /**
     * The app passes its registration tag as the first argument; the RF list is not used, the
     * controller reads the supported interfaces from the plugin.
     */
    @Override
    public void initiateRegistration(String appTag, List<RfInterface> authMethods, LcConfirmationMethod confirmationMethod) {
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
        } catch (CoreException e) {
            // The failure is handed to the controller's pending-registration cleanup instead of
            // being thrown, so the method returns normally even when it is not started.
            core.clearPendingRegistration(e.getStatus());
        } finally {
            guardExit();
        }
    }

    /**
     * This form carries no push token, so it registers like the three-argument form.
     */
    @Override
    public void initiateRegistration(String appTag, List<RfInterface> authMethods, LcConfirmationMethod confirmationMethod, String vcpBackendUrl, TelmerexMobileSdkPushType pushType) {
        // vcpBackendUrl and pushType are not passed on; only the tag, the RF list and the
        // confirmation method reach the three-argument form.
        initiateRegistration(appTag, authMethods, confirmationMethod);
    }

    /**
     * Same confirmation mapping and failure path as initiateRegistration, but this form also
     * passes a push token and a mapped push provider to startRegistration.
     */
    public void initiateRegistrationWithBackend(String appTag, LcConfirmationMethod confirmationMethod, String pushToken, TelmerexMobileSdkPushType pushType) {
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
            } catch (CoreException e) {
                core.clearPendingRegistration(e.getStatus());
                return;
            }

            // By this point the token has passed validation and the push type has been mapped to
            // FCM.
            core.startRegistration(appTag, pushToken, mappedProvider, backendMethod);
        } catch (CoreException e) {
            core.clearPendingRegistration(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void register(String registrationCode) {
        guardEntry();
        try {
            requireStarted();
            // The code is handed to the controller unchanged. Failures, including NOT_STARTED, go
            // to notifyRegistrationError instead of being thrown.
            core.confirmRegistration(registrationCode);
        } catch (CoreException e) {
            core.notifyRegistrationError(e.getStatus());
        } finally {
            guardExit();
        }
    }

    public void registerWithBackend(String appTag) {
        guardEntry();
        try {
            requireStarted();

            // The tag is passed to the same confirmRegistration call that register uses for its
            // code, and failures go the same way.
            core.confirmRegistration(appTag);
        } catch (CoreException e) {
            core.notifyRegistrationError(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregister() {
        guardEntry();
        try {
            requireStarted();

            // unregister does not require a registration. Any failure, including NOT_STARTED, is
            // reported through finishUnregistration.
            core.unregister();
        } catch (CoreException e) {
            core.finishUnregistration(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void synchronizeWithBackend() {
        guardEntry();
        try {
            requireStarted();
            // Requires both started and registered. If either is missing, the CoreException is
            // passed to finishSynchronization and nothing is thrown.
            requireRegistered();

            core.synchronizeWithBackend();
        } catch (CoreException e) {
            // Because failures end here, a caller such as handlePushMessage never sees a
            // synchronization error as an exception.
            core.finishSynchronization(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void requestAddFile(TelmerexNeonFile file) {
        guardEntry();
        try {
            requireStarted();
            SdkFile coreFile;
            try {
                coreFile = toCoreNeonFile(file);
            } catch (TelmerexMobileSdkException e) {
                // The caught exception's own status is dropped; the notification carries a new
                // GENERAL_ERROR status with no message.
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR);
                core.notifyRequestAddFileDone(status);
                return;
            }

            // Reached only when the file resolved. Controller failures are reported through the
            // same add-done notification as resolution failures.
            core.requestFile(coreFile);
        } catch (CoreException e) {
            core.notifyRequestAddFileDone(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void requestAddFile(TelmerexNeonFile file, List<TelmerexNeonFileParameter> requestOptions) {
        guardEntry();
        try {
            requireStarted();
            SdkFile coreFile;
            try {
                coreFile = toCoreNeonFile(file);
            } catch (TelmerexMobileSdkException e) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR);
                core.notifyRequestAddFileDone(status);
                return;
            }

            // Stays null when requestOptions is null, so the controller receives null rather than
            // an empty list.
            ArrayList<ParameterPair> mappedOptions = null;

            if (requestOptions != null) {
                // The list is sized to the options, and the pairs keep the caller's order. For
                // example, two parameters produce two pairs in the same order.
                mappedOptions = new ArrayList<>(requestOptions.size());
                Iterator requestIterator = requestOptions.iterator();
                while (requestIterator.hasNext()) {
                    Object option = requestIterator.next();
                    // Every element must be a TelmerexNeonFileParameter. Anything else throws
                    // ClassCastException, which is not caught here.
                    TelmerexNeonFileParameter parameter = (TelmerexNeonFileParameter) option;
                    // Key and value are copied as they are; neither is checked for null or
                    // duplicates.
                    mappedOptions.add(new ParameterPair(parameter.getKey(), parameter.getValue()));
                }
            }

            core.requestFileWithOptions(coreFile, mappedOptions);
        } catch (CoreException e) {
            core.notifyRequestAddFileDone(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public void requestRemoveFile(TelmerexNeonFile file) {
        guardEntry();
        try {
            requireStarted();
            SdkFile target;
            try {
                target = toCoreNeonFile(file);
            } catch (TelmerexMobileSdkException e) {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR);
                // A resolution failure is reported as a new GENERAL_ERROR through the remove-done
                // notification, just as in requestAddFile.
                core.notifyRequestRemoveFileDone(status);
                return;
            }

            core.requestRemoveFile(target);
        } catch (CoreException e) {
            core.notifyRequestRemoveFileDone(e.getStatus());
        } finally {
            guardExit();
        }
    }

    @Override
    public List<TelmerexNeonFile> getAllFiles() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // Requires started; the controller's list is returned directly, without mapping.
            return core.getAllFiles();
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState state) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // A state without a mapping becomes FileState.unknown instead of failing.
            FileState mappedState = toFileState(state);
            // The controller filters by the mapped state. A null state throws NullPointerException
            // from the switch in toFileState, which is not caught.
            return core.getFilesByState(mappedState);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        setNeonFileActive(file, true);
    }

    @Override
    public void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        setNeonFileActive(file, false);
    }

    private void setNeonFileActive(TelmerexNeonFile file, boolean active) throws TelmerexMobileSdkException {
        // The lock is taken before guardEntry and held across the controller call and the flag
        // update, so two activation changes on this instance never interleave.
        synchronized (neonFileLock) {
            guardEntry();
            try {
                requireStarted();

                // toCoreNeonFile throws TelmerexMobileSdkException itself, which passes through
                // unwrapped. A resolution failure therefore carries GENERAL_ERROR and not
                // SET_NEON_FILE_ACTIVE_FAILED.
                SdkFile target = toCoreNeonFile(file);
                if (active) {
                    core.activateFile(target);
                } else {
                    // Deactivation passes false as the controller's second argument, and
                    // activation takes no extra argument.
                    core.deactivateFile(target, false);
                }
                ((NeonFileImpl) file).setActivated(active);
            } catch (CoreException e) {
                throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.SET_NEON_FILE_ACTIVE_FAILED, e));
            } finally {
                guardExit();
            }
        }
    }

    @Override
    public void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode defaultMode, boolean active) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();

            // The mode is mapped before the file is looked up, so an unknown mode fails with
            // WRONG_PARAMETER before any file lookup happens.
            DefaultMode mapped = toDefaultMode(defaultMode);
            SdkFile target = toCoreNeonFile(file);
            core.setFileDefaultMode(target, mapped, active);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode defaultMode) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();

            DefaultMode mapped = toDefaultMode(defaultMode);
            SdkFile target = toCoreNeonFile(file);
            // Like setDefault, an unknown mode is wrapped as GENERAL_ERROR, while a file that
            // cannot be resolved leaves as its own TelmerexMobileSdkException.
            return core.isFileDefaultMode(target, mapped);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isRfInterfaceSupported(RfInterface rfInterface) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();

            TransportType transport = toRfChannel(rfInterface);
            // An interface that is not hardware enabled throws INTERFACE_NOT_HW_ENABLED here
            // instead of returning false. This check already calls getSupportedInterfaces once
            // through refreshRfState.
            requireHwEnabled(transport);

            RfInterfaces interfaces = core.getSupportedInterfaces();
            switch (rfInterface) {
                case BLE_CENTRAL:
                    return interfaces.isBleCentral();
                case BLE_PERIPHERAL:
                    return interfaces.isBlePeripheral();
                case NFC_HCE:
                    // For NFC_HCE the answer comes from the HCE hardware flag of the
                    // supported-interfaces report.
                    return interfaces.isHceHardware();
                // Not reached for any value toRfChannel accepts.
                default:
                    return false;
            }
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();

            TransportType transport = toRfChannel(rfInterface);

            // The refresh runs before the read, so the enabled flag reflects a fresh
            // getSupportedInterfaces call.
            refreshRfState();

            return core.isInterfaceEnabled(transport);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();

            TransportType transport = toRfChannel(rfInterface);
            // Reads the activation flag with no refresh and no hardware check, so it works even
            // while the hardware is disabled.
            return core.isInterfaceActivated(transport);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        setRfInterfaceActive(rfInterface, true);
    }

    @Override
    public void deactivateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        setRfInterfaceActive(rfInterface, false);
    }

    private void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws TelmerexMobileSdkException {
        // Uses the same lock as setNeonFileActive, so on this instance an interface change never
        // overlaps a file activation change.
        synchronized (neonFileLock) {
            guardEntry();
            try {
                requireStarted();
                // Changing an interface needs a registration, unlike the read-only interface
                // queries above, which need only start.
                requireRegistered();

                TransportType transport = toRfChannel(rfInterface);
                requireHwEnabled(transport);

                if (active) {
                    // Activation does not check whether the interface is already active, so the
                    // activate call reaches the controller in either case.
                    core.activateInterface(transport);
                } else {
                    // Deactivation first requires the interface to be active, so deactivating an
                    // inactive interface fails with INTERFACE_NOT_ACTIVE, reported under
                    // SET_RF_INTERFACE_ACTIVE_FAILED.
                    requireActive(transport);

                    core.deactivateInterface(transport);
                }
            } catch (CoreException e) {
                throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.SET_RF_INTERFACE_ACTIVE_FAILED, e));
            } finally {
                guardExit();
            }
        }
    }

    @Override
    public void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            // Checks run in this order: started, registered, mode, null message, size, and
            // interface mapping. The first check that fails decides the error.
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
                    SdkStatus2 unsupportedStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message mode is not supported");
                    TelmerexMobileSdkStatus unsupportedError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, unsupportedStatus);
                    // This exception is thrown directly and skips the catch below, which handles
                    // only CoreException, so it leaves with exactly this status.
                    throw new TelmerexMobileSdkException(unsupportedError);
                }
            }

            if (message == null) {
                SdkStatus2 nullStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                TelmerexMobileSdkStatus nullError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, nullStatus);
                throw new TelmerexMobileSdkException(nullError);
            }

            // The copy is taken before the size check, so the bytes checked are exactly the bytes
            // sent even if the caller changes its array afterwards.
            byte[] copyMessage = message.clone();

            // The LC message shares the 200-byte password limit, so 200 bytes pass and 201 fail.
            if (!isPasswordSizeValid(copyMessage)) {
                SdkStatus2 sizeStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                TelmerexMobileSdkStatus sizeError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, sizeStatus);
                throw new TelmerexMobileSdkException(sizeError);
            }

            TransportType transport = toRfChannel(rfInterface);
            // The copy is sent, not the caller's array, together with the mapped key mode and
            // transport.
            core.sendMessage(copyMessage, authKey, transport);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void sendLcMessageThroughLcProject(byte[] payload, TelmerexNeonFile neonFile) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // Storing a message for the backend needs both start and registration. A null payload
            // is checked before the size.
            requireRegistered();

            if (payload == null) {
                SdkStatus2 nullStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                TelmerexMobileSdkStatus nullError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, nullStatus);
                throw new TelmerexMobileSdkException(nullError);
            }

            byte[] payloadCopy = payload.clone();

            // The limit is inclusive: 32768 bytes pass and 32769 fail.
            if (!isLcMessageSizeValid(payloadCopy)) {
                SdkStatus2 sizeStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
                TelmerexMobileSdkStatus sizeError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, sizeStatus);
                throw new TelmerexMobileSdkException(sizeError);
            }

            // Resolution failures leave as TelmerexMobileSdkException with GENERAL_ERROR and skip
            // the LC_MESSAGE_TO_BACKEND_FAILED wrapping below.
            SdkFile sdkFile = toCoreNeonFile(neonFile);
            // A resolved file that reports isMissingSeData is refused with GENERAL_ERROR under
            // LC_MESSAGE_TO_BACKEND_FAILED.
            if (sdkFile.isMissingSeData()) {
                SdkStatus2 stateStatus = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "File in wrong state");
                TelmerexMobileSdkStatus stateError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, stateStatus);
                throw new TelmerexMobileSdkException(stateError);
            }

            // Tagged with LCPROJ origin and the resolved file's id.
            core.storeLcMessageFromMobile(payloadCopy, MessageOrigin.LCPROJ, sdkFile.getFileId());
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void sendLcMessageThroughLcMobileApp(byte[] message) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            if (message == null) {
                SdkStatus2 nullStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
                TelmerexMobileSdkStatus nullError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, nullStatus);
                throw new TelmerexMobileSdkException(nullError);
            }
            byte[] copyMessage = message.clone();
            if (!isLcMessageSizeValid(copyMessage)) {
                SdkStatus2 sizeStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes");
                TelmerexMobileSdkStatus sizeError = ErrorMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, sizeStatus);
                throw new TelmerexMobileSdkException(sizeError);
            }
            // Tagged with LCMOB origin and no file id.
            core.storeLcMessageFromMobile(copyMessage, MessageOrigin.LCMOB, null);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public int getNumberOfLcMessagesForBackend() throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            requireRegistered();

            // Requires started and registered. Before either, this throws instead of returning
            // zero.
            return core.getLcMessageCount();
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void sendPassword(byte[] password, RfInterface rfInterface) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            // Unlike sendLcMessage, a password can be sent without a registration; only start is
            // required.
            requireStarted();

            if (password == null) {
                SdkStatus2 nullStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "password must not be null");
                TelmerexMobileSdkStatus nullError = ErrorMapper.toStatus(TelmerexMobileSdkError.PASSWORD_SEND_FAILED, nullStatus);
                throw new TelmerexMobileSdkException(nullError);
            }

            // A copy is taken so the checked bytes are the ones sent. The limit is 200 bytes
            // inclusive, and an empty array is accepted.
            byte[] passwordCopy = password.clone();

            if (!isPasswordSizeValid(passwordCopy)) {
                SdkStatus2 sizeStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "password can not be longer than 200 bytes");
                TelmerexMobileSdkStatus sizeError = ErrorMapper.toStatus(TelmerexMobileSdkError.PASSWORD_SEND_FAILED, sizeStatus);
                throw new TelmerexMobileSdkException(sizeError);
            }

            TransportType transport = toRfChannel(rfInterface);
            // The interface is mapped after the size check, so an oversized password fails before
            // an unsupported interface would.
            core.sendPassword(passwordCopy, transport);
        }catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.PASSWORD_SEND_FAILED, e));
        }
        finally {
            guardExit();
        }
    }

    @Override
    public void setPushToken(String pushToken, TelmerexMobileSdkPushType pushType) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // Requires registration, unlike initiateRegistrationWithBackend, which takes a token
            // before one exists.
            requireRegistered();

            // The token is checked before the push type, so a null token and an unknown push type
            // together report the token error.
            validatePushToken(pushToken);

            PushType2 mappedType = toPushProvider(pushType);
            // Both token validation and push-type mapping errors are wrapped as GENERAL_ERROR.
            core.setDeviceInfo(pushToken, mappedType);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void handlePushMessage(Object remoteMessage) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireStarted();
            // A null message is silently ignored once start is confirmed; before start the
            // NOT_STARTED check fails first.
            if (remoteMessage == null) {
                return;
            }

            // the collapse key is read reflectively from the Firebase message
            String collapseKey;
            // Looking the class up by name means this code compiles and runs without Firebase
            // Messaging on the classpath. Any reflection failure just returns.
            try {
                // When the object is not a Firebase RemoteMessage, invoke throws
                // IllegalArgumentException, which is caught below, so foreign objects are ignored.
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
                // synchronizeWithBackend handles its own failures, so the catch below only ever
                // sees the NOT_STARTED error from requireStarted.
                synchronizeWithBackend();
            }
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    public void connectToReader(ReaderFoundReport readerFoundReport, int requestId) {
        guardEntry();
        ReaderReport readerReport = null;
        try {
            // The report is converted before the started check, so an invalid report fails with
            // READER_FOUND_REPORT_INVALID even before start, and a valid report supplies the
            // device id used on failure.
            readerReport = toReaderInfo(readerFoundReport);
            requireStarted();
            // Reader connection always goes over BLE central, which must be both hardware enabled
            // and activated.
            TransportType transport = TransportType.BLE_CENTRAL;
            requireHwEnabled(transport);
            requireActive(transport);

            core.connectReader(readerReport, requestId);
        } catch (CoreException e) {
            UUID deviceId;
            // The report itself could not be converted, so there is no device id and a nil UUID is
            // passed in its place.
            if (readerReport == null) {
                deviceId = UUID.fromString("00000000-0000-0000-0000-000000000000");
            } else {
                deviceId = readerReport.getSender();
            }
            // Every failure is reported through the controller with the BLE_CENTRAL transport, and
            // nothing is thrown to the caller.
            core.notifyReaderConnectFailed(e.getStatus(), deviceId, TransportType.BLE_CENTRAL);
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            // Registration needs no started SDK; only a null listener is refused.
            requireListener(listener);
            core.addBackendListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) {
        try {
            guardEntry();
            // A null listener is ignored quietly instead of failing like
            // registerForRegistrationEvents does.
            if (listener == null) {
                return;
            }

            core.removeBackendListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForReaderEvents(TelmerexReaderEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireListener(listener);
            // The public reader listener is added to the controller's LC message listeners, not to
            // its reader listeners, which registerForReaderEvents(ReaderEventListener) uses.
            core.addLcMessageListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForReaderEvents(TelmerexReaderEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeLcMessageListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForFileEvents(TelmerexNeonFileEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addNeonFileListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForFileEvents(TelmerexNeonFileEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeNeonFileListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    public void registerForReaderEvents(ReaderEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireListener(listener);
            // This overload has no @Override and goes to the controller's reader listener list,
            // which is separate from the LC message list.
            core.addReaderListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    public void unregisterForReaderEvents(ReaderEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeReaderListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForSdkEvents(TelmerexMobileSdkEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireListener(listener);
            core.addSdkListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForSdkEvents(TelmerexMobileSdkEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeSdkListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForFileEvents(TelmerexNeonFileEventListenerV2 listener) throws TelmerexMobileSdkException {
        // The cast makes Java pick the TelmerexNeonFileEventListener overload; without it, this
        // call would resolve back to this same method.
        registerForFileEvents((TelmerexNeonFileEventListener) listener);
    }

    @Override
    public void unregisterForFileEvents(TelmerexNeonFileEventListenerV2 listener) {
        // The cast selects the non-V2 overload, which also gives the null check and exception
        // swallowing of that overload.
        unregisterForFileEvents((TelmerexNeonFileEventListener) listener);
    }

    @Override
    public void registerForReaderEvents(TelmerexReaderEventListenerV2 listener) throws TelmerexMobileSdkException {
        // The cast routes V2 listeners to the same LC message listener list as the original reader
        // listener type.
        registerForReaderEvents((TelmerexReaderEventListener) listener);
    }

    @Override
    public void unregisterForReaderEvents(TelmerexReaderEventListenerV2 listener) {
        unregisterForReaderEvents((TelmerexReaderEventListener) listener);
    }

    @Override
    public void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireListener(listener);
            // Added to the controller's synchronization listeners, without needing the SDK to be
            // started.
            core.addSynchronizeListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removeSynchronizeListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) throws TelmerexMobileSdkException {
        guardEntry();
        try {
            requireListener(listener);
            // Added to the controller's password listeners, with the same null check as the other
            // register methods.
            core.addPasswordListener(listener);
        } catch (CoreException e) {
            throw new TelmerexMobileSdkException(ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e));
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            core.removePasswordListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    @Override
    public void unregisterAnyEvents(TelmerexMobileSdkBaseEventListener listener) {
        try {
            guardEntry();
            if (listener == null) {
                return;
            }

            // One removal call for any listener type, handed to the controller's base listener
            // removal; runtime failures are ignored as in the other unregister methods.
            core.removeBaseListener(listener);
        } catch (RuntimeException ignored) {
            // unregistering never reports errors
        } finally {
            guardExit();
        }
    }

    /**
     * Throws NOT_STARTED. Callers wrap it into their own TelmerexMobileSdkError.
     */
    private void requireStarted() throws CoreException {
        // Used by almost every public method; the message points callers to start.
        if (this.core.isStarted()) {
            return;
        }
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
        throw new CoreException(status, "SDK is not started. Call start(...) at least once.");
    }

    /**
     * Throws SDK_NOT_REGISTERED when the controller reports no registration.
     */
    private void requireRegistered() throws CoreException {
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        // Asks the controller on every call, so a registration or unregistration takes effect on
        // the next check.
        if (this.core.isRegistered()) {
            return;
        }
        throw new CoreException(status, "SDK is not registered.");
    }

    /**
     * Refreshes interface state before checking, the same as isRfInterfaceHardwareEnabled.
     */
    private void requireHwEnabled(TransportType transportType) throws CoreException {
        refreshRfState();
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.INTERFACE_NOT_HW_ENABLED, "RF Interface not hardware enabled");

        // Reads the enabled flag right after refreshRfState, so the flag is current when it is
        // tested.
        if (this.core.isInterfaceEnabled(transportType)) {
            return;
        }
        throw new CoreException(status, "Rf Interface ".concat(String.valueOf(transportType)) + "not active");
    }

    private void requireActive(TransportType transportType) throws CoreException {
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.INTERFACE_NOT_ACTIVE, "RF Interface not active");
        // Used before deactivating an interface and before connecting to a reader, both of which
        // need the interface already active.
        if (this.core.isInterfaceActivated(transportType)) {
            return;
        }
        throw new CoreException(status, "Rf Interface ".concat(String.valueOf(transportType)) + "not active");
    }

    /**
     * Calls getSupportedInterfaces only for its effect on the controller and discards the result.
     * It runs before every hardware-enabled check.
     */
    private void refreshRfState() throws CoreException {
        core.getSupportedInterfaces();
    }

    /**
     * Inclusive limit of 32768 bytes. Null counts as invalid.
     */
    private boolean isLcMessageSizeValid(byte[] bArr) {
        if (bArr == null) {
            return false;
        }
        // For example, a 32768-byte array is valid and a 32769-byte one is not; an empty array is
        // valid.
        return bArr.length <= 32768;
    }

    /**
     * Inclusive limit of 200 bytes. An empty array passes and null fails.
     */
    private boolean isPasswordSizeValid(byte[] bArr) {
        if (bArr == null) {
            return false;
        }
        // Used for both passwords and LC messages sent over an interface; 200 bytes pass and 201
        // fail.
        if (bArr.length > 200) {
            return false;
        }
        return true;
    }

    /**
     * The limit counts UTF-8 bytes, not characters. For example, 2048 two-byte characters make
     * 4096 bytes and pass, while 2049 make 4098 bytes and fail. An empty token passes. getBytes
     * declares a checked UnsupportedEncodingException. That and any other exception except
     * CoreException become GENERAL_ERROR, while this method's own CoreException is rethrown
     * unchanged.
     */
    private void validatePushToken(String pushToken) throws CoreException {
        try {
            SdkStatus2 sdkErrorStatus;
            if (pushToken != null) {
                // The token is encoded as UTF-8 so the limit counts bytes: a 4096-character ASCII
                // token passes.
                byte[] tokenBytes = pushToken.getBytes("UTF-8");

                if (tokenBytes.length > 4096) {
                    sdkErrorStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Push token must not be greater than 4096 bytes");
                    throw new CoreException(sdkErrorStatus, "Push token must not be greater than 4096 bytes");
                }
                return;
            } else {
                sdkErrorStatus = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "push token is null");
                throw new CoreException(sdkErrorStatus, "push token is null");
            }
        } catch (CoreException e) {
            // Without this clause, the catch of Exception below would also catch the validation
            // errors above and turn them into GENERAL_ERROR.
            throw e;
        } catch (Exception e) {
            SdkStatus2 generalError = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error");
            throw new CoreException(generalError, "Error");
        }
    }

    /**
     * A null report and a report the mapper cannot convert both fail with
     * READER_FOUND_REPORT_INVALID.
     */
    private ReaderReport toReaderInfo(ReaderFoundReport readerFoundReport) throws CoreException {
        SdkStatus2 status;
        if (readerFoundReport == null) {
            status = ErrorFactory.createError(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is null");
            throw new CoreException(status, "Reader found report is null");
        }
        // The mapper signals an invalid report by returning null, which is turned into the same
        // error code as a null report.
        ReaderReport readerReport = ReaderReportMapper.toReaderReport(readerFoundReport);
        if (readerReport != null) {
            return readerReport;
        }
        status = ErrorFactory.createError(ErrorCode.READER_FOUND_REPORT_INVALID, "Reader found report is not valid");
        throw new CoreException(status, "Reader found report is not valid");
    }

    /**
     * Resolves a public TelmerexNeonFile to the controller's file. A file id wins over a definition name
     * when both are present, and either one is scoped by the LC project id. A null file, or one
     * with neither id nor name, fails with FILE_INVALID. Every failure, including the one thrown
     * inside this try, is rewrapped by the catch and leaves as TelmerexMobileSdkException with GENERAL_ERROR.
     */
    private SdkFile toCoreNeonFile(TelmerexNeonFile neonFile) throws TelmerexMobileSdkException {
        try {
            if (neonFile != null) {
                if (neonFile.hasFileId()) {
                    // Lookup by file id: a file with both an id and a definition name never
                    // reaches the name branch below.
                    FileName ref = new FileName(neonFile.getLcProjectId(), neonFile.getFileId());
                    return core.getFile(ref);
                }

                if (neonFile.hasFileDefinitionName()) {
                    FileDefinitionIdentifier fileDefId = new FileDefinitionIdentifier(
                            neonFile.getLcProjectId(), neonFile.getFileDefinitionName());
                    return core.getFileByDefinition(fileDefId);
                }
            }
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File not valid");
            TelmerexMobileSdkStatus sdkStatus = ErrorMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, status);
            throw new TelmerexMobileSdkException(sdkStatus);
        } catch (Exception e) {
            TelmerexMobileSdkStatus status = ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    private FileState toFileState(TelmerexNeonFileState neonFileState) {
        // Each of the eight public states maps to the controller state with the same name in lower
        // case; any other value becomes unknown.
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
    private TransportType toRfChannel(RfInterface rfInterface) throws CoreException {
        // Only the three listed interfaces map to a transport. NFC_HCE becomes HCE, and the BLE
        // values keep their names.
        switch (rfInterface) {
            case BLE_CENTRAL:
                return TransportType.BLE_CENTRAL;
            case BLE_PERIPHERAL:
                return TransportType.BLE_PERIPHERAL;
            case NFC_HCE:
                return TransportType.HCE;
            default: {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "RF interface not supported");
                throw new CoreException(status, "RF interface not supported");
            }
        }
    }

    /**
     * MOBILE_APP_DEFAULT corresponds to the controller's GLOBAL_DEFAULT.
     */
    private DefaultMode toDefaultMode(TelmerexNeonFileDefaultMode neonFileDefaultMode) throws CoreException {
        // Only the two listed modes are accepted; LC_PROJECT_DEFAULT becomes PROJECT_DEFAULT.
        switch (neonFileDefaultMode) {
            case LC_PROJECT_DEFAULT:
                return DefaultMode.PROJECT_DEFAULT;
            case MOBILE_APP_DEFAULT:
                return DefaultMode.GLOBAL_DEFAULT;
            default: {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unknown File Default mode");
                throw new CoreException(status, "Unknown File Default mode");
            }
        }
    }

    /**
     * FCM is the only push type accepted.
     */
    private PushType2 toPushProvider(TelmerexMobileSdkPushType pushType) throws CoreException {
        // Used by setPushToken and initiateRegistrationWithBackend. Any value other than FCM fails
        // with WRONG_PARAMETER, and a null value throws NullPointerException from the switch.
        switch (pushType) {
            case FCM:
                return PushType2.FCM;
            default: {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Unknown Push Type");
                throw new CoreException(status, "Unknown Push Type");
            }
        }
    }

    /**
     * Only null is rejected, with WRONG_PARAMETER.
     */
    private void requireListener(TelmerexMobileSdkBaseEventListener baseEventListener) throws CoreException {
        // Used by every register method; the unregister methods check for null themselves and
        // return quietly.
        if (baseEventListener != null) {
            return;
        }
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "Listener is not valid");
        throw new CoreException(status, "Listener is not valid");
    }

    /**
     * Empty. Most API methods call it on entry and call guardExit in finally.
     */
    private void guardEntry() {
    }

    /**
     * Empty counterpart of guardEntry. It runs in the finally blocks, so it is reached even when
     * the guarded call throws.
     */
    private void guardExit() {
    }
}
