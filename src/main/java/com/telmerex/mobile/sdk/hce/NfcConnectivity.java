/*
 * Keeps host card emulation services registered with the Android card emulation framework and runs
 * an HCE state machine whose transitions are reported to an HceEventListener. The constructor
 * checks the context, callback, NFC adapter and card emulation, registers a receiver for adapter
 * on/off broadcasts, and probes HCE support with a test AID registration. start() then starts and
 * binds the NfcHceExchange service and calls recheckStates to move out of HceStateInit. Services
 * are keyed by entityId and addressing mode and kept in a list guarded by lock; their AIDs live in
 * the "other" category of the NfcHceHandler component. While a reader is connected, enable and
 * disable requests are only marked busy, and updateHceState applies them once onDeactivated clears
 * the connection. Incoming transactions arrive through the IHceLibCallback methods, are checked
 * against the service list and passed to the listener, and replies go back through
 * sendApduResponse.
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

import com.telmerex.mobile.sdk.model.EmulatorDetector;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.service.AidException;
import com.telmerex.mobile.sdk.service.ByteUtil;
import com.telmerex.mobile.sdk.service.HceEventListener;
import com.telmerex.mobile.sdk.service.HceNativeException;
import com.telmerex.mobile.sdk.service.HceService;
import com.telmerex.mobile.sdk.service.ServiceState;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Registers the AIDs of HCE services with the NFC card emulation framework and tracks the
 * NFC adapter and HCE connection state, reporting changes to an {@link HceEventListener}.
 */
public final class NfcConnectivity implements IHceLibCallback {

    private static final byte[] unknownStatusBytes = {111, 0}; // status bytes sent back when the addressed service is missing or not enabled
    private final NfcConnectivity self = this; // passed to the exchange service as listener
    private static boolean debug = false; // Enable or Disable Debug logging
    /**
     * Guards the services list. Methods that scan or change services hold it, and in the
     * synchronized methods it is taken inside the object monitor.
     */
    private final Object lock;
    private Context context;
    private HceEventListener callback; // receives state and data events
    private PackageManager packageManager; // PackageManager object to check for HCE support
    private NfcAdapter nfcAdapter; // Nfc adapter object of phone to check for NFC
    private CardEmulation cardEmulation; // NFC object to register AIDs
    private NfcAdapterState adapterState; // States to check for NFC adapter state
    /**
     * Every registration call reads and writes AIDs for this component in the "other" category. It
     * is built from NfcHceHandler in the constructor.
     */
    private ComponentName hceComponent;
    /**
     * Built from NfcHceExchange and used only in checkAidRegistration, to confirm that this
     * service is declared.
     */
    private ComponentName exchangeComponent;
    private final BroadcastReceiver adapterReceiver; // Broadcast Receiver to Register for handling AdapterState Change
    private List services; // services added via addService
    /**
     * Set once in the constructor by checkHceSupport and not changed afterwards. A false value
     * drives the state machine to HceStateErrorNotSupported.
     */
    private boolean hceSupported;
    private HceState hceState; // current HCE state
    /**
     * Set by onApduData when a reader talks to the device, and cleared by onDeactivated and by any
     * adapter on/off change. While it is true, enableService and disableService only mark services
     * as busy.
     */
    private boolean hceConnected;
    /**
     * Cached result of refreshAdapterState, refreshed by recheckStates and onInterfaceChanged. The
     * state machine reads this field rather than asking the adapter.
     */
    private boolean nfcEnabled;
    private boolean statesPending; // set when the states have to be rechecked starting from HceStateInit
    /**
     * UUID of the latest accepted transaction, parsed in onTransactionEvent. It is passed to the
     * listener with replies and at session end, and stays null until the first accepted
     * transaction.
     */
    private UUID lastUuid;
    /**
     * Holds the last deactivation reason passed to onDeactivated and is 255 until then.
     */
    private int lastStatus = 255;
    private ServiceConnection serviceConnection; // connection to the NfcHceExchange service
    /**
     * Static, so every instance of this class shares one binding. It is set and cleared by the
     * connection callbacks below.
     */
    private static volatile HceExchangeService hceService;
    private static boolean serviceBound = false;

