/*
 * Drives a mobile-key SDK manager and two REST clients through the guest flow: initialize,
 * register, request keys, refresh, open a lock, cancel and revoke. All state is static, so every
 * instance shares one manager, one set of listeners, the cached files and the guest details.
 * Registration is a chain: a preauth REST call yields a token, initiateRegistration follows, and
 * its asynchronous start-done event calls manager.register with that token. requestKeys posts the
 * guest details, and on success refreshKeys syncs with the backend, whose done event turns the
 * deployed files into keys. accessLock arms BLE and the first file; the reader's LC message
 * reports grant or failure and then detaches every listener.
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
 * Each public operation reports progress and outcome through callbacks on the stored
 * MobileKeyInterface rather than through return values; isReady is the only one that returns a
 * result.
 */
public class MobileKey implements MobileKeyFactory {

    private static final String TAG = "KabaManager";
    /**
     * Shared by all instances, so constructing a second MobileKey changes where every pending
     * asynchronous result goes, including Retrofit callbacks and SDK events already in flight.
     */
    private static MobileKeyInterface    mContext;
    /**
     * Created lazily by initSdk and set back to null only by revokeKeys; register, refreshKeys and
     * accessLock do nothing or fail while it is null, so initialize has to run first.
     */
    private static TelmerexMobileSdkManager mManager;
    /**
     * Reassigned by whichever REST call ran last: preAuthRegistration points it at the preauth
     * client and requestKeys at the NUC client. If a client build returns null, the service left
     * by the previous call is used instead.
     */
    private static ApiInterface          apiService = null;
    // Listeners
    private static TelmerexMobileSdkSynchronizeEventListener mSynchronizeEventListener  = null;
    /**
     * Each listener field stays null until registerListeners builds it and is reset to null by
     * unregisterListeners, so the null checks in registerListeners decide whether a fresh
     * anonymous instance is created.
     */
    private static TelmerexMobileSdkRegistrationEventListener mRegistrationEventListener = null;
    private static TelmerexReaderEventListener               mReaderEventListener       = null;
    private static TelmerexNeonFileEventListener             mNeonFileEventListener     = null;
    private static TelmerexMobileSdkPasswordEventListener    mPasswordEventListener     = null;
    private static TelmerexMobileSdkEventListener            mEventListener             = null;

    /**
     * Rebuilt by getKeys; null means either that no manager is available or that no file is in
     * DEPLOYED state, and it is never left as an empty list.
     */
    private static ArrayList<MobileWalletKey> mMobileKeys    = null;
    /**
     * Read by accessLock, cancelLockAccess and revokeKeys; accessLock re-reads it from the SDK
     * only when it is null, and the lock methods only ever touch element 0.
     */
    private static List<TelmerexNeonFile>        mTelmerexNeonFiles = null; // keep the files received from the SDK
    /**
     * The four guest details are kept in memory and mirrored to Prefs by register; requestKeys
     * falls back to the Prefs copies when the in-memory ones are empty, for example after the
     * process restarts.
     */
    private static String mDeviceId           = null;
    private static String mReservationNumber  = null;
    private static String mLastName           = null;
    private static String mRoomNumber         = null;
    /**
     * Set by the preauth REST call and read in backendRegistrationStartDoneEvent, which passes it
     * to mManager.register, so it must be stored before continueRegistrationOnBackEnd starts the
     * SDK side of registration.
     */
    private static String mRegistrationToken  = null;

    /**
     * Prefs is initialised here from the callback's application context, so the Prefs reads and
     * writes in register, requestKeys and revokeKeys depend on a MobileKey having been constructed
     * first.
     */
    public MobileKey(MobileKeyInterface context) {
        mContext = context;
        Prefs.initPrefs(mContext.getApplicationContext());
    }

    /**
     * Not a pure query: it calls getKeys, which asks the SDK for all files and overwrites
     * mMobileKeys and mTelmerexNeonFiles. It returns true only with a manager and at least one
     * deployed file.
     */
    @Override
    public boolean isReady() {
        mMobileKeys = getKeys();
        return (mManager != null && mMobileKeys != null);
    }

