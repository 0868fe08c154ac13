/*
 * Declares the client-facing contract of the mobile SDK: start-up, backend registration and sync,
 * file add, remove and activation with per-mode default flags, RF interface queries and switching,
 * LC message and password sending, push token and message intake, and listener registration. As an
 * interface it holds no state, so all behaviour lives in an implementation. Query and setter calls
 * throw TelmerexMobileSdkException. Registration, sync, file add and remove requests, listener
 * removal and getVersion declare no checked exception.
 */
package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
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
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;

import java.util.List;

/**
 * Methods without a throws clause cannot report a TelmerexMobileSdkException to the caller.
 */
public interface TelmerexMobileSdkManager {

    boolean isStarted() throws TelmerexMobileSdkException;

    /**
     * Takes the device id, a vcpName, the backend URL and a push token string together in a single
     * call.
     */
    void start(long deviceId, String vcpName, String backendUrl, String pushTokenWithPushTokenType) throws TelmerexMobileSdkException;


    /**
     * Declares no checked exception, so reading the version needs no try block.
     */
    String getVersion();

    boolean isRegisteredToBackend() throws TelmerexMobileSdkException;


    /**
     * Setter paired with getLcProjectAddressingMode below; both carry a single boolean flag.
     */
    void setLcProjectAddressingMode(boolean add) throws TelmerexMobileSdkException;

    boolean getLcProjectAddressingMode() throws TelmerexMobileSdkException;



    /**
     * Pinning is switched by two argument-free calls rather than a boolean setter, and
     * isCertificatePinningEnabled reads back the current setting.
     */
    void disableCertificatePinning() throws TelmerexMobileSdkException;

    void enableCertificatePinning() throws TelmerexMobileSdkException;

    boolean isCertificatePinningEnabled() throws TelmerexMobileSdkException;


    /**
     * The threshold is a plain int, and the interface sets no range on it, so which values are
     * accepted is up to the implementation.
     */
    int getBleRssiConnectionThreshold() throws TelmerexMobileSdkException;

    void setBleRssiConnectionThreshold(int bleRssiConnectionThreshold) throws TelmerexMobileSdkException;

    /**
     * The BLE role has only a getter here, whereas output power below has both a getter and a
     * setter.
     */
    BleRole getCurrentBleRole() throws TelmerexMobileSdkException;

    BleOutputPower getBleOutputPower() throws TelmerexMobileSdkException;

    void setBleOutputPower(BleOutputPower bleOutputPower) throws TelmerexMobileSdkException;



    // user registration
    void initiateRegistration(String pushToken, List<RfInterface> authMethods, LcConfirmationMethod confirmationMethod);

    /**
     * Overload that also names the backend URL and the push type; the shorter form above omits
     * both.
     */
    void initiateRegistration(String pushToken, List<RfInterface> authMethods, LcConfirmationMethod confirmationMethod, String vcpBackendUrl, TelmerexMobileSdkPushType pushType);

    void register(String registrationKey);

    void unregister();


    void synchronizeWithBackend();


    // file handling
    void requestAddFile(TelmerexNeonFile telmerexFile);

    /**
     * Overload that passes a list of TelmerexNeonFileParameter with the file; the one-argument
     * form above takes the file alone.
     */
    void requestAddFile(TelmerexNeonFile telmerexFile, List<TelmerexNeonFileParameter> fileParameters);

    void requestRemoveFile(TelmerexNeonFile telmerexFile);

    List<TelmerexNeonFile> getAllFiles() throws TelmerexMobileSdkException;

