/*
 * Adapts the Backend interface onto an Engine assembled from six modules that receive whatever
 * CoreService is set when initialize runs, so setCoreService comes first. The app id, device id
 * and secret setters and setCertificatePinning each re-check whether all three values are present
 * and, if so, push them with the pinning settings into the engine; because engine is created only
 * by initialize, that must run before the last of these values is set. The other methods read what
 * they need from CoreService, delegate to the engine and rethrow its CoreException (and, for
 * notifications, StorageException) as BackendException with the same status.
 */
package com.telmerex.mobile.sdk.backendimpl;

import com.telmerex.mobile.sdk.device.Attribute;
import com.telmerex.mobile.sdk.device.DeviceSettings;
import com.telmerex.mobile.sdk.model.PushProvider;
import com.telmerex.mobile.sdk.storage.StorageException;
import com.telmerex.mobile.sdk.model2.Callback;
import com.telmerex.mobile.sdk.model2.ClientPlatform;
import com.telmerex.mobile.sdk.model2.FieldValue;
import com.telmerex.mobile.sdk.model2.PushType;
import com.telmerex.mobile.sdk.model2.Registration;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.model3.SdkStatus;
import com.telmerex.mobile.sdk.backend.Backend;
import com.telmerex.mobile.sdk.backend.BackendException;
import com.telmerex.mobile.sdk.engine.Engine;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.core.CoreService;
import com.telmerex.mobile.sdk.core.CoreUtils;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.modules.CertificateModule;
import com.telmerex.mobile.sdk.modules.DeviceModule;
import com.telmerex.mobile.sdk.modules.KeyModule;
import com.telmerex.mobile.sdk.modules.PushModule;
import com.telmerex.mobile.sdk.modules.SessionModule;
import com.telmerex.mobile.sdk.modules.StorageModule;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Backend.
 */
public class BackendImpl implements Backend {

    /**
     * Created in initialize and null before it; every delegating method dereferences it.
     */
    private Engine engine;
    private SessionModule sessionModule;
    private KeyModule keyModule;
    private StorageModule storageModule;
    private PushModule pushModule;
    private DeviceModule deviceModule;
    private CertificateModule certificateModule;

    // user configurable values
    private String appId = null;
    private String deviceId = null;
    private String secret = null;
    /**
     * Defaults to strict with an empty pinned set; reaches the engine only when updateReady
     * configures it.
     */
    private boolean strictCertificates;
    private Certificate[] certificates;
    private CoreService coreService;

    /**
     * Reflects whether the last updateReady call found all three credentials; each setter
     * recomputes it.
     */
    private boolean ready = false;

    /**
     * Creates a backend with strict certificate pinning and no pinned certificates.
     */
    public BackendImpl() {
        this.strictCertificates = true;
        this.certificates = new Certificate[0];
    }

