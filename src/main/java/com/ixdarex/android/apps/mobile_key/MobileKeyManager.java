/*
 * Connects a hotel-guest mobile key app to a mobile access SDK and to two REST backends, and
 * reports every step back through the MobileKeyLibInterface callbacks. Call initialize first: it
 * parses settings and starts the SDK manager. register stores the guest details, gets a
 * pre-authorisation token over Retrofit, and then lets the SDK's registration events finish the
 * enrolment. requestKeys asks a second server to issue keys, and on success starts a backend
 * synchronization whose listener reports the deployed files as keys. accessLock activates BLE and
 * the first file, and the reader listener reports the lock's answer. All state is static, so every
 * instance shares one manager, one listener set and one set of guest details.
 */
package com.ixdarex.android.apps.mobile_key;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.ixdarex.android.apps.kaba_api.API.ApiInterface;
import com.ixdarex.android.apps.kaba_api.API.TelmerexApiClient;
import com.ixdarex.android.apps.kaba_api.API.NucApiClient;
import com.ixdarex.android.apps.kaba_api.API.Request.DeviceRegistrationDetails;
import com.ixdarex.android.apps.kaba_api.API.Request.GuestDetails;
import com.ixdarex.android.apps.kaba_api.API.Request.PrepareCustomRegistrationRequest;
import com.ixdarex.android.apps.kaba_api.API.Response.RegistrationResponse;
import com.ixdarex.android.apps.utils.BLEDataHandler;
import com.ixdarex.android.apps.utils.DebugLog;
import com.ixdarex.android.apps.utils.Prefs;
import com.ixdarex.android.apps.utils.Settings;
import com.ixdarex.android.apps.utils.Utils;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Because every field is static, creating a new instance or calling setContext redirects the
 * callbacks of all existing instances to the new context.
 */
public class MobileKeyManager implements MobileKeyFactory {
    private static final String TAG = "KabaManager";

    /**
     * Receives every progress, success and failure callback, including those raised later from SDK
     * and Retrofit callback threads.
     */
    private static MobileKeyLibInterface mContext;

    /**
     * Set only in initSdk and cleared in revokeKeys; while it is null, registration, key refresh,
     * lock access and listener registration do nothing or report failure.
     */
    private static TelmerexMobileSdkManager mManager;
    /**
     * Reassigned by preAuthRegistration and requestKeys, each time against a different base URL;
     * when getClient returns null, the service created by an earlier call stays in place.
     */
    private static ApiInterface apiService = null;

    /**
     * The six listeners are built lazily by registerListeners and nulled by unregisterListeners,
     * so the next registerListeners call creates fresh instances.
     */
    private static TelmerexMobileSdkSynchronizeEventListener mSynchronizeEventListener = null;
    private static TelmerexMobileSdkRegistrationEventListener mRegistrationEventListener = null;
    private static TelmerexReaderEventListener mReaderEventListener = null;
    private static TelmerexNeonFileEventListener mNeonFileEventListener = null;
    private static TelmerexMobileSdkPasswordEventListener mPasswordEventListener = null;
    private static TelmerexMobileSdkEventListener mEventListener = null;

    /**
     * Last result of getKeys: only DEPLOYED files, or null when there are none.
     */
    private static ArrayList<MobileWalletKey> mMobileKeys = null;
    /**
     * Raw file list from the last getAllFiles call, reused by accessLock, cancelLockAccess and
     * revokeKeys without reloading.
     */
    private static List<TelmerexNeonFile> mTelmerexNeonFiles = null;

    /**
     * The guest details set in register are also written to Prefs, so requestKeys can restore them
     * after a process restart.
     */
    private static String mDeviceId = null;
    private static String mReservationNumber = null;
    private static String mLastName = null;
    private static String mRoomNumber = null;
    /**
     * Filled by the pre-authorisation response and read by backendRegistrationStartDoneEvent when
     * it calls mManager.register.
     */
    private static String mRegistrationToken = null;

    public MobileKeyManager(MobileKeyLibInterface context) {
        this.mContext = context;
        // Prefs has to be initialised here, because register, requestKeys and revokeKeys read and
        // write it later.
        Prefs.initPrefs(mContext.getApplicationContext());
    }

    public void setContext(MobileKeyLibInterface context) {
        this.mContext = context;
    }

    /**
     * Has the side effect of reloading the files and rebuilding mMobileKeys through getKeys; it is
     * true only when a manager exists and at least one file is DEPLOYED.
     */
    public boolean isReady() {
        mMobileKeys = getKeys();
        return (mManager != null && mMobileKeys != null);
    }