    /**
     * With a null mContext nothing happens at all. Otherwise it fails early with "Missing
     * Configuration settings" when Settings.parseSettings rejects the JSON, reports completion at
     * once if deployed keys already exist, and starts the SDK in every other case.
     */
    @Override
    public void initialize(JsonObject settings) {
        DebugLog.d(TAG, "initialize");

        if (mContext != null) {
            mContext.onDeviceInitializationStarted();

            // Parse settings ..
            if (!Settings.parseSettings(settings)) {
                mContext.onDeviceInitializationFailed("Missing Configuration settings");
                return;
            }

            // On the very first call mManager is still null, so nothing is attached here; the
            // listeners are attached by later calls such as register or refreshKeys once initSdk
            // has created the manager.
            registerListeners();

            // check if already initialized & ready
            if (isReady()) {
                mContext.onDeviceInitializationCompleted(null);
            } else {
                // initialize Telmerex/Kaba sdk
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
     * Creates the manager only once and starts it only when it is not started yet, so repeated
     * calls reuse the running SDK. The REST base URL gets "public/" appended directly, so a base
     * URL without a trailing slash ends up with no separator before it.
     */
    private void initSdk() throws TelmerexMobileSdkException {
        DebugLog.d(TAG, "initSdk");

        if (mManager == null) {
            mManager = Utils.getSdkManager(mContext.getApplicationContext());
        }
        if (!mManager.isStarted()) {
            mManager.start(Settings.kaba_Telmerex_WalletId,
                    Settings.kaba_Telmerex_Wallet_Tech_User_Name,
                    Settings.kaba_Telmerex_Wallet_Tech_Password,
                    Settings.kaba_Telmerex_Rest_Web_Service_URL + "public/");
        }

        // LC project addressing is switched on at every call, before any registration check.
        mManager.setLcProjectAddressingMode(true);

        // Completion is reported before the registration check, so a device already registered to
        // the backend gets onDeviceInitializationCompleted followed at once by
        // onRegistrationCompleted.
        mContext.onDeviceInitializationCompleted(null);

        if (mManager.isRegisteredToBackend()) {
            DebugLog.d(TAG, "initSdk(): mManager.isRegisteredToBackend()");

            mContext.onRegistrationCompleted(null);
        }
    }

    /**
     * Stores the guest details in memory and in Prefs even when the manager is null, in which case
     * no callback fires. A device already registered to the backend completes at once; otherwise
     * the asynchronous preauth chain starts and its result arrives later through the callbacks of
     * the REST call and of the registration listener.
     */
    @Override
    public void register(String deviceId, String reservationNumber, String lastName, String roomNumber) {

        DebugLog.d(TAG, "register");

        // save utility variables
        mDeviceId          = deviceId;
        mReservationNumber = reservationNumber;
        mLastName          = lastName;
        mRoomNumber        = roomNumber;

        // save utility prefs
        Prefs.putString("DEVICE_ID", mDeviceId);
        Prefs.putString("RESERVATION_NUMBER", mReservationNumber);
        Prefs.putString("LAST_NAME", mLastName);
        Prefs.putString("ROOM_NUMBER", mRoomNumber);

        // Must run before preAuthRegistration, because after the token arrives the chain continues
        // only through callbacks of mRegistrationEventListener; without it attached, registration
        // would never complete or fail.
        registerListeners();

        if (mContext != null && mManager != null) {
            mContext.onRegistrationStarted();

            // 1. Pre-registration with manufacturer backend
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

    //
    // Register device - Pre-Auth (Get Token)
    //
    private void preAuthRegistration() {
        DebugLog.d(TAG, "preAuthRegistration");

        // Builds a Retrofit client with the preauth credentials and asks the backend to prepare a
        // custom registration. The id takes the form "custom#<walletId>-<deviceId>": wallet W1 and
        // device D9 give "custom#W1-D9", the same id continueRegistrationOnBackEnd later hands to
        // the SDK.
        Retrofit client = TelmerexApiClient.getClient(Settings.kaba_Telmerex_Rest_Web_Service_URL,
                Settings.kaba_Telmerex_Preauth_User_Name,
                Settings.kaba_Telmerex_Preauth_User_Password);
        if(client != null) {
            apiService = client.create(ApiInterface.class);
        }
        if (apiService != null) {
            DeviceRegistrationDetails data = new DeviceRegistrationDetails();
            data.request = new PrepareCustomRegistrationRequest();
            data.request.publicRegistrationId = "custom#" + Settings.kaba_Telmerex_WalletId + "-" + mDeviceId;
            Call<RegistrationResponse> call = apiService.registerDevice(data);
            call.enqueue(new Callback<RegistrationResponse>() {
                @Override
                public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                    if (response != null) {
                        // Only status code 29000 with a non-empty token counts as success. Any
                        // other body, a null body or an HTTP error falls through, logs the error
                        // body when one exists and ends in the single failure message below.
                        if (response.body() != null && response.body().response != null) {
                            if (response.body().response.status != null &&
                                    response.body().response.status.code == 29000 && // Success
                                    !TextUtils.isEmpty(response.body().response.token)) {

                                mRegistrationToken = response.body().response.token;

                                // Has to follow the token assignment, because the start-done event
                                // triggered by this step reads mRegistrationToken.
                                continueRegistrationOnBackEnd();

                                return;
                            }
                        }
                        if (response.errorBody() != null) {
                            try {
                                String errorResponse = response.errorBody().string();
                                Log.e(TAG, "registerDevice response.errorBody(): " + errorResponse + " code: " + response.code());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached for null responses, other status codes, empty tokens and HTTP errors
                    // alike, so the caller sees the same message for all of them.
                    mContext.onRegistrationFailed("Failed to retrieve registration token");
                }

                @Override
                public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                    try {
                        Log.e(TAG, "registerDevice onFailure: " + t.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Retrofit calls onFailure when no response could be obtained or converted,
                    // such as a network error; the Throwable is only logged.
                    mContext.onRegistrationFailed("Registration error");
                }
            });
        } else {
            mContext.onRegistrationFailed("Network error");
        }
    }

    /**
     * Lists BLE as the only radio interface when the SDK supports it; if it is unsupported the
     * list stays empty and registration is still initiated. The outcome is not returned here but
     * delivered to backendRegistrationStartDoneEvent.
     */
    private void continueRegistrationOnBackEnd() {

        DebugLog.d(TAG, "continueRegistrationOnBackEnd");

        List<RfInterface> rfInterfaceList = new ArrayList<RfInterface>();
        try {
            if (mManager.isRfInterfaceSupported(RfInterface.BLE)) {
                rfInterfaceList.add(RfInterface.BLE);
            }
        } catch (TelmerexMobileSdkException e) {
            // Aborts before initiateRegistration, so no registration event follows this failure.
            mContext.onRegistrationFailed("Exception during registration: " + e.getLocalizedMessage());
            return;
        }

        // public registration id: "custom#<walletId>-<deviceId>"
        mManager.initiateRegistration("custom#" + Settings.kaba_Telmerex_WalletId + "-" + mDeviceId,
                rfInterfaceList,
                Settings.lcConfirmationMethod,
                null,
                TelmerexMobileSdkPushType.GCM);
    }

    /**
     * Builds each listener only when its field is null, then registers all six with the manager on
     * every call, so repeated calls hand over the same instances again. Does nothing when mManager
     * is null. An SDK exception stops the remaining registrations and is only printed.
     */
    private void registerListeners() {
        DebugLog.d(TAG, "registerListeners");

        try {
            if (mManager != null) {
                if (mSynchronizeEventListener == null) {
                    mSynchronizeEventListener = new TelmerexMobileSdkSynchronizeEventListener() {

                        @Override
                        public void backendSynchronizeStartEvent() {
                            DebugLog.d(TAG, "backendSynchronizeStartEvent");

                        }

                        // On success getKeys re-reads the SDK files; with at least one deployed
                        // file the list goes to onKeysRefreshCompleted. A successful sync without
                        // deployed files and a failed sync both end in onKeysRefreshFailed, the
                        // latter after logging the error name.
                        @Override
                        public void backendSynchronizeDoneEvent(final TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendSynchronizeDoneEvent: " + sdkStatus.toString());

                            if (sdkStatus.isSuccess()) {

                                DebugLog.d(TAG, "backendSynchronizeDoneEvent isSuccess");

                                if (getKeys() != null) {

                                    DebugLog.d(TAG, "backendSynchronizeDoneEvent isSuccess - keys available");

                                    // The getKeys call in the condition has just set mMobileKeys,
                                    // so this is the same non-null list.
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

                        // Second step of registration: once the backend has accepted
                        // initiateRegistration, the device registers with the preauth token, and
                        // the outcome comes back through backendRegistrationFinishedDoneEvent. If
                        // the device is already registered it completes directly.
                        @Override
                        public void backendRegistrationStartDoneEvent(final TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRegistrationStartDoneEvent: " + sdkStatus.toString());

                            if (sdkStatus.isSuccess()) {

                                try {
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
                                // handleSdkErrors turns the status into the message; for example,
                                // a reason of type HTTP_ERROR with error code 401 gives "HTTP
                                // Error code: 401".
                                mContext.onRegistrationFailed(handleSdkErrors(sdkStatus));
                            }
                        }


                        @Override
                        public void backendRegistrationFinishedDoneEvent(final TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRegistrationFinishedDoneEvent: " + sdkStatus.toString());

                            if (sdkStatus.isSuccess()) {

                                DebugLog.d(TAG, "backendRegistrationFinishedDoneEvent");

                                mContext.onRegistrationCompleted(null);

                            } else {
                                mContext.onRegistrationFailed(handleSdkErrors(sdkStatus));
                            }
                        }

                        // Only logged; no callback reports the end of unregistration from here.
                        @Override
                        public void backendUnregisterDoneEvent(final TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendUnregisterDoneEvent: " + sdkStatus.toString());
                        }
                    };
                }

                if (mReaderEventListener == null) {
                    mReaderEventListener = new TelmerexReaderEventListener() {
                        @Override
                        public void readerLcMessageEvent(byte[] data, LcMessageMode mode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "LC message event data: " + Utils.dataToByteString(data) + " mode: " + mode + " on interface " + rfInterface);

                            BLEDataHandler bleDataHandler = new BLEDataHandler(data);
                            if (bleDataHandler.isAccessGranted()) {

                                DebugLog.d(TAG, "readerLcMessageEvent: AccessGranted");

                                mContext.onLockAccessGranted();
                            } else {

                                DebugLog.d(TAG, "readerLcMessageEvent: LockAccessFailed");

                                mContext.onLockAccessFailed(bleDataHandler.getMessageString());
                            }

                            // Every listener is detached after one lock reply, granted or not, so
                            // later events need registerListeners again; accessLock, refreshKeys
                            // and register each call it first.
                            unregisterListeners();

                        }

                        @Override
                        public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "LC message polling event, mode: " + mode + " on interface " + rfInterface);
                        }

                        @Override
                        public void readerConnectEvent(long lcProjectFileIdOrHeaderHash, TelmerexMobileSdkFileAddressingMode addressingMode, int readerType,
                                                       RfInterface rfInterface) {
                            DebugLog.d(TAG, "Reader connect event, id : " + lcProjectFileIdOrHeaderHash + "/" + addressingMode + " Reader Type: " + readerType + " interface:" + rfInterface);
                        }
                    };
                }

                if (mNeonFileEventListener == null) {
                    mNeonFileEventListener = new TelmerexNeonFileEventListener() {
                        @Override
                        public void backendFileChangedEvent(TelmerexNeonFile neonFile) {
                            DebugLog.d(TAG, "File changed -> file " + neonFile);
                        }

                        // On failure the message returned by handleSdkErrors is discarded, so an
                        // add-file or remove-file failure reaches only the debug log written
                        // inside handleSdkErrors.
                        @Override
                        public void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRequestAddFileDoneEvent: " + sdkStatus.toString());

                            if (sdkStatus.isSuccess()) {
                                DebugLog.d(TAG, "Backend Request add file done with status " + sdkStatus);
                            } else {
                                handleSdkErrors(sdkStatus);
                            }
                        }

                        @Override
                        public void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
                            DebugLog.d(TAG, "backendRequestRemoveFileDoneEvent: " + sdkStatus.toString());
                            if (sdkStatus.isSuccess()) {
                                DebugLog.d(TAG, "Backend Request remove file done with status " + sdkStatus);
                            } else {
                                handleSdkErrors(sdkStatus);
                            }
                        }

                        @Override
                        public void readerReadFileEvent(TelmerexNeonFile neonFile, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Reader read Event on file  " + neonFile + " on interface " + rfInterface);

                            byte[] accessRequest = {0x00, 0x01, 0x01};
                            try {
                                mManager.sendLcMessage(accessRequest, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface);
                            } catch (TelmerexMobileSdkException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void readerWriteFileEvent(TelmerexNeonFile neonFile, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Reader write Event on file  " + neonFile + " on interface " + rfInterface);
                        }
                    };

                    // Only logs password requests from the reader; the request bytes are not used.
                    mPasswordEventListener = new TelmerexMobileSdkPasswordEventListener() {
                        @Override
                        public void readerPasswordRequestEvent(byte[] bytes, RfInterface rfInterface) {
                            DebugLog.d(TAG, "readerPasswordRequestEvent   on interface " + rfInterface);
                        }
                    };
                }

                if (mEventListener == null) {
                    // The SDK activation, deactivation and interface-change events are only logged
                    // and drive no callback.
                    mEventListener = new TelmerexMobileSdkEventListener() {
                        @Override
                        public void sdkActivatedEvent(long lcProjectFileIdOrHeaderHash, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Interface activated, Identifier: " + lcProjectFileIdOrHeaderHash + " mode: " + addressingMode + " interface:" + rfInterface);
                        }

                        @Override
                        public void sdkDeactivatedEvent(long lcProjectFileIdOrHeaderHash, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface) {
                            DebugLog.d(TAG, "Interface de-activated, Identifier: " + lcProjectFileIdOrHeaderHash + " mode: " + addressingMode + " interface:" + rfInterface);
                        }

                        @Override
                        public void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState rfInterfaceState) {
                            DebugLog.d(TAG, "Interface ChangeEvent, interface:" + rfInterface);
                        }

                    };
                }

                DebugLog.d(TAG, "registerForSynchronizeEvents");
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
     * Detaches all six listeners and nulls the fields so that the next registerListeners builds
     * fresh instances. When mManager is null the fields keep their old instances.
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
            mReaderEventListener       = null;
            mNeonFileEventListener     = null;
            mPasswordEventListener     = null;
            mEventListener             = null;
        }
    }


    /**
     * Maps a failed status to a user message by reason type: backend and HTTP errors quote
     * getErrorCode, SDK errors quote getSdkErrorCode, and any other type returns the reason text.
     * A null status, a successful status or a missing reason gives "Unknown error"; a
     * BACKEND_ERROR with code 5 gives "Back-end error code (TELMEREX Connect): 5".
     */
    private String handleSdkErrors(TelmerexMobileSdkStatus sdkStatus) {
        try {
            if (sdkStatus == null || sdkStatus.isSuccess()) {
                return "Unknown error";
            }

            TelmerexMobileSdkErrorReason reason = sdkStatus.getReason();
            if (sdkStatus.getReason() == null) {
                return "Unknown error";
            }

            // Any exception inside this try ends in "Unknown error", so this method never returns
            // null.
            DebugLog.d(TAG, "An action failed with the following error: " + sdkStatus.getError());

            switch (reason.getReasonType()) {
                case BACKEND_ERROR:
                    DebugLog.d(TAG, "Backend error:\n" +
                            "This is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered)" +
                            " or by problems on the backend system." );

                    return "Back-end error code (TELMEREX Connect): " + reason.getErrorCode();

                case HTTP_ERROR:
                    DebugLog.d(TAG,"HTTP error:\n" +
                            "This could be caused by connection or authentication problems, please check" +
                            " your configuration and/or your network settings.");

                    return "HTTP Error code: " + reason.getErrorCode();

                case SDK_ERROR:
                    DebugLog.d(TAG, "SDK internal error:\n" +
                            "You probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data)." );

                    return "SDK error code: " + reason.getSdkErrorCode();

                default:
                    return "Unknown error reason: " + reason.toString();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return "Unknown error";
    }

    /**
     * Only detaches listeners and reports start and completion synchronously; unlike revokeKeys,
     * the device stays registered to the backend and the cached files and guest details are kept.
     */
    @Override
    public void unRegister() {

        DebugLog.d(TAG, "unRegister");

        if (mContext != null) {
            mContext.onUnRegistrationStarted();

            unregisterListeners();

            mContext.onUnRegistrationCompleted(null);
        }
    }

    @Override
    public void requestKeys(Object data) {
        DebugLog.d(TAG, "requestKeys");

        if (mContext != null) {
            // check if already initialized & ready
            if (isReady()) {
                // In this ready case completion is reported without any preceding
                // onKeyRequestStarted.
                mContext.onKeyRequestCompleted(mMobileKeys);
                return;
            }

            mContext.onKeyRequestStarted();

            // check baseURL
            if (TextUtils.isEmpty(Settings.mBaseURL)) {
                mContext.onKeyRequestFailed("Error, no server defined");
                return;
            }

            // Do we have the guest details ?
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
            // A single missing detail fails the request before any network call is made.
            if (TextUtils.isEmpty(mDeviceId) ||
                    TextUtils.isEmpty(mReservationNumber) ||
                    TextUtils.isEmpty(mLastName) ||
                    TextUtils.isEmpty(mRoomNumber)) {
                mContext.onKeyRequestFailed("Error, Guest details error");
                return;
            }

            Retrofit nucClient = NucApiClient.getClient(Settings.mBaseURL);
            if(nucClient != null) {
                apiService = nucClient.create(ApiInterface.class);
            }

            if (apiService != null) {

                GuestDetails guestDetails   = new GuestDetails();
                guestDetails.appDeviceUniqueId = mDeviceId;
                guestDetails.reservationNumber = mReservationNumber;
                guestDetails.lastName          = mLastName;
                guestDetails.roomNumber        = mRoomNumber;

                DebugLog.d(TAG, "requestKey data = " + guestDetails.toString());

                Call<String> call = apiService.requestKey(guestDetails);
                call.enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                if (response != null) {
                                    if (response.body() != null) {
                                        DebugLog.d(TAG, "requestKey response.body() = " + response.body());

                                        // A body passes when it contains the text true anywhere,
                                        // such as {"result":true}. The keys are then reported by
                                        // the refresh callbacks, not by onKeyRequestCompleted.
                                        if (!TextUtils.isEmpty(response.body()) && response.body().contains("true")) { // Success
                                            // login success. Refresh keys !
                                            refreshKeys();
                                            return;
                                        }
                                    } else if (response.errorBody() != null) {
                                        try {
                                            String errorResponse = response.errorBody().string();
                                            DebugLog.d(TAG, "runRequestKey response.errorBody(): " + errorResponse);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                mContext.onKeyRequestFailed("Request keys error");
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                try {
                                    DebugLog.d(TAG, "runRequestKey onFailure: " + t.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                mContext.onKeyRequestFailed("Failed to refresh keys");
                            }
                        }
                );

            } else {
                mContext.onKeyRequestFailed("Network error");
            }
        }
    }

    /**
     * Reattaches the listeners first, because a lock reply or unRegister may have detached them,
     * then starts a backend sync whose result arrives in backendSynchronizeDoneEvent. Without a
     * manager it fails right after reporting the start.
     */
    @Override
    public void refreshKeys() {
        DebugLog.d(TAG, "refreshKeys");

        registerListeners();

        mContext.onKeysRefreshStarted();

        if (mManager == null) {
            mContext.onKeysRefreshFailed("No keys available");
            return;
        }

        mManager.synchronizeWithBackend();
    }

    //
    // Reads all files from the SDK and lists the deployed ones as keys; null when none is deployed
    //
    private ArrayList<MobileWalletKey> getKeys() {
        if (mContext != null && mManager != null) {
            try {
                // Cleared first so that an SDK exception leaves null rather than the previous
                // list; with no context or manager the previous value is returned unchanged.
                mMobileKeys = null;
                // The full list, including files not deployed, is cached for the lock and revoke
                // methods. Files in states DEPLOYED, another state and DEPLOYED give two keys
                // built from display name and description.
                mTelmerexNeonFiles = mManager.getAllFiles();
                if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0) {
                    mMobileKeys = new ArrayList<>();
                    MobileWalletKey mobileWalletKey;
                    for (TelmerexNeonFile neonFile : mTelmerexNeonFiles) {
                        if (neonFile.getFileState() == TelmerexNeonFileState.DEPLOYED) {
                            mobileWalletKey = new MobileWalletKey();
                            mobileWalletKey.name = neonFile.getDisplayName();
                            mobileWalletKey.description = neonFile.getDescription();

                            mMobileKeys.add(mobileWalletKey);
                        }
                    }
                    // An empty result becomes null so that isReady and the sync listener can test
                    // for keys with a single null check.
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
     * Needs at least one deployed key through isReady, which also re-reads mTelmerexNeonFiles. It
     * turns BLE on when supported and inactive, activates the first file and makes it the LC
     * project default. Returning here only means the lock is armed; success is reported later by
     * readerLcMessageEvent. If a precondition fails no callback fires.
     */
    @Override
    public void accessLock() {
        DebugLog.d(TAG, "accessLock");

        String failureReason = "Unknown error";

        if (mContext != null && mManager != null && isReady()) {
            mContext.onLockAccessStarted();

            registerListeners();

            try {
                if (mManager.isRfInterfaceSupported(RfInterface.BLE) &&
                        !mManager.isRfInterfaceActive(RfInterface.BLE)) {

                    mManager.activateRfInterface(RfInterface.BLE);
                }

                if (mTelmerexNeonFiles == null) {
                    mTelmerexNeonFiles = mManager.getAllFiles();
                }
                // Only element 0 is tried: when the first file is not deployed the attempt fails
                // with "No keys are deployed" even if a later file is, and an empty list leaves
                // the reason "Unknown error".
                if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0 && mTelmerexNeonFiles.get(0) != null) {
                    if (mTelmerexNeonFiles.get(0).getFileState() == TelmerexNeonFileState.DEPLOYED) {

                        Log.d(TAG, "mTelmerexNeonFiles.get(0).getFileState() == TelmerexNeonFileState.DEPLOYED");
                        Log.d(TAG, mTelmerexNeonFiles.get(0).toString());
                        Log.d(TAG, mTelmerexNeonFiles.get(0).getDescription());
                        Log.d(TAG, mTelmerexNeonFiles.get(0).getDisplayName());

                        mManager.activateFile(mTelmerexNeonFiles.get(0));

                        // Set default behaviour
                        mManager.setDefault(mTelmerexNeonFiles.get(0), TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);

                        DebugLog.d(TAG, "accessLock: " + mTelmerexNeonFiles.get(0).toString());

                        return;

                    } else {
                        failureReason = "No keys are deployed";
                    }
                }
            } catch (TelmerexMobileSdkException e) {
                e.printStackTrace();
                // The SDK exception message becomes the reason passed to onLockAccessFailed.
                failureReason = e.getMessage();
            }

            mContext.onLockAccessFailed(failureReason);
        }
    }

    /**
     * Undoes accessLock: the first file is deactivated when it is DEPLOYED, the BLE interface when
     * it is active, and the listeners are detached.
     */
    @Override
    public void cancelLockAccess() {
        DebugLog.d(TAG, "cancelLockAccess");
        if (mManager != null) {
            // One try covers both steps, so a failure while deactivating the file skips the BLE
            // step, but the listeners are still detached afterwards.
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

            unregisterListeners();
        }
    }

    @Override
    public void revokeKeys() {
        DebugLog.d(TAG, "revokeKeys");
        if (mManager != null) {

            // deactivate deployed files and unregister the device from the backend -> user has to re-register
            if (mTelmerexNeonFiles != null && mTelmerexNeonFiles.size() > 0) {
                for (TelmerexNeonFile neonFile : mTelmerexNeonFiles) {
                    try {
                        if (neonFile.getFileState() == TelmerexNeonFileState.DEPLOYED) {
                            mManager.deactivateFile(neonFile);
                        }
                    } catch (TelmerexMobileSdkException e) {
                        e.printStackTrace();
                    }
                }
            }

            mManager.unregister();

            unregisterListeners();
        }

        // clean it
        mManager = null;
        mMobileKeys = null;
        mTelmerexNeonFiles = null;

        mDeviceId          = null;
        mReservationNumber = null;
        mLastName          = null;
        mRoomNumber        = null;
        mRegistrationToken = null;

        // Writing null over the Prefs entries means requestKeys finds no guest details and fails
        // until register stores new ones.
        Prefs.putString("DEVICE_ID", null);
        Prefs.putString("RESERVATION_NUMBER", null);
        Prefs.putString("LAST_NAME", null);
        Prefs.putString("ROOM_NUMBER", null);
    }


    @Override
    public void onDestroy() {
        unregisterListeners();
    }
}
