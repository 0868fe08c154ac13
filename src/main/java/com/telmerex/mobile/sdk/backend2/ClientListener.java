package com.telmerex.mobile.sdk.backend2;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model2.PushType2;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Interface to the backend client
 *
 */

public interface ClientListener {
    /**
     * Invoked if an internal event is happening
     * @param callback The callback object
     */
    void setCallback(final Callback callback);

    /**
     * Set the SDK version
     * @param version The SDK version
     */
    void setSdkVersion(String version) throws BackendException;

    /**
     * Set the user name for the backend's basic authentication
     * @param user The backend user
     */
    void setBackendUser(String user) throws BackendException;

    /**
     * Set the password for the backend's basic authentication
     * @param password The backend password
     */
    void setBackendPassword(String password) throws BackendException;

    /**
     * Set the backend URL
     * @param url The backend URL
     */
    void setBackendUrl(String url) throws BackendException;

    /**
     * Enables/disables the custom PKI and sets the custom trusted certificates
     * @param enabled Enable/disable option
     * @param certificates The trusted certificates
     */
    void setCertificates(final boolean enabled, final Certificate[] certificates) throws BackendException;

    /**
     * Initiates the registration of this device with the backend
     * @param mobileAppId The mobile app id
     * @param pushToken The unique push token
     * @param pushType The type of push token
     * @param publicRegistrationId The public registration id
     * @param rfInterfaces The rf interface
     * @param confirmationMethod The confirmation method
     */
    void initiateRegistration(final long mobileAppId,
                              final String pushToken,
                              final PushType2 pushType,
                              final String publicRegistrationId,
                              final RfInterfaces rfInterfaces,
                              final ConfirmationMethod confirmationMethod) throws BackendException;

    void register(String token) throws BackendException;
    void unregister() throws BackendException;
    void synchronizeNeonFiles(boolean forceSync) throws BackendException;
    void synchronizeLcMessages() throws BackendException;
    void requestAddFile(FileIdentifier fileId) throws BackendException;
    void requestAddFileWithParams(FileIdentifier fileId, List params) throws BackendException;
    void requestRemoveFile(ShtFilename shtFile) throws BackendException;
    void sendDeviceInfo(DeviceInfo deviceInfo) throws BackendException;
}