    public void initialize(JsonObject settings) {
        DebugLog.d(TAG, "initialize");
        if (mContext != null) {
            mContext.onDeviceInitializationStarted();

            // A settings failure returns before any listener or SDK work, so no manager is
            // created.
            if (!Settings.parseSettings(settings)) {
                mContext.onDeviceInitializationFailed("Missing Configuration settings");
                return;
            }
            // On a first run mManager is still null here, so this call does nothing; the listeners
            // are attached later by register, refreshKeys or accessLock.
            registerListeners();

            // When keys are already deployed, initSdk is skipped and completion is reported at
            // once.
            if (isReady()) {
                mContext.onDeviceInitializationCompleted(null);
            } else {
                try {
                    initSdk();
                } catch (TelmerexMobileSdkException e) {
                    e.printStackTrace();
                    mContext.onDeviceInitializationFailed("Failed to initialize");
                }
            }
        }
    }

    /**
     * Creates and starts the manager if needed, then reports initialization and, when the device
     * is already enrolled, registration as well.
     */
    private void initSdk() throws TelmerexMobileSdkException {
        DebugLog.d(TAG, "initSdk");
        if (mManager == null) {
            // The manager is obtained once and then reused until revokeKeys clears it.
            mManager = Utils.getSdkManager(mContext.getApplicationContext());
        }

        if (!mManager.isStarted()) {
            // Starts the SDK with the wallet id, the technical user credentials and the REST URL
            // with "public/" appended; a manager that is already started is left as it is.
            mManager.start(Settings.kaba_Telmerex_WalletId, Settings.kaba_Telmerex_Wallet_Tech_User_Name, Settings.kaba_Telmerex_Wallet_Tech_Password, Settings.kaba_Telmerex_Rest_Web_Service_URL + "public/");
        }

        // Applied on every call, even when start was skipped.
        mManager.setLcProjectAddressingMode(true);
        // The caller receives onDeviceInitializationCompleted before the possible
        // onRegistrationCompleted below, so both can arrive within one initialize call.
        mContext.onDeviceInitializationCompleted(null);
        if (mManager.isRegisteredToBackend()) {
            DebugLog.d(TAG, "initSdk(): mManager.isRegisteredToBackend()");
            mContext.onRegistrationCompleted(null);
        }
    }

    /**
     * Saves the guest details, then either starts the backend enrolment or reports that the device
     * is already registered.
     */
    public void register(String deviceId, String reservationNumber, String lastName, String roomNumber) {
        DebugLog.d(TAG, "register");
        mDeviceId = deviceId;
        mReservationNumber = reservationNumber;
        mLastName = lastName;
        mRoomNumber = roomNumber;
        // Persisted before any network work, so a later requestKeys can restore them even if
        // registration fails.
        Prefs.putString("DEVICE_ID", mDeviceId);
        Prefs.putString("RESERVATION_NUMBER", mReservationNumber);
        Prefs.putString("LAST_NAME", mLastName);
        Prefs.putString("ROOM_NUMBER", mRoomNumber);

        // The listeners must be attached before preAuthRegistration, because the rest of the
        // enrolment is driven by the SDK's registration events.
        registerListeners();
        // Without a context or an initialized manager, the details are stored but no callback
        // fires.
        if (mContext != null && mManager != null) {
            mContext.onRegistrationStarted();
            try {
                if (!mManager.isRegisteredToBackend()) {
                    preAuthRegistration();
                } else {
                    DebugLog.d(TAG, "register(): mManager.isRegisteredToBackend()");
                    mContext.onRegistrationCompleted(null);
                }
            } catch (TelmerexMobileSdkException e) {
                e.printStackTrace();
                mContext.onRegistrationFailed(e.getMessage());
            }
        }
    }