    @Override
    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;
    }

    @Override
    public void initialize() throws BackendException {
        try {
            // instantiate engine and modules
            engine = new Engine();
            sessionModule = new SessionModule(coreService);
            keyModule = new KeyModule(coreService);
            storageModule = new StorageModule(coreService);
            pushModule = new PushModule(coreService);
            deviceModule = new DeviceModule(coreService);
            certificateModule = new CertificateModule(coreService);

            // add modules to engine
            engine.addModule(sessionModule);
            engine.addModule(keyModule);
            engine.addModule(storageModule);
            engine.addModule(pushModule);
            engine.addModule(deviceModule);
            engine.addModule(certificateModule);

        } catch (Exception e) {
            // Any failure, checked or runtime, from building the engine or modules becomes a
            // GENERAL_ERROR status with the original exception as cause; fields assigned before
            // the failure stay set.
            SdkStatus status = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while init backend", e);
            throw new BackendException(status);
        }
    }

    @Override
    public void setAppId(String appId) throws BackendException {
        this.appId = appId;
        updateReady();
    }

    @Override
    public String getAppId() {
        return this.appId;
    }

    @Override
    public void setDeviceId(String deviceId) throws BackendException {
        this.deviceId = deviceId;
        updateReady();
    }

    @Override
    public void setSecret(String secret) throws BackendException {
        this.secret = secret;
        updateReady();
    }

    @Override
    public void setCertificatePinning(boolean strict, Certificate[] publicKeys) throws BackendException {
        strictCertificates = strict;
        // The array reference is stored, not copied.
        certificates = publicKeys;
        // Changing pinning after the three credentials are set reconfigures the engine at once.
        updateReady();
    }

    @Override
    public void sendRequest(long sessionId, String serviceId, PushProvider provider,
                            String registrationId, RfInterfaces rfInterfaces, Callback callback) throws BackendException {
        try {
            // The platform is always reported as Android; the other device details come from the
            // current CoreService settings, and the push provider is mapped to the engine's push
            // type.
            ClientPlatform clientPlatform = ClientPlatform.ANDROID;
            DeviceSettings deviceSettings = coreService.getSettings();
            PushType pushType = mapPushType(provider);
            engine.sendRequest(sessionId, serviceId, pushType, registrationId, rfInterfaces, callback, deviceSettings.getSdkVersion(),
                clientPlatform, deviceSettings.getOsVersion(), deviceSettings.getManufacturer(), deviceSettings.getModel());
        } catch (CoreException e) {
            // The CoreException's status is kept and the exception is attached as cause.
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void updateKey(String sdkVersion) throws BackendException {
        try {
            String keyVersion = coreService.getKeyVersion();
            engine.updateKey(keyVersion, sdkVersion);
        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void refresh() throws BackendException {
        try {
            String appVersion = coreService.getAppVersion();
            engine.refresh(appVersion);
        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void setNotificationsEnabled(boolean enabled) throws BackendException {
        try {
            String appVersion = coreService.getAppVersion();
            engine.setNotificationsEnabled(appVersion, enabled);
        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        } catch (StorageException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void activate(Registration registration) throws BackendException {
        try {
            String appVersion = coreService.getAppVersion();
            // Null field values set plain activation apart from activateWithParams, which always
            // passes a list, empty when no attributes are given.
            engine.activate(appVersion, registration, null);
        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void activateWithParams(Registration registration, List<Attribute> settings) throws BackendException {
        try {
            String appVersion = coreService.getAppVersion();
            // Attributes are converted in list order, one FieldValue each; a null list throws
            // NullPointerException, which is not caught here, before the engine is reached.
            List<FieldValue> fieldValues = new ArrayList<>(settings.size());

            for (Attribute attribute : settings) {
                fieldValues.add(new FieldValue(attribute.getName(), attribute.getValue()));
            }

            engine.activate(appVersion, registration, fieldValues);
        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void setFileId(FileId fileId) throws BackendException {
        try {
            String appVersion = coreService.getAppVersion();
            engine.setFileId(appVersion, fileId);
        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    @Override
    public void setDeviceSettings(DeviceSettings settings) throws BackendException {
        try {
            String appVersion = coreService.getAppVersion();
            // The app version is read first, so a CoreException can occur even when nothing
            // changed; without changes the engine is not called.
            if (settings.hasChanges()) {
                PushType pushType = mapPushType(settings.getPushProvider());
                engine.setDeviceSettings(appVersion, settings.getLocale(), settings.getPushToken(), pushType, settings.getSdkVersion(),
                    settings.getOsVersion(), settings.getManufacturer(), settings.getModel());
            }

        } catch (CoreException e) {
            throw new BackendException(e.getStatus(), e);
        }
    }

    /**
     * Updates the flag if this BackendImpl is ready.
     * Backend is ready if App ID, Device ID and the Secret have been set.
     * @throws BackendException if the engine could not be configured
     */
    private void updateReady() throws BackendException {
        // Only non-null checks are made: after setAppId and setDeviceId ready is still false, and
        // the following setSecret configures the engine and sets it true.
        if (appId != null && deviceId != null && secret != null) {
            // init with given settings
            try {
                engine.configure(appId, deviceId, secret, strictCertificates, certificates);
            } catch (StorageException e) {
                // Only the status is kept, not the cause; ready keeps its previous value because
                // the assignment below is skipped.
                throw new BackendException(e.getStatus());
            }
            ready = true;
        } else {
            ready = false;
        }
    }

    /**
     * Null, and any provider other than GCM or FCM, map to NONE.
     */
    private PushType mapPushType(PushProvider pushProvider) {
        if (pushProvider == null) {
            return PushType.NONE;
        }
        switch (pushProvider) {
            case GCM:
                return PushType.GCM;
            case FCM:
                return PushType.FCM;
            default:
                return PushType.NONE;
        }
    }
}
