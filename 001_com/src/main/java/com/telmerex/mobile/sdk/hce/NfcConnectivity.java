/*
 * Manages host card emulation. Each HceSession, keyed by identifier and addressing mode, gets one
 * dynamic AID registered for the NfcHceHandler service through CardEmulation, and each session's
 * state is tracked. Incoming APDUs come from a bound NfcHceExchange service through the
 * HceLibCallback methods. They are checked against the session list, forwarded to the
 * HceSessionListener, and answered through sendResponse. updateHceState drives a state machine
 * from HceStateInit through InitDone, Idle, Active and Connected. While a reader is connected or
 * NFC is off, AID changes are held as busy or not-ready session states and applied on later state
 * updates. Callers construct the object, call startHce to bind the exchange service and check
 * states, and onFinished removes every session and releases the binding and receiver.
 */
package com.telmerex.mobile.sdk.hce;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

import com.telmerex.mobile.sdk.channel.LibTypes.AddressingMode;
import com.telmerex.mobile.sdk.hce.NfcStates.HceState;
import com.telmerex.mobile.sdk.hce.NfcStates.NfcAdapterState;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves both as the public HCE controller and as the callback that the bound exchange service
 * invokes for reader traffic, so its state is reached from caller threads, binder threads and the
 * main thread through the broadcast receiver.
 */
public final class NfcConnectivity implements HceLibCallback
{
    /**
     * Lets the anonymous ServiceConnection pass this object to registerCallback, since inside that
     * anonymous class this refers to the ServiceConnection.
     */
    private final NfcConnectivity self = this;

    /**
     * Two-byte reply that onResponseWithText sends when no session matches the command or the
     * matching session is not in ServiceStateEnabled, so the reader always gets an answer.
     */
    private final static byte[] unknownStatus = new byte[] {0x6F, 0x00};

    /**************************
     *   class members
     **************************/
    private static boolean debug = false;

    /**************************
     *      Parameter
     **************************/
    private Context context;
    /**
     * Listener for session and state events; the constructor rejects null, yet every call site
     * still checks it.
     */
    private HceSessionListener callback;
    private CardEmulation cardEmulation;
    private ComponentName hceServiceName;
    private ComponentName exchangeServiceName;
    private NfcAdapter nfcAdapter;

    /**
     * Sessions in insertion order; findService returns the first entry matching both identifier
     * and mode. Wrapped as a synchronized list, but iteration here is always done while holding
     * lock.
     */
    private List<HceSession> services;

    /**
     * Computed once in the constructor by checkHceSupport and never recomputed, so a later change
     * in device support is not seen.
     */
    private volatile boolean hceSupported;
    /**
     * Set by setConnected: true after onResponse, false after onError or any adapter on or off
     * broadcast. While true, enableAid and disableAid defer instead of touching CardEmulation.
     */
    private volatile boolean hceConnected;
    private volatile boolean nfcEnabled;
    /**
     * Gate for the HceStateInit branch of updateHceState: it stays in Init until recheckStates or
     * an adapter-on event sets this, and is cleared again when NFC is found disabled.
     */
    private boolean adapterChecked;
    private PackageManager packageManager;

    /**
     * Guards the session list and the session states. Fields such as hceState are guarded by the
     * synchronized methods, which lock on this instance instead. hceConnected, nfcEnabled and
     * hceSupported are volatile, so their getters do not lock this instance. removeAid and
     * removeAllAids reach updateHceState while holding lock, so they lock this instance first:
     * the order is always this instance, then lock.
     */
    private final Object lock;

    /**
     * Last adapter state seen. updateNfcState rewrites it from nfcAdapter.isEnabled, which
     * overrides the value the broadcast receiver just stored.
     */
    private NfcStates.NfcAdapterState adapterState;
    private NfcStates.HceState hceState;
    /**
     * Kept so the started NfcHceExchange service can be addressed; binding uses the same intent.
     */
    private Intent serviceIntent;
    /**
     * Session UUID parsed from the last onResponseWithText call and attached to later onDataSent
     * and onDataReceived events; it is null until the first command arrives.
     */
    private UUID sessionId;

    /**
     * Static, like hceService, so all instances share one binding flag; onServiceConnected and
     * onServiceDisconnected of any instance change it.
     */
    private static boolean serviceBound = false;

    /**
     * Starts at 0xFF and is overwritten with the reader state passed to onError.
     */
    private int readerFlags;