    /**
     * First step of enrolment: the pre-auth server returns a token, and
     * continueRegistrationOnBackEnd hands the flow to the SDK.
     */
    private void preAuthRegistration() {
        DebugLog.d(TAG, "preAuthRegistration");

        // This client uses the pre-authorisation user credentials, unlike the client used in
        // requestKeys.
        Retrofit retrofit = TelmerexApiClient.getClient(Settings.kaba_Telmerex_Rest_Web_Service_URL, Settings.kaba_Telmerex_Preauth_User_Name, Settings.kaba_Telmerex_Preauth_User_Password);
        if (retrofit != null) {
            apiService = retrofit.create(ApiInterface.class);
        }

        if (apiService == null) {
            mContext.onRegistrationFailed("Network error");
            return;
        }

        DeviceRegistrationDetails data = new DeviceRegistrationDetails();
        data.request = new PrepareCustomRegistrationRequest();
        // With wallet id "W1" and device id "abc" this gives "custom#W1-abc";
        // continueRegistrationOnBackEnd builds the identical string for initiateRegistration.
        data.request.publicRegistrationId = "custom#" + Settings.kaba_Telmerex_WalletId + "-" + mDeviceId;

        Call<RegistrationResponse> call = apiService.registerDevice(data);
        call.enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                if (response != null) {
                    // A response counts as success only when the body, inner response and status
                    // are all present, the status code equals 29000 and the token is non-empty;
                    // any other response falls through to the failure callback below.
                    if (response.body() != null && response.body().response != null && response.body().response.status != null && response.body().response.status.code == 29000 &&
                            !TextUtils.isEmpty(response.body().response.token)) {
                        // The token is stored before continuing, because the registration start
                        // listener reads it asynchronously.
                        mRegistrationToken = response.body().response.token;
                        continueRegistrationOnBackEnd();
                        return;
                    } else {
                        // The error body is only logged; the failure itself is reported below.
                        if (response.errorBody() != null) {
                            try {
                                String jsonString = response.errorBody().string();
                                Log.e(TAG, "registerDevice response.errorBody(): " + jsonString + " code: " + response.code());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Reached for a null response, missing fields, another status code or an empty
                // token.
                mContext.onRegistrationFailed("Failed to retrieve registration token");
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                try {
                    Log.e(TAG, "registerDevice onFailure: " + t.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Transport failures and request exceptions end here with a fixed message.
                mContext.onRegistrationFailed("Registration error");
            }
        });
    }

    /**
     * BLE is listed only if the SDK reports support for it, so the interface list may be empty.
     */
    private void continueRegistrationOnBackEnd() {
        DebugLog.d(TAG, "continueRegistrationOnBackEnd");
        List<RfInterface> interfaces = new ArrayList<>();
        try {
            if (mManager.isRfInterfaceSupported(RfInterface.BLE)) {
                interfaces.add(RfInterface.BLE);
            }
        } catch (TelmerexMobileSdkException e) {
            // An exception while querying support ends registration here, before
            // initiateRegistration runs.
            mContext.onRegistrationFailed("Exception during registration: " + e.getLocalizedMessage());
            return;
        }
        // The outcome arrives in backendRegistrationStartDoneEvent; the confirmation method comes
        // from Settings and GCM is the push type.
        mManager.initiateRegistration("custom#" + Settings.kaba_Telmerex_WalletId + "-" + mDeviceId, interfaces, Settings.lcConfirmationMethod, null, TelmerexMobileSdkPushType.GCM);
    }

    /**
     * Builds each listener once and then registers all six with the manager on every call. The
     * whole method does nothing while mManager is null. An exception from one register call skips
     * the remaining ones and is only printed.
     */
    private void registerListeners() {
        DebugLog.d(TAG, "registerListeners");
        try {
            if (mManager != null) {

                if (mSynchronizeEventListener == null) {
                    mSynchronizeEventListener = new TelmerexMobileSdkSynchronizeEventListener() {
                        /**
                         * Called when backend synchronization has been started
                         */
                        @Override
                        public void backendSynchronizeStartEvent() {
                            DebugLog.d(TAG, "backendSynchronizeStartEvent");
                        }

                        /**
                         * Called when backend synchronization has finished
                         * @param sdkStatus Status of the last action of the SDK service
                         */
                        @Override
                        public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendSynchronizeDoneEvent: " + sdkStatus.toString());
                            // Any failed synchronization, and any success without deployed files,
                            // reaches onKeysRefreshFailed below.
                            if (sdkStatus.isSuccess()) {
                                DebugLog.d(TAG, "backendSynchronizeDoneEvent isSuccess");
                                // getKeys reloads mMobileKeys, and that refreshed list is what
                                // gets passed to onKeysRefreshCompleted.
                                if (getKeys() != null) {
                                    DebugLog.d(TAG, "backendSynchronizeDoneEvent isSuccess - keys available");
                                    mContext.onKeysRefreshCompleted(mMobileKeys);
                                    return;
                                } else {
                                    DebugLog.e(TAG, "backendSynchronizeDoneEvent isSuccess - No keys");
                                }
                            } else {
                                if (sdkStatus.getError() != null) {
                                    DebugLog.e(TAG, "backendSynchronizeDoneEvent error: " + sdkStatus.getError().name());
                                }
                            }

                            mContext.onKeysRefreshFailed("No keys available");
                        }
                    };
                }

                if (mRegistrationEventListener == null) {
                    mRegistrationEventListener = new TelmerexMobileSdkRegistrationEventListener() {
                        @Override
                        public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRegistrationStartDoneEvent: " + sdkStatus.toString());
                            if (sdkStatus.isSuccess()) {
                                try {
                                    // If the device is already enrolled, completion is reported
                                    // directly instead of registering again.
                                    if (!mManager.isRegisteredToBackend()) {
                                        mManager.register(mRegistrationToken);
                                    } else {
                                        DebugLog.d(TAG, "backendRegistrationStartDoneEvent: mManager.isRegisteredToBackend()");
                                        mContext.onRegistrationCompleted(null);
                                    }
                                } catch (TelmerexMobileSdkException e) {
                                    e.printStackTrace();
                                    mContext.onRegistrationFailed("Failed to register");
                                }
                            } else {
                                // The failure message is built from the status reason by
                                // handleSdkErrors.
                                mContext.onRegistrationFailed(handleSdkErrors(sdkStatus));
                            }
                        }


                        @Override
                        public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRegistrationFinishedDoneEvent: " + sdkStatus.toString());
                            if (sdkStatus.isSuccess()) {
                                DebugLog.d(TAG, "backendRegistrationFinishedDoneEvent");
                                mContext.onRegistrationCompleted(null);
                            } else {
                                mContext.onRegistrationFailed(handleSdkErrors(sdkStatus));
                            }
                        }

                        @Override
                        public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendUnregisterDoneEvent: " + sdkStatus.toString());
                        }
                    };
                }

                if (mReaderEventListener == null) {
                    mReaderEventListener = new TelmerexReaderEventListener() {
                        @Override
                        public void readerLcMessageEvent(byte[] messageData, LcMessageMode messageMode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "LC message event data: " + Utils.dataToByteString(messageData) + " mode: " + messageMode + " on interface " + rfInterface);
                            BLEDataHandler handler = new BLEDataHandler(messageData);
                            if (handler.isAccessGranted()) {
                                DebugLog.d(TAG, "readerLcMessageEvent: AccessGranted");
                                mContext.onLockAccessGranted();
                            } else {
                                DebugLog.d(TAG, "readerLcMessageEvent: LockAccessFailed");
                                mContext.onLockAccessFailed(handler.getMessageString());
                            }
                            // All listeners are detached after one reply, so SDK events go
                            // unhandled until registerListeners runs again; accessLock does that
                            // on each attempt.
                            unregisterListeners();
                        }


                        /**
                         * Called after an LC message has been polled from the backend
                         * @param messageMode the LC message mode
                         * @param rfInterface Requested rfInterface
                         */
                        @Override
                        public void readerLcMessagePollingEvent(LcMessageMode messageMode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "LC message polling event, mode: " + messageMode + " on interface " + rfInterface);
                        }

                        @Override
                        public void readerConnectEvent(long identifier, TelmerexMobileSdkFileAddressingMode mode, int readerType, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Reader connect event, id : " + identifier + "/" + mode + " Reader Type: " + readerType + " interface:" + rfInterface);
                        }
                    };
                }