    /**
     * Takes a TelmerexNeonFileState to narrow the list that getAllFiles returns unfiltered.
     */
    List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState fileState) throws TelmerexMobileSdkException;

    void activateFile(TelmerexNeonFile telmerexFile) throws TelmerexMobileSdkException;

    void deactivateFile(TelmerexNeonFile telmerexFile) throws TelmerexMobileSdkException;


    // default file handling
    void setDefault(TelmerexNeonFile telmerexFile, TelmerexNeonFileDefaultMode fileDefaultMode, boolean isDefault) throws TelmerexMobileSdkException;

    /**
     * Default status is kept per TelmerexNeonFileDefaultMode, so a file can be default for one mode
     * and not another.
     */
    boolean isDefault(TelmerexNeonFile telmerexFile, TelmerexNeonFileDefaultMode fileDefaultMode) throws TelmerexMobileSdkException;


    // rf interface handling
    boolean isRfInterfaceSupported(RfInterface rfInterface) throws TelmerexMobileSdkException;

    /**
     * One of three separate boolean checks per RfInterface: supported, hardware enabled and
     * active, each queried on its own.
     */
    boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws TelmerexMobileSdkException;

    boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexMobileSdkException;

    /**
     * Activation and deactivation return nothing, so the outcome is read back through
     * isRfInterfaceActive or surfaces as an exception.
     */
    void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException;

    void deactivateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException;


    // (neon) file communication
    void sendLcMessage(byte[] lcMessage, LcMessageMode messageMode, RfInterface rfInterface) throws TelmerexMobileSdkException;

    /**
     * Unlike sendLcMessage, this variant is addressed by a TelmerexNeonFile rather than by a
     * message mode and an RfInterface.
     */
    void sendLcMessageThroughLcProject(byte[] lcProjectData, TelmerexNeonFile telmerexFile) throws TelmerexMobileSdkException;

    /**
     * Takes only the app data bytes, with no file, mode or RfInterface argument.
     */
    void sendLcMessageThroughLcMobileApp(byte[] appData) throws TelmerexMobileSdkException;

    int getNumberOfLcMessagesForBackend() throws TelmerexMobileSdkException;


    /**
     * Sends the password as raw bytes over the chosen RfInterface; a separate password listener
     * type is registered below.
     */
    void sendPassword(byte[] password, RfInterface rfInterface) throws TelmerexMobileSdkException;


    /**
     * Takes the token string and a separate TelmerexMobileSdkPushType.
     */
    void setPushToken(String pushTokenWithPushTokenType, TelmerexMobileSdkPushType lmsPushType) throws TelmerexMobileSdkException;

    /**
     * Typed as Object, so a message of any type compiles, and checking what was passed falls to
     * the implementation.
     */
    void handlePushMessage(Object message) throws TelmerexMobileSdkException;


    // listener
    @Deprecated
    void registerForFileEvents(TelmerexNeonFileEventListener fileEventsListener) throws TelmerexMobileSdkException;

    /**
     * Deprecated together with the V1 register overload; unlike registration, removal declares no
     * checked exception.
     */
    @Deprecated
    void unregisterForFileEvents(TelmerexNeonFileEventListener fileEventsListener);

    /**
     * V2 overload of registerForFileEvents; the compile-time type of the argument picks between
     * this form and the deprecated V1 form.
     */
    void registerForFileEvents(TelmerexNeonFileEventListenerV2 fileEventsListener) throws TelmerexMobileSdkException;

    void unregisterForFileEvents(TelmerexNeonFileEventListenerV2 fileEventsListener);


    @Deprecated
    void registerForReaderEvents(TelmerexReaderEventListener readerEventListener) throws TelmerexMobileSdkException;

    @Deprecated
    void unregisterForReaderEvents(TelmerexReaderEventListener readerEventListener);

    /**
     * Same V1/V2 overload split as the file listeners, chosen by the argument's compile-time type.
     */
    void registerForReaderEvents(TelmerexReaderEventListenerV2 readerEventListener) throws TelmerexMobileSdkException;

    void unregisterForReaderEvents(TelmerexReaderEventListenerV2 readerEventListener);


    void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener registrationEventListener) throws TelmerexMobileSdkException;

    void unregisterForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener registrationEventListener);


    void registerForSdkEvents(TelmerexMobileSdkEventListener sdkEventListener) throws TelmerexMobileSdkException;

    void unregisterForSdkEvents(TelmerexMobileSdkEventListener sdkEventListener);


    void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener synchronizeEventListener) throws TelmerexMobileSdkException;

    void unregisterForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener synchronizeEventListener);


    void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener passwordEventListener) throws TelmerexMobileSdkException;

    void unregisterForPasswordEvents(TelmerexMobileSdkPasswordEventListener passwordEventListener);


    /**
     * Takes TelmerexMobileSdkBaseEventListener rather than a specific listener type and, like the
     * other removal calls, declares no checked exception.
     */
    void unregisterAnyEvents(TelmerexMobileSdkBaseEventListener telmerexMobileSDKEventListener);

}
