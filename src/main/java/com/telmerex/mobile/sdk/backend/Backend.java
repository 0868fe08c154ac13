package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.device.Attribute;
import com.telmerex.mobile.sdk.device.DeviceSettings;
import com.telmerex.mobile.sdk.model.PushProvider;
import com.telmerex.mobile.sdk.model2.Callback;
import com.telmerex.mobile.sdk.model2.Registration;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.core.CoreService;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Interface for a Backend implementation.
 */
public interface Backend {

    /**
     * Initializes the Backend.
     */
    void initialize() throws BackendException;

    /**
     * Sets the CoreService.
     * @param config core service used by the backend
     */
    void setCoreService(CoreService config);

    /**
     * Sets the app identifier.
     * @param appId app identifier
     */
    void setAppId(String appId) throws BackendException;

    /**
     * Gets the app identifier.
     * @return app identifier
     */
    String getAppId();

    /**
     * Sets the device identifier.
     * @param deviceId device identifier
     */
    void setDeviceId(String deviceId) throws BackendException;

    /**
     * Sets the device secret.
     * @param secret device secret
     */
    void setSecret(String secret) throws BackendException;

    /**
     * Sets the parameters for certificate pinning.
     * @param strict whether certificate pinning is strict
     * @param publicKeys pinned certificates
     */
    void setCertificatePinning(boolean strict, Certificate[] publicKeys) throws BackendException;

    /**
     * Sends a message to the backend.
     * @param requestId identifier for that request
     * @param serviceId service identifier
     * @param provider push provider
     * @param token token for push
     * @param rfInterfaces RF interfaces of the sending device
     * @param callback callback for the response
     */
    void sendRequest(long requestId, String serviceId, PushProvider provider,
                     String token, RfInterfaces rfInterfaces, Callback callback) throws BackendException;

    /**
     * Updates the key.
     * @param sdkVersion the SDK version string
     */
    void updateKey(final String sdkVersion) throws BackendException;

    /**
     * Refreshes the backend state.
     */
    void refresh() throws BackendException;

    /**
     * Enables/disables notifications.
     * @param enabled whether or not notifications are enabled
     */
    public void setNotificationsEnabled(boolean enabled) throws BackendException;

    /**
     * Activates the device with the given registration data.
     * @param registration registration data
     */
    void activate(Registration registration) throws BackendException;

    /**
     * Activates the device with the given registration data and field values.
     * @param registration registration data
     * @param settings field values
     */
    void activateWithParams(Registration registration, List<Attribute> settings) throws BackendException;

    /**
     * Sets the file identifier.
     */
    void setFileId(FileId fileId) throws BackendException;

    /**
     * Updates the device specific settings.
     * @param settings DeviceSettings to be updated
     */
    void setDeviceSettings(DeviceSettings settings) throws BackendException;

}