                if (mNeonFileEventListener == null) {
                    mNeonFileEventListener = new TelmerexNeonFileEventListener() {
                        @Override
                        public void backendFileChangedEvent(TelmerexNeonFile changedFile) {
                            DebugLog.d(TAG, "File changed -> file " + changedFile);
                        }

                        /**
                         * Called when the backend has completed the request to add a file
                         * @param sdkStatus Status of the last action of the SDK service
                         */
                        @Override
                        public void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRequestAddFileDoneEvent: " + sdkStatus.toString());
                            if (sdkStatus.isSuccess()) {
                                DebugLog.d(TAG, "Backend Request add file done with status " + sdkStatus);
                            } else {
                                // The returned message is not passed on, so only the logging
                                // inside handleSdkErrors takes effect.
                                handleSdkErrors(sdkStatus);
                            }
                        }

                        /**
                         * Called when the backend has completed the request to remove a file
                         * @param sdkStatus Status of the last action of the SDK service
                         */
                        @Override
                        public void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRequestRemoveFileDoneEvent: " + sdkStatus.toString());
                            if (sdkStatus.isSuccess()) {
                                DebugLog.d(TAG, "Backend Request remove file done with status " + sdkStatus);
                            } else {
                                handleSdkErrors(sdkStatus);
                            }
                        }