    /**************************
     * Construction/Destruction
     *************************/
    public NfcConnectivity(Context context, HceSessionListener callback)
            throws HceException {
        // Builds the controller and fails fast with HceException when context or callback is null
        // or the device lacks an NFC adapter or card emulation. It then registers the adapter
        // receiver and probes HCE support, so the object is live for broadcasts before startHce is
        // called.
        if (debug) {
            log("Create NfcConnectivity");
        }

        if (context == null) {
            throw new HceException("Context not valid");
        }
        if (callback == null) {
            throw new HceException("Callback Object is not valid");
        }
        this.context = context;
        this.callback = callback;

        // Any failure here, including the HceExceptions thrown inside the block, is wrapped in a
        // new HceException by the catch below.
        try {
            packageManager = this.context.getPackageManager();

            nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
            if (nfcAdapter == null) {
                throw new HceException("No NFC support found");
            }

            cardEmulation = CardEmulation.getInstance(nfcAdapter);
            if (cardEmulation == null) {
                throw new HceException("No Card emulation support found");
            }

            // Component whose dynamic AIDs are changed through CardEmulation; checkHceConfig also
            // reads its manifest entry.
            hceServiceName = new ComponentName(this.context,
                    NfcHceHandler.class);

            // Component that must also be declared in the manifest; checkHceConfig fails when it
            // is missing.
            exchangeServiceName = new ComponentName(this.context,
                    NfcHceExchange.class);

        } catch (final Exception e) {
            throw new HceException(e);
        }

        final IntentFilter intentFilter = new IntentFilter(
                NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

        // The receiver is active from here on and calls onAdapterStateChanged, which uses lock and
        // hceState. Both are assigned only in the lines below.
        this.context.registerReceiver(adapterStateReceiver, intentFilter);

        hceState = HceState.HceStateInit;
        // Runs a live registration probe against CardEmulation; see checkHceConfig. It needs
        // packageManager, nfcAdapter, cardEmulation and both component names set above.
        hceSupported = checkHceSupport();
        // The session list is created only after checkHceSupport, which builds a throwaway
        // HceSession and does not touch this list.
        services = Collections.synchronizedList(new ArrayList<HceSession>());
        nfcEnabled = false;
        adapterChecked = false;
        lock = new Object();
        readerFlags = 0xFF;
    }

    /**
     * Starts the exchange service so it outlives the binding, then binds to it. Binding completes
     * asynchronously in onServiceConnected, so hceService may still be null when recheckStates
     * runs right after and moves the state machine out of Init.
     */
    public void startHce() {
        //check cardemulation service and update modes
        serviceIntent = new Intent(context, NfcHceExchange.class);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        recheckStates();
    }

    /**
     * Reports whether a session with exactly this identifier and mode is in the list, whatever its
     * state.
     */
    public boolean hasService(final long identifier, final AddressingMode mode) {
        synchronized (lock) {
            final HceSession service = findService(identifier, mode);
            if (service == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Forwards the reply to the exchange service only when the static binding is up. The field is
     * copied to a local first, so a concurrent onServiceDisconnected clearing it cannot cause a
     * null dereference between the check and the call. onDataSent is reported even when nothing
     * was sent or sendApdu threw, and it carries the UUID from the latest received command.
     */
    public void sendResponse(final long identifier, final AddressingMode mode, final byte[] data) {
        try {
            final HceLibExchangeService service = hceService;
            if(serviceBound && service != null) {
                service.sendApdu(data);
            } else {
                if (debug) {
                    log("Service not found...");
                }
            }
        } catch (RemoteException e) {
            if (debug) {
                logError(e);
            }
        }

        if (callback != null) {
            callback.onDataSent(identifier, mode, data, sessionId);
        }
    }

    /**
     * Idempotent per identifier and mode: an existing session that is not enabled is moved back to
     * ServiceStateAdded instead of a duplicate being created. The listener is told through onSessionOpened in both
     * cases.
     */
    public void addAid(final long identifier, final AddressingMode mode)
            throws HceException {
        HceSession service;

        // The listener is called while lock is still held, so a listener that calls back into this
        // class on another thread and waits for it would block.
        synchronized (lock) {
            if (debug) {
                log("add AID ");
            }
            // find service
            service = findService(identifier, mode);

            // change status to added
            if (service != null) {
                // An enabled session keeps its state; any other state, including busy or not-ready
                // ones, is reset to ServiceStateAdded.
                if (!service.isEnabled()) {
                    service.setState(ServiceState.ServiceStateAdded);
                }
            } else {
                service = new HceSession(identifier, mode);
                service.setState(ServiceState.ServiceStateAdded);
                services.add(service);
            }

            if (callback != null) {
                callback.onSessionOpened(service.getSessionId(), service.getMode());
            }
        }
    }

    /**
     *
     * @param identifier
     *            identifier to identify the service
     * @param mode
     *            addressing mode
     * @return true if the service was enabled
     */
    public boolean enableAid(final long identifier, final AddressingMode mode)
            throws HceException {
        // Three outcomes: reader connected gives Enabled_HCE_busy and false; NFC on and HCE
        // supported registers the AID now and gives ServiceStateEnabled and true; otherwise
        // Enabled_HCE_not_ready and false. The deferred states are picked up later by
        // enablePendingServices and enableHceNotReady inside updateHceState.
        boolean success = false;

        synchronized (lock) {
            if (debug) {
                log("enable AID called");
            }

            // find service
            HceSession service = findService(identifier, mode);
            if (service == null) {
                throw new HceException("Service not found");
            }

            if (isHceConnected()) {
                service.setState(ServiceState.ServiceStateEnabled_HCE_busy);
                success = false;
            } else {
                if (isNfcEnabled() && isHceSupported()) {
                    // A failed registration throws and leaves the session's state as it was before
                    // this call.
                    success = registerAid(service);
                    if (!success) {
                        throw new HceException(
                                "Unable to enable service with identifier "
                                        + service.getSessionId()
                                        + " and mode " + service.getMode());
                    }
                    service.setState(ServiceState.ServiceStateEnabled);
                } else {
                    service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                }
            }
            // On an immediate enable the listener gets onSessionClosed; deferred enables report it
            // later from enablePendingServices or enableHceNotReady.
            if (success) {
                if (callback != null) {
                    callback.onSessionClosed(service.getSessionId(), service.getMode());
                }
            }
        }
        // Runs after lock is released because updateHceState locks this instance, which keeps the
        // this-then-lock order.
        updateHceState();
        return success;
    }

    /**
     *
     * @param identifier
     *            to identify the service
     * @param mode
     *            addressing mode
     * @param silent
     *            not evaluated
     * @return true if the service was disabled otherwise false
     * @throws HceException
     */
    public boolean disableAid(final long identifier, final AddressingMode mode,
            final boolean silent) throws HceException {

        // Returns true only when the AID was removed now. With a reader connected the session
        // becomes Disabled_HCE_busy and false is returned, and disablePendingServices unregisters
        // it after the reader goes away. The silent flag is only passed through to logging.
        boolean success = false;

        synchronized (lock) {
            boolean pending = false;

            if (debug) {
                log("disable AID called");
            }

            HceSession service = findService(identifier, mode);
            if (service == null) {

                throw new HceException("Service not found");
            }

            if (debug) {
                log("disable AID called after get service");
            }

            // Captured before the state change: a session that was still in a deferred busy or
            // not-ready state never had its enable reported, so onSessionEnabled is skipped for it
            // below.
            if (service.isDisabledBusy() || service.isEnabledBusy() || service.isEnabledNotReady()) {
                pending = true;
            }

            if (isHceConnected()) {
                service.setState(ServiceState.ServiceStateDisabled_HCE_busy);
                success = false;
            } else {
                // Runs even when the session was never registered; unregisterAid then rewrites the
                // registered list unchanged, or clears it if it is empty.
                success = unregisterAid(service);
                if (!success) {
                    throw new HceException(
                            "Unable to disable service with identifier "
                                    + service.getSessionId() + " and mode "
                                    + service.getMode());
                }

                service.setState(ServiceState.ServiceStateDisabled);
            }

            if (debug) {
                log("disable AID called with status " + success + " pending service: " + pending);
            }

            if(!pending) {
                if (callback != null) {
                    callback.onSessionEnabled(service.getSessionId(), service.getMode());
                }
            }
        }

        // Runs after lock is released, as in enableAid. When called from removeAid, lock and this
        // are already held, so both are reentered.
        updateHceState();
        if (debug) {
            log("return disable AID called with status " + success);
        }
        return success;
    }

    /**
     *
     * @param identifier
     *            identifier to identify the service
     * @param mode
     *            addressing mode
     * @param silent
     *            status change is sent if silent is false
     * @throws HceException
     */
    public synchronized void removeAid(final long identifier, final AddressingMode mode,
            final boolean silent) throws HceException {
        // Locks this (method) and then lock, the same order updateHceState uses. A session for
        // which isBusy reports true is left in the list untouched, and the method returns without
        // telling the listener.
        synchronized (lock) {
            if (debug) {
                log("Remove AID, silent:" + silent);
            }

            HceSession service = findService(identifier, mode);
            if (service == null) {
                throw new HceException("Service not found");
            }

            if(service.isBusy()) {
                if (debug) {
                    log("service is in busy state..");
                }

                return;
            }

            if (service.isEnabled()) {
                // disableAid returns false when a reader is connected and it only set
                // Disabled_HCE_busy, or it throws when unregistering failed. The throw leaves the
                // session in the list.
                if (!disableAid(service.getSessionId(), service.getMode(), silent)) {
                    // Deferred while a reader is connected: the session leaves the list below, so
                    // disablePendingServices would never find it. Its AID is unregistered now.
                    unregisterAid(service);
                }
                // Silent removal overwrites the state without a state-machine update; otherwise
                // updateHceState re-evaluates with the session still listed.
                if (silent) {
                    service.setState(ServiceState.ServiceStateDisabled);
                } else {
                    updateHceState();
                }
            }

            // Removed in every non-busy case. Listener gets onSessionDisabled only when silent is
            // false.
            services.remove(service);
            if (!silent) {
                if (callback != null) {
                    callback.onSessionDisabled(service.getSessionId(), service.getMode());
                }
            }
        }
    }

    /**
     *
     * @param silent
     *            if true callback is no called less performance
     */
    public synchronized void removeAllAids(final boolean silent) {
        // Removes every session through removeAid, which needs this then lock; both are taken here
        // first. Silent mode skips per-session listener calls and per-session state updates.
        synchronized (lock) {
            if (debug) {
                log("Remove all AIDs -> silent:" + silent);
            }

            // Without card emulation or a service component nothing can be unregistered, so the
            // sessions are left as they are.
            if (cardEmulation == null) {
                return;
            }
            if(hceServiceName == null) {
                return;
            }
            // Collect all AIDs and modes first, then remove the services one by one.
            ArrayList<HceSession> aids = new ArrayList<HceSession>(services.size());
            for (final HceSession service : services) {
                aids.add(service);
            }

            for (HceSession identifier : aids) {
                try {
                    // Busy sessions return early inside removeAid and stay in the list. A failure
                    // on one session is swallowed so the rest are still removed.
                    removeAid(identifier.getSessionId(), identifier.getMode(), silent);
                }  catch (HceException ex) {
                }
            }
        }
    }

    /**
     * Entry point for a command from the reader. Mode byte 1 selects MobileAppIdMode and any other
     * value ProjectIdMode; for example id 7 with mode 0 looks up session (7, ProjectIdMode). Only
     * a session in exactly ServiceStateEnabled gets the data; a missing or deferred session is
     * answered with unknownStatus.
     */
    @Override
    public void onResponseWithText(final long id, final byte mode, final String text, final byte[] bytes) throws RemoteException {
        if (debug) {
            log("--> Data in HCE Lib received:\n" + HceUtils.bytesToHex(bytes));
        }

        AddressingMode addressingMode = AddressingMode.ProjectIdMode;

        if(mode == 1)
            addressingMode = AddressingMode.MobileAppIdMode;


        synchronized (lock) {
            HceSession service = findService(id, addressingMode);
            if (service == null) {
                if (debug) {
                    log("Service not found");
                }

                sendResponse(id, addressingMode, unknownStatus);
                return;
            }

            if (service.getState() != ServiceState.ServiceStateEnabled) {
                if (debug) {
                    log("Service has wrong state -> State:" + service.getState()
                    );
                }

                // Send Default response instead of ignoring the command
                sendResponse(id, addressingMode, unknownStatus);
                return;
            }
        }
        // Parsed outside lock. A text that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException, and nothing is delivered to the listener. The parsed value is
        // kept for later sendResponse calls.
        sessionId = UUID.fromString(text);
        // send the data to the indicated SDK client
        if (callback != null) {
            // send the received data to the client
            callback.onDataReceived(id, addressingMode, bytes, sessionId);

            // notify the SDK client
            callback.onRequestSent(id, addressingMode, sessionId);
        }
    }

    /**
     * Ignores its arguments and only marks a reader as connected. In HceStateActive the next
     * update moves to HceStateConnected, and from then on enableAid and disableAid defer.
     */
    @Override
    public void onResponse(long id, byte mode, byte[] data) throws RemoteException {
        if (debug) {
            log("--> Connected to reader");
        }
        setConnected(true);
        updateHceState();
    }

    /**
     * Records the reader state and marks the reader gone. From HceStateConnected the update
     * reports Disconnected, returns to Active and applies the AID changes held while the reader
     * was connected.
     */
    @Override
    public void onError(int readerState) throws RemoteException {
        this.readerFlags = readerState;
        setConnected(false);
        updateHceState();
    }

    /**
     * Removes all sessions without listener calls, then unbinds the exchange service and
     * unregisters the adapter receiver. Further broadcasts and binder callbacks to this instance
     * stop.
     */
    @Override
    public void onFinished() throws RemoteException {
        removeAllAids(true);
        unbindServices();
    }

    /**
     * Each release is wrapped separately so an exception from one, such as unbinding a connection
     * that is not bound, does not skip the other.
     */
    private void unbindServices(){
        if(context != null) {
            if (serviceConnection != null) {
                try  {
                    context.unbindService(serviceConnection);
                }catch (Exception ex){
                    if(debug){
                        log("Error while unbind service :"+ex);
                    }
                }
            }

            if(adapterStateReceiver != null){
                try {
                    context.unregisterReceiver(adapterStateReceiver);
                }catch (Exception ex){
                    if(debug){
                        log("Error while unregister receiver :"+ex);
                    }
                }
            }
        }
    }

    /**************************
     *    Inner Classes
     ***************************/
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Converts the raw binder into the exchange interface, stores it in the static field
        // shared by all instances and registers this controller so commands reach
        // onResponseWithText.
        public void onServiceConnected(ComponentName component, IBinder binder) {
            if(debug)
                log("on Service Connected");
            hceService = HceLibExchangeService.HceLibExchangeServiceStub.asInterface(binder);
            serviceBound = true;
            try {
                hceService.registerCallback(self);
            } catch (RemoteException e) {
                if(debug)
                    log("Remote Exception");
            }
        }
        // Clears the shared binding so sendResponse stops forwarding until the service reconnects.
        public void onServiceDisconnected(ComponentName component) {
            if(debug)
                log("on Service Disconnected");
            hceService = null;
            serviceBound = false;
        }
    };

    /**
     * Static, so the binding made by one instance is seen by every instance; sendResponse reads it
     * once per call.
     */
    private static volatile HceLibExchangeService hceService;

    /**
     * Reacts only to the final on and off adapter states; transitional states fall to default and
     * cause no update. A missing extra is read as STATE_OFF.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                return;
            }

            final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            boolean needUpdate = false;

            switch (state) {

                case NfcAdapter.STATE_OFF: {
                    adapterState = NfcAdapterState.NfcAdapterStateOff;
                    needUpdate = true;
                    break;
                }

                case NfcAdapter.STATE_ON: {
                    adapterState = NfcAdapterState.NfcAdapterStateOn;
                    needUpdate = true;
                    break;
                }

                default:
                    break;
            }

            if (needUpdate) {
                onAdapterStateChanged();
            }
        }
    };

    /**************************
     *         Methods
     ***************************/
    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Check if HCE is supported
     *
     * @return return true if supported otherwise false
     */
    private boolean checkHceSupport() {
        // Emulators are reported as supported without any checks. On devices, the HCE system
        // feature and checkHceConfig must both pass, and any exception along the way yields false.
        try {

            if (HceUtils.isEmulator()) {
                return true;
            }

            if (nfcAdapter == null) {
                return false;
            }

            final boolean hasSystemFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

            if (debug) {
                log("HCE Support: Package Manager reports " + hasSystemFeature);
            }

            if (!hasSystemFeature) {
                return false;
            }

            final boolean hceAvailable = checkHceConfig();
            if (debug) {
                log("HCE Support: Check config reports " + hceAvailable);
            }

            if (!hceAvailable) {
                return false;
            }

            if (debug) {
                log("HCE Support: HCE supported ");
            }

        } catch (Exception e) {
            if (debug) {
                log(e.getLocalizedMessage());
            }
            return false;
        }

        return true;

    }

    /**
     * Confirms the manifest setup and then probes registration. The handler service must require
     * BIND_NFC_SERVICE, carry the host_apdu_service meta-data key, and the package must contain an
     * xml resource named apduservice. The exchange service must be declared. A missing component
     * throws NameNotFoundException and yields false, and a null metaData bundle throws
     * NullPointerException, which checkHceSupport turns into false.
     */
    private boolean checkHceConfig() {
        boolean hasApduService = false;

        if (packageManager == null) {
            return hasApduService;
        }
        try {
            final ServiceInfo serviceInfo = packageManager.getServiceInfo(hceServiceName, PackageManager.GET_META_DATA);

            final Bundle metaData = serviceInfo.metaData;

            if ((serviceInfo.permission != null)
                    && serviceInfo.permission.equals(android.Manifest.permission.BIND_NFC_SERVICE)) {
                for (final String key : metaData.keySet()) {
                    if (key.equals("android.nfc.cardemulation.host_apdu_service")) {

                        final int resourceId = context
                                .getResources()
                                .getIdentifier(
                                        "apduservice",
                                        "xml",
                                        context.getPackageName());
                        if (resourceId != 0) {
                            hasApduService = true;
                        }
                    }
                }
            }

            packageManager.getServiceInfo(exchangeServiceName, 0);

        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }

        if (!hasApduService) {
            return false;
        }

        // Probe: adds the AID of a throwaway session (identifier 0, ProjectIdMode) to the
        // currently registered list and registers it. On success the previous list is restored, so
        // the probe leaves no trace. With [A] already registered it registers [A, probe], then [A]
        // again; with none registered it registers [probe], then removes all.
        List<String> aids = cardEmulation.getAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<String>();
        }

        // register a dummy AID to check that AID registration works
        final HceSession service = new HceSession(0, AddressingMode.ProjectIdMode);
        String tmpAid = null;
        try {
            tmpAid = service.getAid();
        } catch (AidEncodingException ex) {
            if (debug)
                log(ex.getLocalizedMessage());
        }
        aids.add(tmpAid);

        boolean success = false;

        success = cardEmulation.registerAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER, aids);

        if (success) {
            aids.remove(tmpAid);
            if (aids.size() == 0) {
                cardEmulation.removeAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);
            } else {
                cardEmulation.registerAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER, aids);
            }
        }
        return success;
    }

    /**
     * Linear scan under lock; a caller that already holds lock reenters it. Returns null when no
     * session has both the identifier and the mode.
     */
    private HceSession findService(final long identifier, final AddressingMode mode) {
        if (debug) {
            log("get Service");
        }

        synchronized (lock) {
            if (debug) {
                log("get Service with lock");
            }

            for (HceSession service : services) {
                if (service.getSessionId() == identifier
                        && service.getMode() == mode) {
                    return service;
                }
            }
            if (debug) {
                log("service no found with lock");
            }
            return null;
        }
    }

    /**
     * Defaults adapterState to Off before reading the adapter, so a missing adapter leaves it Off
     * and returns false.
     */
    private synchronized boolean updateNfcState() {
        adapterState = NfcStates.NfcAdapterState.NfcAdapterStateOff;

        if (nfcAdapter == null) {
            if (debug) {
                log("No NFC Adapter found");
            }
            return false;
        }

        final boolean enabled = nfcAdapter.isEnabled();

        if (enabled) {
            adapterState = NfcStates.NfcAdapterState.NfcAdapterStateOn;
        }
        return enabled;
    }

    /**
     * Order matters: nfcEnabled and adapterChecked must be set before updateHceState, because the
     * HceStateInit branch does nothing until adapterChecked is true.
     */
    private synchronized void recheckStates() {
        nfcEnabled = updateNfcState();

        adapterChecked = true;
        if (debug) {
            log("checkNfcAdapterState/recheckStatesAndServices");
        }

        // Now everything is set up, we can finally update our HCE state.
        updateHceState();
    }

    /**
     * Runs in three steps: resolve HceStateInit into InitDone, ErrorNotSupported or a stay in
     * Init; act on the resulting state, applying deferred AID changes and moving between Active,
     * Connected and Disconnected; finally collapse NotActive into Idle, or into Init when NFC is
     * off. Each call advances at most a few steps, so callers invoke it after every change.
     */
    private synchronized void updateHceState() {
        // Step one. With NFC off, adapterChecked is cleared and the state stays Init, so only a
        // later recheckStates or adapter-on event can leave Init. The listener gets the adapter
        // state instead of an HCE state.
        switch (hceState) {
            case HceStateInit:
                if (adapterChecked) {

                    if (!hceSupported) {
                        hceState = HceState.HceStateErrorNotSupported;
                        if(callback != null) {
                            callback.onHceStateChanged(HceState.HceStateErrorNotSupported);
                        }
                    } else if(!nfcEnabled) {
                        adapterChecked = false;
                        hceState = HceState.HceStateInit;
                        if(callback != null) {
                            callback.onNfcAdapterStateChanged(adapterState);
                        }
                    } else {
                        hceState = HceState.HceStateInitDone;
                        if(callback != null) {
                            callback.onHceStateChanged(HceState.HceStateInitDone);
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (debug) {
            log("recheckStatesAndServices: state: " + hceState);
        }

        // Step two acts on the state just resolved, so a first call with NFC on and HCE supported
        // goes Init to InitDone and, if any session is enabled, on to Active in the same call.
        switch (hceState) {
            case HceStateInitDone:
                if (debug) {
                    log("------------------------");
                    log("HCE Lib Init");
                    log(" -> HCE HW enabled:" + nfcEnabled);
                    log(" -> HCE supported:" + hceSupported);
                    log(" -> HCE connected:" + hceConnected);
                    log("------------------------");
                }

                // The same checks as step one are repeated, because InitDone can be reached on
                // later calls after NFC was switched off or support was lost.
                if (!hceSupported) {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (callback != null) {
                        callback.onHceStateChanged(HceState.HceStateErrorNotSupported);
                    }
                }else if(!nfcEnabled) {
                    adapterChecked = false;
                    hceState = HceState.HceStateInit;
                    if(callback != null) {
                        callback.onNfcAdapterStateChanged(adapterState);
                    }
                } else {

                    // set pending hce not ready services to enabled
                    enableHceNotReady();

                    // set pending enabled services to enabled
                    enablePendingServices();

                    // set pending disabled services to disabled
                    disablePendingServices();

                    // switch to active state if there are active services
                    if (hasActiveServices()) {
                        // enableHceNotReady or enablePendingServices may already have set Active
                        // and notified, so the listener is not notified a second time.
                        if (hceState != HceState.HceStateActive) {
                            hceState = HceState.HceStateActive;
                            if(callback != null) {
                                callback.onHceStateChanged(HceState.HceStateActive);
                            }
                        }
                    }
                }
                break;

            case HceStateIdle:
                // Idle with NFC off does nothing; adapter-on events bring it back here with
                // nfcEnabled true.
                if(nfcEnabled) {
                    // set pending hce not ready services to enabled
                    enableHceNotReady();

                    // set pending enabled services to enabled
                    enablePendingServices();

                    // set pending disabled services to disabled
                    disablePendingServices();

                    // switch to active state if there are active services
                    if (hasActiveServices()) {
                        hceState = HceState.HceStateActive;
                        if(callback != null) {
                            callback.onHceStateChanged(HceState.HceStateActive);
                        }
                    }
                }
                break;

            // Reached only if an earlier call left NotActive in place. It is resolved here the
            // same way as in step three.
            case HceStateNotActive:
                hceState = HceState.HceStateIdle;
                if (!isNfcEnabled()) {
                    hceState = HceState.HceStateInit;
                }
                break;

            // A connected reader moves to Connected first; if no session is enabled the state is
            // then overwritten with NotActive, which step three turns into Idle or Init.
            case HceStateActive:
                // is connected
                if (hceConnected) {
                    hceState = HceState.HceStateConnected;
                    if(callback != null) {
                        callback.onHceStateChanged(HceState.HceStateConnected);
                    }
                }

                // has no longer active services change to non active state
                if (!hasActiveServices()) {
                    hceState = HceState.HceStateNotActive;
                    if(callback != null) {
                        callback.onHceStateChanged(HceState.HceStateNotActive);
                    }
                }
                break;

            // On reader loss the listener sees Disconnected, the state returns to Active, and with
            // NFC on the AID changes held during the connection are applied in order: not-ready
            // enables, busy enables, busy disables.
            case HceStateConnected:
                if (debug) {
                    log("in state connected, connected:" + hceConnected);
                }

                if (!hceConnected) {
                    hceState = HceState.HceStateDisconnected;
                    if (callback != null) {
                        if (debug) {
                            log("in state connected, but no longer connected");
                        }
                        callback.onHceStateChanged(HceState.HceStateDisconnected);
                    }

                    // disconnected, set the state
                    hceState = HceState.HceStateActive;

                    if (nfcEnabled) {
                        // set pending hce not ready services to enabled
                        if (debug) {
                            log("checkForPendingHceNotReadyEnabledServices");
                        }
                        enableHceNotReady();

                        // set pending enabled services to enabled
                        if (debug) {
                            log("checkForPendingEnabledServices");
                        }

                        enablePendingServices();

                        // set pending disabled services to disabled
                        if (debug) {
                            log("checkForPendingDisabledServices");
                        }
                        disablePendingServices();
                    }
                }

                if (debug) {
                    log("in state connected, has active services:" + hasActiveServices());
                }
                // has no active services change to non active state
                if (!hasActiveServices()) {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null) {
                        callback.onHceStateChanged(HceState.HceStateNotActive);
                    }
                }

                if (debug) {
                    log("in state connected, done");
                }
                break;

            case HceStateDisconnected:
                // disconnected update state
                hceState = HceState.HceStateDisconnected;

                // Disconnected is reported again, then the state settles in Active, or in Idle
                // with a second report when no session is enabled.
                if (callback != null) {
                    callback.onHceStateChanged(HceState.HceStateDisconnected);
                }

                // after disconnected update state
                hceState = HceState.HceStateActive;

                // no active services left: go idle
                if (!hasActiveServices()) {
                    hceState = HceState.HceStateIdle;
                    if(callback != null) {
                        callback.onHceStateChanged(HceState.HceStateIdle);
                    }
                }
                break;

            default:
                break;
        }

        // Step three: NotActive is never left as the final state. It becomes Idle, or Init when
        // NFC is off so the Init branch waits for a new adapter check.
        if (hceState == HceState.HceStateNotActive) {
            hceState = HceState.HceStateIdle;
            if (!isNfcEnabled()) {
                hceState = HceState.HceStateInit;
            }
        }

        if (debug) {
            log("end of function");
        }
    }

    /**
     * Re-reads the adapter rather than trusting the broadcast. NFC off moves enabled sessions to
     * not-ready; NFC on sets adapterChecked so a state stuck in Init can move on. Either
     * transition drops any reader connection before the state machine runs, and the listener hears
     * the adapter state last.
     */
    private synchronized void onAdapterStateChanged() {
        if (debug) {
            log("Interface change detected..");
        }

        nfcEnabled = updateNfcState();

        if (!nfcEnabled) {
            markNotReady();
        } else {
            adapterChecked = true;
        }

        if(adapterState != null) {
            switch (adapterState) {
                case NfcAdapterStateOff:
                    setConnected(false);
                    break;
                case NfcAdapterStateOn:
                    setConnected(false);
                    break;
                default:
                    break;
            }
        }

        updateHceState();

        if (callback != null) {
            callback.onNfcAdapterStateChanged(adapterState);
        }
    }

    private boolean isHceConnected() {
        return hceConnected;
    }

    /**
     * Synchronized on this, so it waits for any running updateHceState; readers of the volatile
     * field do not lock.
     */
    private synchronized void setConnected(boolean connected) {
        hceConnected = connected;
    }

    private boolean isNfcEnabled() {
        return nfcEnabled;
    }

    public boolean isHceSupported() {
        return hceSupported;
    }

    /**
     * Locks this then lock, matching the order in removeAid and removeAllAids. True as soon as one
     * session reports isEnabled.
     */
    private synchronized boolean hasActiveServices() {
        synchronized (lock) {
            for (final HceSession session : services) {
                if (session.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retries each session whose enable waited for NFC. Each pass of the outer loop takes the last
     * not-ready session in the list and registers its AID; a success sets it Enabled and may
     * switch the state to Active. A failed registration leaves it not-ready, so later passes pick
     * it again. With a list size of n there are at most n passes, and the method returns as soon
     * as a pass finds none.
     */
    private void enableHceNotReady() {
        synchronized (lock) {

            long identifier = 0;
            AddressingMode mode = AddressingMode.MobileAppIdMode;
            HceSession service;
            boolean found;

            for (int i = 0, size = services.size(); i < size; ++i) {

                found = false;

                for (final HceSession session : services) {
                    if (session.isEnabledNotReady()) {
                        identifier = session.getSessionId();
                        mode = session.getMode();
                        found = true;
                    }
                }

                if (!found) {
                    return;
                }

                service = findService(identifier, mode);
                if (service != null) {
                    if (registerAid(service)) {
                        if (hceState != HceState.HceStateActive) {
                            hceState = HceState.HceStateActive;
                            if (callback != null) {
                                callback.onHceStateChanged(HceState.HceStateActive);
                            }
                        }
                        service.setState(ServiceState.ServiceStateEnabled);
                        if (callback != null) {
                            callback.onSessionClosed(identifier, mode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pass scheme as enableHceNotReady, but for sessions held busy because a reader was
     * connected when they were enabled. Without an early return it always runs n passes, and
     * passes after the last busy session re-register nothing.
     */
    private void enablePendingServices() {
        synchronized (lock) {
            boolean found;
            long identifier = 0;
            AddressingMode mode = AddressingMode.MobileAppIdMode;
            HceSession service;

            for (int i = 0, size = services.size(); i < size; ++i) {
                found = false;

                for (final HceSession session : services) {
                    if (session.isEnabledBusy()) {
                        identifier = session.getSessionId();
                        mode = session.getMode();
                        found = true;
                    }
                }

                if (found == true) {
                    service = findService(identifier, mode);
                    if (service != null) {
                        if (registerAid(service)) {

                            if (hceState != HceState.HceStateActive) {
                                hceState = HceState.HceStateActive;
                                if (callback != null) {
                                    callback.onHceStateChanged(HceState.HceStateActive);
                                }
                            }
                            service.setState(ServiceState.ServiceStateEnabled);
                            if (callback != null) {
                                callback.onSessionClosed(identifier, mode);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters sessions whose disable was deferred while a reader was connected, one per pass,
     * last in list first, for up to n passes. A failed unregister leaves the session busy and
     * gives no listener call; a success gives none either.
     */
    private void disablePendingServices() {
        synchronized (lock) {
            boolean found;
            long identifier = 0;
            AddressingMode mode = AddressingMode.MobileAppIdMode;
            HceSession service;

            for (int i = 0, size = services.size(); i < size; ++i) {
                found = false;
                // lock is already held, so this inner block reenters it and adds no extra
                // guarding.
                synchronized (lock) {

                    for (final HceSession session : services) {
                        if (session.isDisabledBusy()) {
                            identifier = session.getSessionId();
                            mode = session.getMode();
                            found = true;
                        }
                    }
                }

                if (found == true) {
                    service = findService(identifier, mode);
                    if (service != null) {
                        if (unregisterAid(service)) {
                            service.setState(ServiceState.ServiceStateDisabled);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves enabled sessions to Enabled_HCE_not_ready so enableHceNotReady re-registers them when
     * NFC returns. Each pass picks the last session for which isEnabled is true, and there are up
     * to n passes. The listener gets onSessionEnabled for each pick; the AIDs stay registered with
     * CardEmulation.
     */
    private void markNotReady() {
        synchronized (lock) {

            boolean found;
            long identifier = 0;
            AddressingMode mode = AddressingMode.MobileAppIdMode;
            HceSession service;

            for (int i = 0, size = services.size(); i < size; ++i) {
                found = false;

                for (final HceSession session : services) {
                    if (session.isEnabled()) {
                        identifier = session.getSessionId();
                        mode = session.getMode();
                        found = true;
                    }
                }

                if (found == true) {
                    service = findService(identifier, mode);
                    if (service != null) {
                        service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);

                        if (callback != null) {
                            callback.onSessionEnabled(identifier, mode);
                        }
                    }
                }
            }
        }
    }

    /**
     * registerAidsForService replaces the whole dynamic AID set of the category, so the current
     * list is read, this session's AID appended if absent, and the full list written back. For
     * example [A] becomes [A, B]. Returns false when the session has no AID.
     */
    private boolean registerAid(final HceSession service) {
        List<String> aids = cardEmulation
                .getAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);

        if (aids == null) {
            aids = new ArrayList<String>();
        }

        String tmpAid = null;
        try {
            tmpAid = service.getAid();
        } catch (final AidNotFoundException e) {
            return false;
        }

        if (!aids.contains(tmpAid)) {
            aids.add(tmpAid);
        }

        return cardEmulation.registerAidsForService(hceServiceName,
                CardEmulation.CATEGORY_OTHER, aids);
    }

    /**
     * Removes this session's AID from the registered set. For example [A, B] minus A is written
     * back as [B], while [A] minus A calls removeAidsForService, since the set would be empty.
     * Returns false when the session has no AID or CardEmulation rejects the change.
     */
    private boolean unregisterAid(final HceSession service) {
        List<String> aids = cardEmulation
                .getAidsForService(hceServiceName, CardEmulation.CATEGORY_OTHER);

        if (aids == null) {
            aids = new ArrayList<String>();
        }

        String tmpAid = null;
        try {
            tmpAid = service.getAid();
        } catch (final AidNotFoundException e) {
            return false;
        }

        if (aids.contains(tmpAid)) {
            aids.remove(tmpAid);
        }

        boolean result = false;

        if (debug) {
            log("disable AID on NFC");
        }

        if (aids.isEmpty()) { // in case there would be no more AIDs registered,
            // we remove the registered service itself
            result = cardEmulation.removeAidsForService(hceServiceName,
                    CardEmulation.CATEGORY_OTHER);
        } else {
            result = cardEmulation.registerAidsForService(hceServiceName,
                    CardEmulation.CATEGORY_OTHER, aids);
        }
        if (!result) {
            if (debug) {
                log("error during disable AID on NFC");
            }
        }

        return result;

    }

    // =================================================================
    // Logging
    // =================================================================
    private void log(String message) {
        // Called only inside debug checks, so nothing is logged unless the static debug flag is
        // true.
        HceUtils.logVerbose("NfcConnectivity", message);
    }

    private void logError(Throwable t) {
        HceUtils.logException("NfcConnectivity", t);
    }
}