    /**
     * The checks run in order: context, callback, NFC adapter, card emulation. Each failure ends
     * in an HceNativeException, and any exception from the platform lookups is rethrown wrapped in
     * one.
     */
    public NfcConnectivity(Context context, HceEventListener callback) throws HceNativeException {

        if (debug)
            this.logDebug("Create NfcConnectivity");

        if (context != null) {

            // The connection is only created here; binding happens in start(). On connect, this
            // object registers itself as state listener of the exchange service.
            this.serviceConnection = new ServiceConnection() {

                public void onServiceConnected(ComponentName componentName, IBinder service) {

                    if (debug)
                        logDebug("on Service Connected");

                    // asInterface turns the raw binder into an HceExchangeService proxy that
                    // sendApduResponse then uses.
                    hceService = HceExchangeService.HceExchangeServiceStub.asInterface(service);
                    serviceBound = true;

                    try {
                        // A RemoteException is only logged, which leaves the service bound but
                        // without this object as listener.
                        hceService.addStateListener(self);
                    } catch (RemoteException e) {
                        if (debug)
                            logDebug("Remote Exception");
                    }

                }

                public void onServiceDisconnected(ComponentName componentName) {

                    if (debug)
                        logDebug("on Service Disconnected");

                    // With the reference cleared, sendApduResponse drops replies until the service
                    // connects again.
                    hceService = null;
                    serviceBound = false;

                }

            };

            if (callback != null) {

                this.context = context;
                this.callback = callback;

                try {

                    this.packageManager = context.getPackageManager();
                    // getDefaultAdapter returns null on devices without NFC, which leads to the
                    // "No NFC support found" exception.
                    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.context);
                    this.nfcAdapter = adapter;

                    if (adapter != null) {

                        // Only reached with a non-null adapter. Any exception from this lookup is
                        // caught below and rethrown as HceNativeException.
                        CardEmulation emulation = CardEmulation.getInstance(adapter);
                        this.cardEmulation = emulation;

                        if (emulation != null) {

                            this.hceComponent = new ComponentName(this.context, NfcHceHandler.class);
                            this.exchangeComponent = new ComponentName(this.context, NfcHceExchange.class);
                        } else
                            throw new HceNativeException("No Card emulation support found");
                    } else
                        throw new HceNativeException("No NFC support found");
                } catch (Exception exc) {
                    throw new HceNativeException(exc);
                }

                // tracks NFC adapter on/off changes
                this.adapterReceiver = new BroadcastReceiver() {
                    public void onReceive(Context receiverContext, Intent intent) {

                        // The receiver reads the adapter's current isEnabled value rather than the
                        // state extra of the intent. Transitional states such as turning on
                        // therefore count as Off until the adapter is fully on.
                        if ("android.nfc.action.ADAPTER_STATE_CHANGED".equals(intent.getAction())) {

                            NfcAdapterState value;

                            if ( nfcAdapter.isEnabled())
                                value = NfcAdapterState.NfcAdapterStateOn;
                            else
                                value = NfcAdapterState.NfcAdapterStateOff;

                            // Only a real On/Off flip calls onInterfaceChanged, so repeated
                            // broadcasts of the same state are ignored.
                            if (adapterState != value) {

                                adapterState = value;
                                onInterfaceChanged();
                            }

                        }

                    }
                };
                IntentFilter filter = new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED");
                // Registered with the caller's context and unregistered in unbindAndUnregister.
                // Adapter changes arrive on that context's main thread.
                this.context.registerReceiver(this.adapterReceiver, filter);
                // The machine starts in HceStateInit with statesPending false, so nothing moves
                // until start() calls recheckStates.
                this.hceState = HceState.HceStateInit;
                // Runs after cardEmulation and hceComponent are set, because the support check
                // performs a real AID registration against them.
                this.hceSupported = this.checkHceSupport();
                this.services = Collections.synchronizedList(new ArrayList());
                this.nfcEnabled = false;
                this.statesPending = false;
                this.lock = new Object();
                this.lastStatus = 255;

            } else
                throw new HceNativeException("Callback Object is not valid");

        } else {
            throw new HceNativeException("Context not valid");
        }

    }

    /**
     * Releases the service binding and the adapter receiver. Each release is wrapped on its own,
     * so a failure is only logged and does not stop the other one; unbinding a connection that was
     * never bound, for example, throws.
     */
    private void unbindAndUnregister() {

        Context context = this.context;

        if (context != null) {

            ServiceConnection conn = this.serviceConnection;
            if (conn != null) {

                try {
                    context.unbindService(conn);
                } catch (Exception e) {
                    if (debug)
                        this.logDebug("Error while unbind service :" + e);
                }

            }

            BroadcastReceiver rec = this.adapterReceiver;

            if (rec != null) {

                try {
                    this.context.unregisterReceiver(rec);
                } catch (Exception e) {
                    if (debug)
                        this.logDebug("Error while unregister receiver :" + e);
                }

            }

        }

    }

    /**
     * Returns true on an emulator. Otherwise it needs the android.hardware.nfc.hce system feature
     * and a successful checkAidRegistration. Any exception during the check yields false.
     */
    private boolean checkHceSupport() {

        boolean hceSupported = false;

        try {

            if (EmulatorDetector.isEmulator()) { // emulators are treated as HCE capable

                hceSupported = true;

            } else {

                if (this.nfcAdapter != null) {

                    hceSupported = this.packageManager.hasSystemFeature("android.hardware.nfc.hce");
                    if (debug)
                        this.logDebug("HCE Support: Package Manager reports " + hceSupported);

                    if (hceSupported) {

                        hceSupported = this.checkAidRegistration(); // check the service configuration and a test AID registration
                        if (debug)
                            this.logDebug("HCE Support: Check config reports " + hceSupported);

                        if (hceSupported && debug)
                            this.logDebug("HCE Support: HCE supported ");

                    }

                }

            }

        } catch (Exception e) {
            hceSupported = false;
            if (debug)
                this.logDebug(e.getLocalizedMessage());
        }

        return hceSupported;
    }

    /**
     * Checks the manifest setup of NfcHceHandler and NfcHceExchange, then tries a real AID
     * registration. The result of that registration is the support verdict.
     */
    private boolean checkAidRegistration() {
        PackageManager manager = this.packageManager;
        boolean configured = false;
        if (manager == null) {
            return false;
        } else {
            try {
                // Without GET_META_DATA, metaData would not be filled in.
                ServiceInfo serviceInfo = manager.getServiceInfo(this.hceComponent, PackageManager.GET_META_DATA);
                Bundle metaData = serviceInfo.metaData;
                String permission = serviceInfo.permission;
                // The handler must be protected by BIND_NFC_SERVICE and carry the
                // host_apdu_service meta-data key. An xml resource named apduservice must also
                // exist in the package; getIdentifier returns 0 when it does not.
                if (permission != null && permission.equals("android.permission.BIND_NFC_SERVICE")) {
                    for (String key : metaData.keySet()) {

                        if (key.equals("android.nfc.cardemulation.host_apdu_service")
                                && this.context.getResources().getIdentifier("apduservice", "xml", this.context.getPackageName()) != 0)
                            configured = true;

                    }
                }
                // the exchange service has to be declared as well
                this.packageManager.getServiceInfo(this.exchangeComponent, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing declaration of either service makes HCE count as unsupported.
                return false;
            }

            if (!configured) {
                return false;
            }

            // The existing AIDs are read first because registerAidsForService replaces the whole
            // list for the category. Reading them lets the current list be restored after the
            // test.
            List aids = this.cardEmulation.getAidsForService(this.hceComponent, "other");
            if (aids == null)
                aids = new ArrayList();

            // register a test AID to verify that registration works, then remove it again
            HceService testService = new HceService(0L, AddressingMode2.ProjectIdMode);
            String testAid = null;
            try {
                testAid = testService.getAid();
            } catch (AidException e) {
                if (debug)
                    this.logDebug(e.getLocalizedMessage());
            }

            aids.add(testAid);

            // This call alone decides the verdict. The restoring calls below are not checked.
            boolean registered = this.cardEmulation.registerAidsForService(this.hceComponent, "other", aids);

            if (registered) {

                // Removing the test AID restores the earlier list. When that list was empty, the
                // category registration is dropped rather than registering an empty list.
                aids.remove(testAid);

                if (aids.size() == 0)
                    this.cardEmulation.removeAidsForService(this.hceComponent, "other");
                else
                    this.cardEmulation.registerAidsForService(this.hceComponent, "other", aids);

            }

            return registered;
        }
    }

    /**
     * Linear search for the entry that matches both entityId and mode; it returns null when none
     * matches. The monitor on lock is re-entrant, so callers that already hold it can call this.
     */
    private HceService findService(final long entityId, final AddressingMode2 mode) {

        if (debug)
            this.logDebug("get Service");

        synchronized (this.lock) {

            if (debug)
                this.logDebug("get Service with lock");

            final Iterator iterator = this.services.iterator();

            HceService service;
            while (iterator.hasNext()) {
                service = (HceService) iterator.next();

                if (service.getEntityId() == entityId)
                {
                    if (service.getMode() == mode) {

                        return service;

                    }
                }
            }

            if (debug)
                this.logDebug("service no found with lock");

        }

        return null;
    }

    /**
     * Resets adapterState to Off, then sets it to On only when an adapter exists and is enabled.
     * The returned flag mirrors that result.
     */
    private synchronized boolean refreshAdapterState() {
        boolean enabled = false;
        this.adapterState = NfcAdapterState.NfcAdapterStateOff;
        NfcAdapter adapter = this.nfcAdapter;
        if (adapter == null) {
            if (debug)
                this.logDebug("No NFC Adapter found");

        } else if (adapter.isEnabled()) {
            enabled = true;
            this.adapterState = NfcAdapterState.NfcAdapterStateOn;
        }

        return enabled;

    }

    /**
     * Refreshes nfcEnabled and sets statesPending so that the Init block of updateHceState can
     * run. start() calls it.
     */
    private synchronized void recheckStates() {
        this.nfcEnabled = this.refreshAdapterState();
        this.statesPending = true;

        if (debug) {
            this.logDebug("checkNfcAdapterState/recheckStatesAndServices");
        }

        this.updateHceState();
        
    }

    /**
     * State machine for HCE. The first block runs only from HceStateInit with statesPending set,
     * and may move to HceStateInitDone, which the switch below then handles in the same call.
     * Example: start() with NFC on and one service enabled while not ready gives Init, then
     * InitDone, then that service is registered and the state becomes Active. Every state change,
     * including non-error ones, is reported through onHceStateChanged.
     */
    private synchronized void updateHceState() {

        if (this.hceState == HceState.HceStateInit && this.statesPending) {

            HceEventListener callBack;

            // When HCE is unsupported, statesPending stays set and the state becomes
            // HceStateErrorNotSupported. No case in the switch handles that state, so later calls
            // leave it there.
            if (!this.hceSupported) {

                this.hceState = HceState.HceStateErrorNotSupported;

                if ((callBack = this.callback) != null) {
                    callBack.onHceStateChanged(this.hceState);
                }

            } else if (!this.nfcEnabled) {

                // With NFC off, the pending flag is cleared and the state stays Init. The next
                // adapter-on broadcast, or another recheck, sets the flag again.
                this.statesPending = false;
                this.hceState = HceState.HceStateInit;

                if ((callBack = this.callback) != null) {
                    callBack.onNfcAdapterStateChanged(this.adapterState);
                }

            } else {

                this.hceState = HceState.HceStateInitDone;

                if ((callBack = this.callback) != null) {
                    callBack.onHceStateChanged(this.hceState);
                }

            }
        }

        if (debug) {
            this.logDebug("recheckStatesAndServices: state: " + this.hceState);
        }

        switch (this.hceState) {

            case HceStateInitDone:
                if (debug) {
                    this.logDebug("------------------------");
                    this.logDebug("HCE Lib Init");
                    this.logDebug(" -> HCE HW enabled:" + this.nfcEnabled);
                    this.logDebug(" -> HCE supported:" + this.hceSupported);
                    this.logDebug(" -> HCE connected:" + this.hceConnected);
                    this.logDebug("------------------------");
                }

                if (!this.hceSupported) {

                    HceEventListener callBack;
                    this.hceState = HceState.HceStateErrorNotSupported;

                    if ((callBack = this.callback) != null) {
                        callBack.onHceStateChanged(this.hceState);
                    }

                } else if (!this.nfcEnabled) {

                    HceEventListener callBack;
                    this.statesPending = false;
                    this.hceState = HceState.HceStateInit;

                    if ((callBack = this.callback) != null) {
                        callBack.onNfcAdapterStateChanged(this.adapterState);
                    }

                } else {

                    // These passes apply the deferred requests. Services that were not ready are
                    // handled first, then busy enables, then busy disables. The first two passes
                    // already report HceStateActive when they register an AID, so the check below
                    // only fires when active services exist but none was registered in these
                    // passes.
                    this.activateEnabledServices();
                    this.enablePendingServices();
                    this.disablePendingServices();

                    if (this.hasActiveServices() && this.hceState != HceState.HceStateActive) {

                        HceEventListener callBack;
                        this.hceState = HceState.HceStateActive;

                        if ((callBack = this.callback) != null) {
                            callBack.onHceStateChanged(this.hceState);
                        }

                    }

                }

                break;

            case HceStateIdle:

                // Unlike InitDone, Idle does nothing while NFC is off. It reports Active only when
                // hasActiveServices is true after the passes.
                if (this.nfcEnabled) {

                    this.activateEnabledServices();
                    this.enablePendingServices();
                    this.disablePendingServices();

                    if (this.hasActiveServices()) {

                        HceEventListener callBack;
                        this.hceState = HceState.HceStateActive;

                        if ((callBack = this.callback) != null) {
                            callBack.onHceStateChanged(this.hceState);
                        }

                    }

                }

                break;

            // NotActive only passes through: it becomes Idle, or Init when NFC is off, without a
            // callback.
            case HceStateNotActive:
                this.hceState = HceState.HceStateIdle;
                if (!this.isNfcEnabled()) {
                    this.hceState = HceState.HceStateInit;
                }

                break;

            case HceStateActive:

                // A connection moves the state to Connected. If no active services remain,
                // NotActive is reported and is turned into Idle or Init by the check after the
                // switch.
                if (this.hceConnected) {

                    HceEventListener callBack;
                    this.hceState = HceState.HceStateConnected;

                    if ((callBack = this.callback) != null) {
                        callBack.onHceStateChanged(this.hceState);
                    }

                }

                if (!this.hasActiveServices()) {

                    HceEventListener callBack;
                    this.hceState = HceState.HceStateNotActive;

                    if ((callBack = this.callback) != null) {
                        callBack.onHceStateChanged(this.hceState);
                    }

                }

                break;

            case HceStateConnected:

                if (debug) {
                    this.logDebug("in state connected, connected:" + this.hceConnected);
                }

                // When the reader has gone, Disconnected is reported and the state falls back to
                // Active. With NFC on, the passes then apply requests deferred during the session.
                // Example: enableService during a session leaves the service Enabled_HCE_busy;
                // after onDeactivated, enablePendingServices registers its AID here.
                if (!this.hceConnected) {

                    this.hceState = HceState.HceStateDisconnected;

                    if (this.callback != null) {

                        if (debug) {
                            this.logDebug("in state connected, but no longer connected");
                        }

                        this.callback.onHceStateChanged(this.hceState);
                    }

                    this.hceState = HceState.HceStateActive;

                    if (this.nfcEnabled) {

                        if (debug)
                            this.logDebug("checkForPendingHceNotReadyEnabledServices");
                        this.activateEnabledServices();

                        if (debug)
                            this.logDebug("checkForPendingEnabledServices");
                        this.enablePendingServices();

                        if (debug)
                            this.logDebug("checkForPendingDisabledServices");
                        this.disablePendingServices();
                    }
                }

                if (debug) {
                    this.logDebug("in state connected, has active services:" + this.hasActiveServices());
                }

                if (!this.hasActiveServices()) {

                    HceEventListener callBack;
                    this.hceState = HceState.HceStateNotActive;

                    if ((callBack = this.callback) != null) {
                        callBack.onHceStateChanged(this.hceState);
                    }

                }

                if (debug) {
                    this.logDebug("in state connected, done");
                }

                break;

            case HceStateDisconnected:

                HceEventListener callBack;
                // Disconnected is reported, then the state becomes Active without a callback, or
                // Idle with a callback when no service is active.
                this.hceState = HceState.HceStateDisconnected;

                if ((callBack = this.callback) != null) {
                    callBack.onHceStateChanged(this.hceState);
                }

                this.hceState = HceState.HceStateActive;

                if (!this.hasActiveServices()) {

                    this.hceState = HceState.HceStateIdle;

                    if ((callBack = this.callback) != null) {
                        callBack.onHceStateChanged(this.hceState);
                    }

                }

        }

        // Any path above that ends in NotActive is resolved here in the same call. The listener
        // may receive NotActive, but the stored state never stays NotActive once this method
        // returns.
        if (this.hceState == HceState.HceStateNotActive) {

            this.hceState = HceState.HceStateIdle;
            if (!this.isNfcEnabled()) {
                this.hceState = HceState.HceStateInit;
            }

        }

        if (debug) {
            this.logDebug("end of function");
        }

    }

    /**
     * Runs on each adapter On/Off flip. NFC off demotes enabled services to Enabled_HCE_not_ready,
     * so that activateEnabledServices can register them again after the next turn-on. NFC on sets
     * statesPending so the Init block can advance. The adapter state is reported to the listener
     * last, after the state machine has run.
     */
    private synchronized void onInterfaceChanged() {

        if (debug)
            this.logDebug("Interface change detected..");

        this.nfcEnabled = this.refreshAdapterState();
        if (!this.nfcEnabled) {
            this.markServicesNotReady();
        } else {
            this.statesPending = true;
        }

        // Both adapter states clear hceConnected, because an adapter change ends any reader
        // session.
        if (this.adapterState != null) {

            switch (this.adapterState) {

                case NfcAdapterStateOff:
                    this.setHceConnected(false);
                    break;

                case NfcAdapterStateOn:
                    this.setHceConnected(false);
            }

        }

        this.updateHceState();

        HceEventListener callBack;

        if ((callBack = this.callback) != null) {
            callBack.onNfcAdapterStateChanged(this.adapterState);
        }

    }

    private synchronized boolean isHceConnected() {
        return this.hceConnected;
    }

    /**
     * Synchronized like the other accessors, so a flag read inside updateHceState, which holds the
     * same monitor, is not changed halfway through.
     */
    private synchronized void setHceConnected(boolean connected) {
        this.hceConnected = connected;
    }

    private synchronized boolean isNfcEnabled() {
        return this.nfcEnabled;
    }

    /**
     * Returns true as soon as one service reports isEnabled; an empty list gives false. As in the
     * synchronized methods that change services, lock is taken inside the object monitor.
     */
    private synchronized boolean hasActiveServices() {
        synchronized (this.lock) {
            Iterator iterator = this.services.iterator();

            HceService service;
            boolean enabled;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                service = (HceService) iterator.next();
            } while (!(enabled = service.isEnabled()));
            return enabled;
        }
    }

    // enables services that were enabled while HCE was not ready
    private void activateEnabledServices() {

        // Each round scans the whole list and keeps the last service still in
        // Enabled_HCE_not_ready, then registers its AID, marks it Enabled and sends
        // onServiceEnabled. So one service is handled per round, for at most size() rounds.
        // Example: with three not-ready services, round one handles the third, round two the
        // second and round three the first. A service whose registration fails stays not ready and
        // is picked again in the next round.
        synchronized (this.lock) {
            long entityId = 0L;
            AddressingMode2 mode = AddressingMode2.MobileAppIdMode;
            int index = 0;
            int count = this.services.size();

            while (index < count) {
                boolean found = false;
                Iterator iterator = this.services.iterator();

                HceService service;
                while (iterator.hasNext()) {
                    service = (HceService) iterator.next();
                    if (service.isEnabledNotReady()) {
                        entityId = service.getEntityId();
                        mode = service.getMode();
                        found = true;
                    }

                }

                // The loop stops early once no not-ready service remains.
                if (!found) {
                    break;
                }

                service = this.findService(entityId, mode);
                if (service != null && this.registerAid(service)) {
                    // Active is reported on the first successful registration only, because later
                    // ones find the state already Active.
                    if (this.hceState != HceState.HceStateActive) {
                        HceEventListener callBack;
                        this.hceState = HceState.HceStateActive;
                        if ((callBack = this.callback) != null) {
                            callBack.onHceStateChanged(this.hceState);
                        }
                    }

                    service.setState(ServiceState.ServiceStateEnabled);

                    HceEventListener listener;
                    if ((listener = this.callback) != null) {
                        listener.onServiceEnabled(entityId, mode);
                    }
                }

                ++index;
            }

        }
    }

    // enables services that were enabled while HCE was busy
    private void enablePendingServices() {
        // Uses the same last-match-per-round scheme as activateEnabledServices, for
        // Enabled_HCE_busy services. There is no early exit, so all size() rounds run even after
        // none is left.
        synchronized (this.lock) {
            long entityId = 0L;
            AddressingMode2 mode = AddressingMode2.MobileAppIdMode;
            int index = 0;
            int count = this.services.size();

            while (index < count) {
                boolean found = false;
                Iterator iterator = this.services.iterator();

                HceService service;
                while (iterator.hasNext()) {
                    service = (HceService) iterator.next();
                    if (service.isEnabledBusy()) {

                        entityId = service.getEntityId();
                        mode = service.getMode();
                        found = true;
                    }
                }

                if (found) {
                    service = this.findService(entityId, mode);

                    if (service != null && this.registerAid(service)) {

                        if (this.hceState != HceState.HceStateActive) {

                            HceEventListener listener;

                            this.hceState = HceState.HceStateActive;
                            if ((listener = this.callback) != null) {
                                listener.onHceStateChanged(this.hceState);
                            }

                        }

                        service.setState(ServiceState.ServiceStateEnabled);

                        HceEventListener callBack;
                        if ((callBack = this.callback) != null) {
                            callBack.onServiceEnabled(entityId, mode);
                        }

                    }

                }

                ++index;
            }

        }

    }

    // disables services that were disabled while HCE was busy
    private void disablePendingServices() {

        // Uses the same scheme for Disabled_HCE_busy services: the AID is removed and the service
        // becomes Disabled. No listener event is sent here, because disableService decides about
        // onServiceDisabled when it defers the request.
        synchronized (this.lock) {
            long entityId = 0L;
            AddressingMode2 mode = AddressingMode2.MobileAppIdMode;
            int index = 0;
            int count = this.services.size();

            while (index < count) {

                boolean found = false;

                // Taking lock again is allowed, because Java monitors are re-entrant for the
                // thread that already holds them.
                synchronized (this.lock) {

                    Iterator iterator = this.services.iterator();

                    while (iterator.hasNext()) {

                        HceService service = (HceService) iterator.next();
                        if (service.isDisabledBusy()) {

                            entityId = service.getEntityId();
                            mode = service.getMode();
                            found = true;
                        }

                    }

                }

                if (found) {

                    HceService service = this.findService(entityId, mode);
                    if (service != null && this.unregisterAid(service)) {
                        service.setState(ServiceState.ServiceStateDisabled);
                    }

                }

                ++index;

            }

        }

    }

    /**
     * Each round picks the last service for which isEnabled holds, sets it to
     * Enabled_HCE_not_ready and sends onServiceDisabled, for at most size() rounds. The platform
     * AID registration is not touched here.
     */
    private void markServicesNotReady() {
        synchronized (this.lock) {
            long entityId = 0L;
            AddressingMode2 mode = AddressingMode2.MobileAppIdMode;
            int index = 0;
            int count = this.services.size();

            while (index < count) {
                boolean found = false;
                Iterator iterator = this.services.iterator();

                while (iterator.hasNext()) {
                    HceService service = (HceService) iterator.next();
                    if (service.isEnabled()) {
                        entityId = service.getEntityId();
                        mode = service.getMode();
                        found = true;
                    }
                }

                if (found) {
                    HceService service = this.findService(entityId, mode);

                    if (service != null) {

                        service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                        HceEventListener callBack;
                        if ((callBack = this.callback) != null) {
                            callBack.onServiceDisabled(entityId, mode);
                        }
                    }
                }

                ++index;
            }

        }
    }

    /**
     * Merges the service's AID into the handler's current "other" list and registers the whole
     * list again, because registration replaces it. Example: with [A] registered, service AID B
     * gives [A, B]; AID A gives [A] again, unchanged. An AidException returns false without
     * touching the platform.
     */
    private boolean registerAid(HceService service) {

        List aids = this.cardEmulation.getAidsForService(this.hceComponent, "other");
        if (aids == null) {
            aids = new ArrayList();
        }

        String AidString = null;

        try {
            AidString = service.getAid();
        } catch (AidException e) {
            return false;
        }

        if (!aids.contains(AidString)) {

            aids.add(AidString);
        }

        return this.cardEmulation.registerAidsForService(this.hceComponent, "other", aids);
    }

    /**
     * Does the reverse of registerAid: it drops the AID and registers the remainder, or removes
     * the category registration when nothing is left. Example: [A, B] minus B registers [A]; [B]
     * minus B calls removeAidsForService. An AID not in the list registers the unchanged list
     * again.
     */
    private boolean unregisterAid(HceService service) {
        List aids = this.cardEmulation.getAidsForService(this.hceComponent, "other");
        if (aids == null) {
            aids = new ArrayList();
        }

        String AidString;

        try {
            AidString = service.getAid();
        } catch (AidException e) {
            return false;
        }

        if (aids.contains(AidString)) {

            aids.remove(AidString);
        }

        boolean result;
        if (debug) {
            this.logDebug("disable AID on NFC");
        }

        if (aids.isEmpty())
            result = this.cardEmulation.removeAidsForService(this.hceComponent, "other");
        else
            result = this.cardEmulation.registerAidsForService(this.hceComponent, "other", aids);

        if (!result && debug) {
            this.logDebug("error during disable AID on NFC");
        }

        return result;
    }

    /**
     * Logs with this class name as tag; callers guard it with the static debug flag.
     */
    private void logDebug(String message) {
        ByteUtil.logDebug("NfcConnectivity", message);
    }

    private void logError(Throwable throwable) {
        ByteUtil.logException("NfcConnectivity", throwable);
    }

    /**
     * startService keeps the exchange service running apart from the binding, and BIND_AUTO_CREATE
     * binds to it. Binding completes asynchronously, so hceService may still be null while
     * recheckStates runs the state machine here.
     */
    public void start() {
        Intent intnt = new Intent(this.context, NfcHceExchange.class);
        this.context.startService(intnt);
        this.context.bindService(intnt, this.serviceConnection, Context.BIND_AUTO_CREATE);

        this.recheckStates();

    }

    /**
     * Forwards the reply to the bound exchange service when there is one, and otherwise drops it;
     * a RemoteException is only logged. In either case the listener's receiveData gets the same
     * bytes with the UUID of the latest accepted transaction.
     */
    public void sendApduResponse(long entityId, AddressingMode2 mode, byte[] response) {

        try {

            HceExchangeService service = hceService;
            if (serviceBound && service != null)
                service.processReply(response);
            else if (debug)
                this.logDebug("Service not found...");

        } catch (RemoteException e) {
            if (debug)
                this.logError(e);
        }

        HceEventListener callBack;
        if ((callBack = this.callback) != null) {
            callBack.receiveData(entityId, mode, response, this.lastUuid);
        }

    }

    /**
     * A service is identified by entityId and mode together. Adding an existing pair that is not
     * enabled resets it to Added instead of adding a second entry, and onServiceAdded is sent in both cases.
     */
    public void addService(long entityId, AddressingMode2 mode) throws HceNativeException {
        synchronized (this.lock) {

            if (debug) {
                this.logDebug("add AID ");
            }

            HceService service = this.findService(entityId, mode);
            if (service != null) {

                // An enabled service keeps its state, so a later remove still unregisters its AID.
                if (!service.isEnabled())
                    service.setState(ServiceState.ServiceStateAdded);

            } else {

                service = new HceService(entityId, mode);
                service.setState(ServiceState.ServiceStateAdded);
                // New services start in Added. An AID is registered only once enableService is
                // called for them.
                this.services.add(service);
            }

            HceEventListener callBack;
            if ((callBack = this.callback) != null) {
                callBack.onServiceAdded(service.getEntityId(), service.getMode());
            }

        }
    }

    /**
     * The outcome depends on the session. With a reader connected the service becomes
     * Enabled_HCE_busy; with NFC off or HCE unsupported it becomes Enabled_HCE_not_ready.
     * Otherwise the AID is registered and the service becomes Enabled, or an HceNativeException is
     * thrown if registration fails. Only the immediate case returns true and sends
     * onServiceEnabled; the passes in updateHceState report deferred enables when they apply them.
     */
    public synchronized boolean enableService(long entityId, AddressingMode2 mode) throws HceNativeException {
        boolean enabled = false;

        synchronized (this.lock) {

            if (debug) {
                this.logDebug("enable AID called");
            }

            HceService service = this.findService(entityId, mode);
            if (service == null) {
                throw new HceNativeException("Service not found");
            } else {

                boolean connected = this.isHceConnected();

                if (!connected) {

                    if (this.isNfcEnabled() && this.isHceSupported()) {

                        enabled = this.registerAid(service);

                        if (enabled) {

                            service.setState(ServiceState.ServiceStateEnabled);

                        } else {

                            throw new HceNativeException("Unable to enable service with identifier " + service.getEntityId() + " and mode " + service.getMode());
                        }

                    } else service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);

                } else service.setState(ServiceState.ServiceStateEnabled_HCE_busy);

                if (enabled) {
                    HceEventListener callBack;
                    if ((callBack = this.callback) != null) {
                        callBack.onServiceEnabled(service.getEntityId(), service.getMode());
                    }
                }

            }
        }

        // Runs after lock is released but still under the object monitor. Example: the first
        // immediate enable while the state is Idle moves it to Active.
        this.updateHceState();

        return enabled;
    }

    /**
     * silent is not used here. pending is computed before the state changes, so onServiceDisabled is
     * sent only when no deferred operation was outstanding.
     */
    public synchronized boolean disableService(long entityId,  AddressingMode2 mode, boolean silent) throws HceNativeException {
        boolean disabled = false;

        synchronized (this.lock){
            if (debug) {
                this.logDebug("disable AID called");
            }

            HceService service = this.findService(entityId, mode);

            if (service == null) {

                throw new HceNativeException("Service not found");
            } else {

                if (debug ) {
                    this.logDebug("disable AID called after get service");
                }

                boolean pending = false;

                if (service.isDisabledBusy()|| service.isEnabledBusy()||service.isEnabledNotReady())
                    pending=true;

                // Without a reader, the AID is removed at once and a failure throws. With a reader
                // connected, the service waits as Disabled_HCE_busy until disablePendingServices
                // handles it after the session.
                if (!this.isHceConnected() ) {

                    disabled = this.unregisterAid(service);

                    if (disabled) {
                        service.setState(ServiceState.ServiceStateDisabled);
                    } else {
                        throw new HceNativeException("Unable to disable service with identifier " + service.getEntityId() + " and mode " + service.getMode());
                    }

                } else {

                    service.setState(ServiceState.ServiceStateDisabled_HCE_busy);
                }

                if (debug) {
                    this.logDebug("disable AID called with status " + disabled +" pending service: "+pending);
                }

                HceEventListener callBack;

                if (!pending) {
                    if ((callBack = this.callback) != null) {
                        callBack.onServiceDisabled(service.getEntityId(), service.getMode());
                    }
                }
            }
        }

        // Example: disabling the last enabled service while Active reports NotActive, and the
        // state is stored as Idle, or Init when NFC is off.
        this.updateHceState();
        if (debug) {
            this.logDebug("return disable AID called with status " + disabled);
        }

        return disabled;
    }

    /**
     * A busy service is left in the list and the call returns without an error. An enabled service
     * is disabled first, and onServiceRemoved is sent only when silent is false.
     */
    public synchronized void removeService(long entityId,  AddressingMode2 mode, boolean silent) throws HceNativeException {

        synchronized (this.lock) {

            if (debug) {
                this.logDebug("Remove AID, silent:" + silent);
            }

            HceService service = this.findService(entityId, mode);
            if (service == null) {

                throw new HceNativeException("Service not found");

            } else {

                if (service.isBusy()) {
                    if (debug) {
                        this.logDebug("service is in busy state..");
                    }

                    return;
                }

                if (service.isEnabled()) {

                    // disableService enters both monitors again, which this thread already holds.
                    // With a reader connected it only marks the service Disabled_HCE_busy, which
                    // the next check handles.
                    this.disableService(service.getEntityId(), service.getMode(), silent);

                    // The service leaves the list, so a deferred disable is applied right away.
                    if (service.isDisabledBusy())
                        this.unregisterAid(service);

                    // A silent removal skips the state machine. Otherwise updateHceState runs once
                    // more before the entry leaves the list.
                    if (silent) {

                        service.setState(ServiceState.ServiceStateDisabled);

                    } else {
                        this.updateHceState();
                    }

                }

                // The entry is removed only after its AID handling, so the findService call inside
                // disableService can still locate it.
                this.services.remove(service);

                HceEventListener callBack;

                if (!silent) {

                    if ((callBack = this.callback) != null) {
                        callBack.onServiceRemoved(service.getEntityId(), service.getMode());
                    }

                }

            }

        }

    }

    /**
     * Returns without doing anything when the card emulation or the component is missing. A
     * removal that throws is skipped so the rest continue, and busy services stay in the list.
     */
    public synchronized void removeAllServices(boolean silent) {
        synchronized (this.lock) {

            if (debug) {
                this.logDebug("Remove all AIDs -> silent:" + silent);
            }

            if (this.cardEmulation == null) {
                return;
            } else if (this.hceComponent == null) {
                return;
            }

            // The pairs are copied into a map first because removeService changes services.
            // Removing entries while iterating the list itself would end in a
            // ConcurrentModificationException.
            ArrayMap serviceModes = new ArrayMap(this.services.size());

            for (HceService service : (List<HceService>) this.services) {

                serviceModes.put(service, service.getMode());

            }

            for (Map.Entry entry : (Set<Map.Entry>) serviceModes.entrySet()) {

                try {

                    // Entity and mode come from the copy, and removeService looks the entry up
                    // again by that pair.
                    this.removeService(((HceService) entry.getKey()).getEntityId(), (AddressingMode2) entry.getValue(), silent);

                } catch (HceNativeException e) {

                    continue;

                }

            }

        }
    }

    /**
     * Mode 1 maps to MobileAppIdMode and any other byte to ProjectIdMode. A service that is
     * unknown, or whose state is not exactly ServiceStateEnabled, is answered with
     * unknownStatusBytes through sendApduResponse. That call also passes the bytes to receiveData
     * with the previous lastUuid, and the listener gets no sendData.
     */
    @Override
    public void onTransactionEvent(long entityId, byte mode, String uuid, byte[] data) {


        if (debug) {
            this.logDebug("--> Data in HCE Lib received:\n" + ByteUtil.toHex(data));
        }

        AddressingMode2 addressingMode = AddressingMode2.ProjectIdMode;

        if (mode == 1)
            addressingMode = AddressingMode2.MobileAppIdMode;

        synchronized (this.lock) {

            HceService service = this.findService(entityId, addressingMode);

            if (service == null) {

                if (debug) {
                    this.logDebug("Service not found");
                }

                this.sendApduResponse(entityId, addressingMode, unknownStatusBytes);
                return;

            } else if (service.getState() != ServiceState.ServiceStateEnabled) {

                if (debug)
                    this.logDebug("Service has wrong state -> State:" + service.getState());

                this.sendApduResponse(entityId, addressingMode, unknownStatusBytes);
                return;

            }

        }

        // The UUID is stored only for accepted transactions. UUID.fromString throws
        // IllegalArgumentException on a malformed string before the listener is reached.
        this.lastUuid = UUID.fromString(uuid);

        HceEventListener callBack;
        if ((callBack = this.callback) != null) {

            // sendData hands the command to the listener, and confirmData follows right after with
            // the same UUID.
            callBack.sendData(entityId, addressingMode, data, this.lastUuid);
            this.callback.confirmData(entityId, addressingMode, this.lastUuid);
        }

    }

    /**
     * The payload is ignored here. The call only marks a reader as connected and lets
     * updateHceState move Active to Connected.
     */
    @Override
    public void onApduData(long entityId, byte mode, byte[] data) {

        if (debug)
            this.logDebug("--> Connected to reader");

        this.setHceConnected(true);
        this.updateHceState();

    }

    /**
     * Ends the reader session: the state machine leaves Connected and applies deferred enables and
     * disables. Then onSessionEnd receives the UUID of the last accepted transaction, which is
     * still null if none has arrived.
     */
    @Override
    public void onDeactivated(int reason) {

        this.lastStatus = reason;
        this.setHceConnected(false);
        this.updateHceState();

        this.callback.onSessionEnd(this.lastUuid);

    }

    @Override
    public void onServiceStopping() {

        // Removed silently, so no onServiceRemoved events are sent, before the binding and receiver
        // go away.
        this.removeAllServices(true);
        this.unbindAndUnregister();

    }

    public synchronized boolean isHceSupported() {
        return this.hceSupported;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