                        /**
                         * Called after read request on a file; answers the reader with an LC message
                         *
                         * @param telmerexFile NeonFile that was read
                         * @param rfInterface Requested rfInterface
                         */
                        @Override
                        public void readerReadFileEvent(TelmerexNeonFile telmerexFile, RfInterface rfInterface) {
                            // Answers a reader's read request with a fixed three-byte payload,
                            // sent encrypted and MACed with the file keys on the interface the
                            // reader used.
                            DebugLog.d(TAG, "Reader read Event on file  " + telmerexFile + " on interface " + rfInterface);
                            byte[] accessRequest = {0, 1, 1};
                            try {
                                mManager.sendLcMessage(accessRequest, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface);
                            } catch (TelmerexMobileSdkException e) {
                                // A send failure is only printed, so no failure callback reaches
                                // the context from this path.
                                e.printStackTrace();
                            }
                        }

                        /**
                         * Called after write request on a file
                         *
                         * @param telmerexFile NeonFile that should be written
                         * @param rfInterface Requested rfInterface
                         */
                        @Override
                        public void readerWriteFileEvent(TelmerexNeonFile telmerexFile, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Reader write Event on file  " + telmerexFile + " on interface " + rfInterface);
                        }
                    };

                    // Built inside the same null check as the file listener, so it is recreated
                    // only together with it; unregisterListeners nulls both at once, which keeps
                    // them in step.
                    mPasswordEventListener = new TelmerexMobileSdkPasswordEventListener() {
                        /**
                         * Called after a password request has been received from a reader
                         *
                         * @param passwordReaderData     Password data specified for the reader
                         * @param rfInterface            Requested rfInterface
                         */
                        @Override
                        public void readerPasswordRequestEvent(byte[] passwordReaderData, RfInterface rfInterface) {
                            DebugLog.d(TAG, "readerPasswordRequestEvent   on interface " + rfInterface);
                        }
                    };
                }

                if (mEventListener == null) {
                    // Every SDK interface event is only logged here.
                    mEventListener = new TelmerexMobileSdkEventListener() {
                        /**
                         * Called after a RF interface has been activated
                         *
                         * @param identifier     Identifier for communication with the backend
                         * @param addressingMode Requested FileAddressingMode
                         * @param rfInterface    Requested rfInterface
                         */
                        @Override
                        public void sdkActivatedEvent(long identifier, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Interface activated, Identifier: " + identifier + " mode: " + addressingMode + " interface:" + rfInterface);
                        }

                        /**
                         * Called after a RF interface has been deactivated
                         *
                         * @param identifier     Identifier for communication with the backend
                         * @param addressingMode Requested FileAddressingMode
                         * @param rfInterface    Requested rfInterface
                         */
                        @Override
                        public void sdkDeactivatedEvent(long identifier, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Interface de-activated, Identifier: " + identifier + " mode: " + addressingMode + " interface:" + rfInterface);
                        }

                        /**
                         * Called after the RF interface state has been changed
                         *
                         * @param rfInterface Requested rfInterface
                         * @param state       The RF interface state
                         */
                        @Override
                        public void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState state) {
                            DebugLog.d(TAG, "Interface ChangeEvent, interface:" + rfInterface);
                        }
                    };
                }

                DebugLog.d(TAG, "registerForSynchronizeEvents");
                // All six listeners are re-registered on every call, including listeners that
                // already existed.
                mManager.registerForSynchronizeEvents(mSynchronizeEventListener);
                DebugLog.d(TAG, "registerForRegistrationEvents");
                mManager.registerForRegistrationEvents(mRegistrationEventListener);
                DebugLog.d(TAG, "registerForReaderEvents");
                mManager.registerForReaderEvents(mReaderEventListener);
                DebugLog.d(TAG, "registerForFileEvents");
                mManager.registerForFileEvents(mNeonFileEventListener);
                DebugLog.d(TAG, "registerForPasswordEvents");
                mManager.registerForPasswordEvents(mPasswordEventListener);
                DebugLog.d(TAG, "registerForSdkEvents");
                mManager.registerForSdkEvents(mEventListener);
            }
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches each listener and then nulls it, so the next registerListeners call builds new
     * ones; while mManager is null the fields are left unchanged.
     */
    private void unregisterListeners() {
        DebugLog.d(TAG, "unregisterListeners");
        if (mManager != null) {
            DebugLog.d(TAG, "unregisterForSynchronizeEvents");
            mManager.unregisterForSynchronizeEvents(mSynchronizeEventListener);
            DebugLog.d(TAG, "unregisterForRegistrationEvents");
            mManager.unregisterForRegistrationEvents(mRegistrationEventListener);
            DebugLog.d(TAG, "unregisterForReaderEvents");
            mManager.unregisterForReaderEvents(mReaderEventListener);
            DebugLog.d(TAG, "unregisterForFileEvents");
            mManager.unregisterForFileEvents(mNeonFileEventListener);
            DebugLog.d(TAG, "unregisterForPasswordEvents");
            mManager.unregisterForPasswordEvents(mPasswordEventListener);
            DebugLog.d(TAG, "unregisterForSdkEvents");
            mManager.unregisterForSdkEvents(mEventListener);

            mSynchronizeEventListener = null;
            mRegistrationEventListener = null;
            mReaderEventListener = null;
            mNeonFileEventListener = null;
            mPasswordEventListener = null;
            mEventListener = null;
        }
    }

    /**
     * Turns a failed status into a user-facing message. It returns "Unknown error" for a null or
     * successful status, a missing reason, or any exception thrown while reading the status.
     */
    private String handleSdkErrors(TelmerexMobileSdkStatus sdkStatus) {
        try {
            if (sdkStatus != null && !sdkStatus.isSuccess()) {
                TelmerexMobileSdkErrorReason reason = sdkStatus.getReason();
                if (sdkStatus.getReason() == null) {
                    return "Unknown error";
                }

                DebugLog.d(TAG, "An action failed with the following error: " + sdkStatus.getError());
                // For example, an HTTP_ERROR reason with error code 401 yields "HTTP Error code:
                // 401", while SDK_ERROR reports the SDK error code instead of the error code.
                switch (reason.getReasonType()) {
                    case SDK_ERROR:
                        DebugLog.d(TAG, "SDK internal error:\n" + "You probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data).");
                        return "SDK error code: " + reason.getSdkErrorCode();

                    case BACKEND_ERROR:
                        DebugLog.d(TAG, "Backend error:\n" + "This is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered) or by problems on the backend system.");
                        return "Back-end error code (TELMEREX Connect): " + reason.getErrorCode();

                    case HTTP_ERROR:
                        DebugLog.d(TAG, "HTTP error:\n" + "This could be caused by connection or authentication problems, please check your configuration and/or your network settings.");
                        return "HTTP Error code: " + reason.getErrorCode();

                    default:
                        return "Unknown error reason: " + reason.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Unknown error";
    }

    /**
     * Only detaches the listeners and reports progress; the backend unregistration through
     * mManager.unregister happens in revokeKeys.
     */
    public void unRegister() {
        DebugLog.d(TAG, "unRegister");
        if (mContext != null) {
            mContext.onUnRegistrationStarted();
            unregisterListeners();
            mContext.onUnRegistrationCompleted(null);
        }
    }

    /**
     * Returns the deployed keys if there are any. Otherwise it asks the key server to issue them
     * and, on success, refreshes from the SDK backend.
     */
    public void requestKeys(Object data) {
        DebugLog.d(TAG, "requestKeys");
        if (mContext != null) {
            // With deployed keys present, no network request is made and onKeyRequestStarted is
            // not called.
            if (isReady()) {
                mContext.onKeyRequestCompleted(mMobileKeys);
                return;
            } else {
                mContext.onKeyRequestStarted();
                if (TextUtils.isEmpty(Settings.mBaseURL)) {
                    mContext.onKeyRequestFailed("Error, no server defined");
                    return;
                }

                // Each detail is restored from Prefs only when the in-memory value is empty, as
                // after a process restart following an earlier register.
                if (TextUtils.isEmpty(mDeviceId)) {
                    mDeviceId = Prefs.getString("DEVICE_ID", null);
                }

                if (TextUtils.isEmpty(mReservationNumber)) {
                    mReservationNumber = Prefs.getString("RESERVATION_NUMBER", null);
                }

                if (TextUtils.isEmpty(mLastName)) {
                    mLastName = Prefs.getString("LAST_NAME", null);
                }

                if (TextUtils.isEmpty(mRoomNumber)) {
                    mRoomNumber = Prefs.getString("ROOM_NUMBER", null);
                }

                // All four details are required; one missing value fails the request before any
                // network call.
                if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mReservationNumber) || TextUtils.isEmpty(mLastName) || TextUtils.isEmpty(mRoomNumber)) {
                    mContext.onKeyRequestFailed("Error, Guest details error");
                    return;
                }

                // This server is reached with only the base URL, unlike the credentialed pre-auth
                // client.
                Retrofit retrofit = NucApiClient.getClient(Settings.mBaseURL);
                if (retrofit != null) {
                    apiService = retrofit.create(ApiInterface.class);
                }

                if (apiService == null) {
                    mContext.onKeyRequestFailed("Network error");
                    return;
                }

                GuestDetails guestDetails = new GuestDetails();
                guestDetails.appDeviceUniqueId = mDeviceId;
                guestDetails.reservationNumber = mReservationNumber;
                guestDetails.lastName = mLastName;
                guestDetails.roomNumber = mRoomNumber;

                DebugLog.d(TAG, "requestKey data = " + guestDetails.toString());

                Call<String> call = apiService.requestKey(guestDetails);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response != null) {
                            if (response.body() != null) {
                                DebugLog.d(TAG, "requestKey response.body() = " + response.body());
                                // Success is detected by the substring "true" anywhere in the
                                // body, for example {"success":true}; the result then arrives
                                // through the onKeysRefresh callbacks rather than
                                // onKeyRequestCompleted.
                                if (!TextUtils.isEmpty(response.body()) && response.body().contains("true")) {
                                    refreshKeys();
                                    return;
                                }
                            } else {
                                if (response.errorBody() != null) {
                                    try {
                                        String jsonString = response.errorBody().string();
                                        DebugLog.d(TAG, "runRequestKey response.errorBody(): " + jsonString);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Reached for a null response, an error body, or a body without "true".
                        mContext.onKeyRequestFailed("Request keys error");
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        try {
                            DebugLog.d(TAG, "runRequestKey onFailure: " + t.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Transport failures and request exceptions end here.
                        mContext.onKeyRequestFailed("Failed to refresh keys");
                    }
                });
            }
        }
    }

    /**
     * Expects initSdk to have set mManager; without it the refresh is reported as failed.
     * The result is delivered to mSynchronizeEventListener.
     */
    public void refreshKeys() {
        DebugLog.d(TAG, "refreshKeys");
        // Listeners are attached before synchronizing, so the synchronize listener is in place to
        // receive the done event.
        registerListeners();
        mContext.onKeysRefreshStarted();
        if (mManager == null) {
            mContext.onKeysRefreshFailed("No keys available");
            return;
        }
        // The synchronization runs asynchronously; the key list or failure is delivered from
        // backendSynchronizeDoneEvent.
        mManager.synchronizeWithBackend();
    }

    // Collects the deployed files as keys; null when none are deployed
    private ArrayList<MobileWalletKey> getKeys() {
        if (mContext != null && mManager != null) {
            try {
                // Resetting first means that an exception or an empty file list leaves null, not
                // the keys from an earlier call.
                mMobileKeys = null;
                mTelmerexNeonFiles = mManager.getAllFiles();
                // Only DEPLOYED files become keys; for example, three files with one deployed give
                // a list of one.
                if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0) {
                    mMobileKeys = new ArrayList<>();
                    for (TelmerexNeonFile file : mTelmerexNeonFiles) {
                        if (file.getFileState() == TelmerexNeonFileState.DEPLOYED) {
                            MobileWalletKey key = new MobileWalletKey();
                            key.name = file.getDisplayName();
                            key.description = file.getDescription();
                            mMobileKeys.add(key);
                        }
                    }
                    // An empty result is turned into null, so callers can test for null alone.
                    if (mMobileKeys.size() == 0) {
                        mMobileKeys = null;
                    }
                }
            } catch (TelmerexMobileSdkException e) {
                e.printStackTrace();
            }
        }
        return mMobileKeys;
    }

    /**
     * Reloads the files through isReady and turns on BLE if needed, then activates the first file
     * as the LC project default. The lock's answer arrives later through readerLcMessageEvent.
     */
    public void accessLock() {
        DebugLog.d(TAG, "accessLock");
        if (mContext != null && mManager != null && isReady()) {
            // The message stays "Unknown error" unless a branch below replaces it; for example, a
            // first file that is not deployed gives "No keys are deployed" even when another file
            // is deployed.
            String errorMessage = "Unknown error";
            mContext.onLockAccessStarted();
            // Re-attaches the listeners that the previous readerLcMessageEvent detached.
            registerListeners();

            try {
                // BLE is activated only when it is supported and not already active; otherwise the
                // file is activated on the current interfaces.
                if (mManager.isRfInterfaceSupported(RfInterface.BLE)) {
                    if (!mManager.isRfInterfaceActive(RfInterface.BLE)) {
                        mManager.activateRfInterface(RfInterface.BLE);
                    }
                }

                // isReady above has just reloaded mTelmerexNeonFiles through getKeys, so this reload
                // only runs when getAllFiles gave null there.
                if (mTelmerexNeonFiles == null) {
                    mTelmerexNeonFiles = mManager.getAllFiles();
                }

                if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0 && mTelmerexNeonFiles.get(0) != null) {
                    if (mTelmerexNeonFiles.get(0).getFileState() == TelmerexNeonFileState.DEPLOYED) {
                        Log.d(TAG, "mTelmerexNeonFiles.get(0).getFileState() == TelmerexNeonFileState.DEPLOYED");
                        Log.d(TAG, mTelmerexNeonFiles.get(0).toString());
                        Log.d(TAG, mTelmerexNeonFiles.get(0).getDescription());
                        Log.d(TAG, mTelmerexNeonFiles.get(0).getDisplayName());
                        // The file is activated first and then made the LC project default. The
                        // successful path returns without a callback, because the outcome comes
                        // from the reader listener.
                        mManager.activateFile(mTelmerexNeonFiles.get(0));
                        mManager.setDefault(mTelmerexNeonFiles.get(0), TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                        DebugLog.d(TAG, "accessLock: " + mTelmerexNeonFiles.get(0).toString());
                        return;
                    } else {
                        errorMessage = "No keys are deployed";
                    }
                }
            } catch (TelmerexMobileSdkException e) {
                e.printStackTrace();
                // The SDK exception's message replaces the default failure text.
                errorMessage = e.getMessage();
            }

            mContext.onLockAccessFailed(errorMessage);
        }
    }

    // Undoes accessLock: the first file is deactivated when it is DEPLOYED, the BLE interface when
    // it is active, and the listeners are detached.
    public void cancelLockAccess() {
        DebugLog.d(TAG, "cancelLockAccess");
        if (mManager != null) {
            try {
                if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0 && mTelmerexNeonFiles.get(0) != null
                        && mTelmerexNeonFiles.get(0).getFileState() == TelmerexNeonFileState.DEPLOYED) {
                    mManager.deactivateFile(mTelmerexNeonFiles.get(0));
                }
                if (mManager.isRfInterfaceActive(RfInterface.BLE)) {
                    mManager.deactivateRfInterface(RfInterface.BLE);
                }
            } catch (TelmerexMobileSdkException e) {
                e.printStackTrace();
            }
            // Listeners are detached even if deactivation threw.
            unregisterListeners();
        }
    }

    /**
     * Deactivates each deployed file, catching errors per file so one failure does not stop the
     * rest, then unregisters from the backend and detaches the listeners. Finally it clears all
     * state and the stored details, with or without a manager.
     */
    public void revokeKeys() {
        DebugLog.d(TAG, "revokeKeys");
        if (mManager != null) {
            if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0) {
                for (TelmerexNeonFile file : mTelmerexNeonFiles) {
                    try {
                        if (file.getFileState() == TelmerexNeonFileState.DEPLOYED) {
                            mManager.deactivateFile(file);
                        }
                    } catch (TelmerexMobileSdkException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The list in mTelmerexNeonFiles is the one from the last getAllFiles call; it is not
            // reloaded here.
            mManager.unregister();
            unregisterListeners();
        }

        // With the manager cleared, isReady is false until initialize runs initSdk again.
        mManager = null;
        mMobileKeys = null;
        mTelmerexNeonFiles = null;
        mDeviceId = null;
        mReservationNumber = null;
        mLastName = null;
        mRoomNumber = null;
        mRegistrationToken = null;

        // Clearing the stored details makes requestKeys fail with the guest details error until
        // register is called again.
        Prefs.putString("DEVICE_ID", null);
        Prefs.putString("RESERVATION_NUMBER", null);
        Prefs.putString("LAST_NAME", null);
        Prefs.putString("ROOM_NUMBER", null);
    }

    public void onDestroy() {
        // Only detaches the listeners; the manager, the keys and the guest details remain for the
        // next instance.
        unregisterListeners();
    }
}
