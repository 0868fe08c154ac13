/*
 * Wraps an NfcConnectivity core behind a small API for adding, enabling, disabling and removing
 * HCE services, and relays the core's HceEventListener callbacks to one HceLibListener tagged as
 * LibSourceHce. init must run first: until it builds a core, every service call returns false,
 * except in emulator stub mode, where add, disable and remove report success and enable reports
 * false without any core. Enable and disable share a one-permit semaphore. The core's enabled or
 * disabled callback frees it on a private handler thread after notifying the listener, so these
 * operations run one at a time. HCE and adapter states are mapped to LibState values and pushed to
 * the listener.
 */
package com.telmerex.mobile.sdk.hce;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.model.EmulatorDetector;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.plugin.HceLibListener;
import com.telmerex.mobile.sdk.plugin.LibSource;
import com.telmerex.mobile.sdk.channel.LibTypes.LibState;
import com.telmerex.mobile.sdk.service.ByteUtil;
import com.telmerex.mobile.sdk.service.HceEventListener;
import com.telmerex.mobile.sdk.service.HceNativeException;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class HceLib implements HceEventListener {
    /**
     * Class-wide switch around every debug log call; while it is false the log messages are not
     * even built.
     */
    private static boolean debugEnabled = false;
    private final static LibSource librarySource = LibSource.LibSourceHce;
    /**
     * Fixed once at class load: when EmulatorDetector reports an emulator, no NfcConnectivity is
     * ever created and the public methods return canned results.
     */
    private final static boolean isStubMode = EmulatorDetector.isEmulator();
    private Context context;
    /**
     * True once init has built a core or entered stub mode; init starts the core only when this is
     * true and a core exists.
     */
    private boolean hceReady = false;
    private NfcConnectivity hceCore;
    private HceLibListener callback;
    /**
     * Last HCE state reported by the core, reset to HceStateUnknown by init.
     */
    private HceState hceState;
    /**
     * Last adapter state seen, used to drop repeated Off notifications; null until the first Off
     * or HceStateInitDone.
     */
    private NfcAdapterState adapterState;
    /**
     * Single permit guarding enable and disable. It is taken in enableService or disableService
     * and, on success, given back only by the handler task posted from onServiceDisabled or
     * onServiceEnabled.
     */
    private Semaphore lock;

    private HandlerThread handlerThread;
    private Handler handler;

    public HceLib(Context ctx) {
        if (debugEnabled) log("INIT HCE Lib");
        context = ctx;
        hceReady = false;
        lock = new Semaphore(1);
        // Dedicated looper thread for the posted enable and disable follow-ups, so the listener
        // call and the permit release happen off the thread that delivered the core's callback.
        handlerThread = new HandlerThread("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        if (debugEnabled) log("HCE Lib THREAD ID: " + handlerThread.getThreadId());
    }

    private void notifyState(LibState state) {
        if (callback != null) callback.onLibStatus(librarySource, state);
    }

    private void log(String msg) {
        ByteUtil.logDebug("HceLib", msg);
    }

    /**
     * Waits at most 1000 ms for the single permit; a timeout and an interrupt both surface as
     * HceException, so a caller queued behind an unfinished enable or disable fails after about a
     * second instead of hanging.
     */
    private void acquireLock() throws HceException {
        try {

            if (!lock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                if (debugEnabled) log("Error while acquire the lock");
                throw new HceException("Error while acquire the lock");
            }

        } catch (InterruptedException e) {
            if (debugEnabled) log("Error while acquire the lock");
            throw new HceException("Error while acquire the lock");
        }
    }

    private void releaseLock() {
        lock.release();
    }

    /**
     * Below API 21 (LOLLIPOP) the core stays null and hceReady false, so later service calls
     * return false rather than throwing. A native failure while building the core is rethrown as
     * HceException before hceState is reset.
     */
    public synchronized void init() throws HceException {
        // Stub mode reports not-activated only to a listener that is already set, so setCallback
        // must come before init for this to be seen.
        if (isStubMode) {
            hceReady = true;
            notifyState(LibState.LibStateErrorNotActivated);
        } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            hceReady = false;
        } else {
            try {
                this.hceCore = new NfcConnectivity(context, this);
                hceReady = true;

            } catch (HceNativeException e) {
                throw new HceException(e);
            }
        }
        hceState = HceState.HceStateUnknown;

        // hceReady is also true on the stub path, but hceCore stays null there, so this check
        // keeps start from running on an emulator.
        if (hceCore != null && hceReady == true) {
            hceCore.start();
        }
    }

    /**
     * Does nothing before init, below API 21 or in stub mode, since no core exists in those cases.
     */
    public synchronized void deactivate() {
        if (hceCore != null) {
            hceCore.removeAllServices(false);
        }
    }

    /**
     * A null listener is refused and the previous one is kept; otherwise the new listener receives
     * all later notifications.
     */
    public synchronized boolean setCallback(HceLibListener listener) {
        if (listener == null) {
            return false;
        }
        callback = listener;
        return true;
    }

    /**
     * True in stub mode, false before init or below API 21, otherwise whatever the core reports
     * about HCE support.
     */
    public synchronized boolean isActive() {
        if (isStubMode) return true;

        if (hceCore == null) return false;

        return hceCore.isHceSupported();
    }

    /**
     * Native failures become HceException with the cause attached; true is returned without
     * waiting for onServiceAdded.
     */
    public synchronized boolean addService(long sid, final AddressingMode2 addressingMode) throws HceException {
        if (debugEnabled) log("Add Service " + sid);
        if (isStubMode) return true;
        if (hceCore == null) return false;

        try {
            hceCore.addService(sid, addressingMode);
        } catch (HceNativeException e) {
            throw new HceException("Error during enable HCE service", e);
        }
        return true;
    }

    /**
     * Success means the request was accepted. The permit stays held past the return, so the next
     * enable or disable waits until onServiceEnabled or onServiceDisabled has run the listener. An
     * unsupported device returns false before the permit is taken.
     */
    public synchronized boolean enableService(long sid, final AddressingMode2 addressingMode) throws HceException {
        if (debugEnabled) log("Enable Service " + sid);
        // Unlike the other service calls, stub mode reports failure here.
        if (isStubMode) return false;
        if (hceCore == null) return false;

        if (!hceCore.isHceSupported()) return false;

        try {
            acquireLock();
            // A false result releases the permit and throws. On success the permit stays held
            // until onServiceDisabled or onServiceEnabled posts its release.
            if (!hceCore.enableService(sid, addressingMode)) {
                releaseLock();
                throw new HceException("Error during enable HCE service");
            }

        } catch (HceNativeException e) {
            releaseLock();
            throw new HceException("Error during enable HCE service", e);
        }

        return true;
    }

    /**
     * Mirrors enableService: a true result keeps the permit until a service callback posts its
     * release, while a false result or a native error releases it at once.
     */
    public synchronized boolean disableService(long sid, final AddressingMode2 addressingMode) throws HceException {
        if (debugEnabled)
            log("Disable Service " + ByteUtil.toHex(ByteUtil.toBytes(sid)));
        if (isStubMode) return true;
        if (hceCore == null) return false;
        try {
            acquireLock();

            boolean res = hceCore.disableService(sid, addressingMode, false);
            if (!res) {
                releaseLock();
            }
            return res;
        } catch (HceNativeException e) {
            releaseLock();
            throw new HceException("Error during disable HCE service", e);
        }

    }

    public synchronized boolean removeService(long sid, AddressingMode2 addressingMode) throws HceException {
        if (debugEnabled) log("Remove Service " + sid);
        if (isStubMode) return true;
        if (hceCore == null) return false;
        try {
            hceCore.removeService(sid, addressingMode, false);
        } catch (HceNativeException e) {
            throw new HceException("Error during enable HCE service", e);
        }
        return true;
    }

    /**
     * Passes a response APDU for the given device to the core; it is dropped without notice in
     * stub mode or when there is no core.
     */
    public synchronized void sendApdu(long deviceId, final AddressingMode2 addressingMode, byte[] data) {
        if (isStubMode) return;
        if (hceCore == null) return;
        hceCore.sendApduResponse(deviceId, addressingMode, data);
    }

    /**
     * Only an Off transition is forwarded, as not-activated, and an On leaves adapterState
     * unchanged. Example: the sequence Off, Off, On, Off notifies once, because the On keeps
     * adapterState at Off and the last Off is taken as a duplicate.
     */
    @Override
    public void onNfcAdapterStateChanged(NfcAdapterState state) {
        if (debugEnabled) log("New HCE adapter state: " + state.toString());
        // prevent state duplication
        if (state == adapterState) {
            return;
        }

        switch (state) {
            case NfcAdapterStateOff:
                adapterState = NfcAdapterState.NfcAdapterStateOff;
                notifyState(LibState.LibStateErrorNotActivated);
                break;
            case NfcAdapterStateOn:
                break;
        }
    }

    /**
     * Stores the new state, then maps it one-to-one onto a LibState for the listener; any value
     * without its own case is reported as LibStateErrorGeneral.
     */
    @Override
    public void onHceStateChanged(HceState state) {
        hceState = state;
        if (debugEnabled) log("New HCE state: " + hceState.toString());
        switch (state) {
            case HceStateUnknown:
                notifyState(LibState.LibStateUnknown);
                break;
            case HceStateInitDone:
                // Marks the adapter on so that a later Off from onNfcAdapterStateChanged is not
                // taken as a duplicate.
                adapterState = NfcAdapterState.NfcAdapterStateOn;
                notifyState(LibState.LibStateInitDone);
                break;
            case HceStateNotActive:
                notifyState(LibState.LibStateDisabled);
                break;
            case HceStateActive:
                notifyState(LibState.LibStateEnabled);
                break;
            case HceStateConnected:
                notifyState(LibState.LibStateConnected);
                break;
            case HceStateDisconnected:
                notifyState(LibState.LibStateDisconnected);
                break;
            case HceStateErrorNotSupported:
                notifyState(LibState.LibStateErrorNotSupported);
                break;
            case HceStateErrorGeneral:
                notifyState(LibState.LibStateErrorGeneral);
                break;
            default:
                notifyState(LibState.LibStateErrorGeneral);
        }
    }

    /**
     * Adding and removing take no permit, so this callback and onServiceRemoved only log.
     */
    @Override
    public void onServiceAdded(long aid, AddressingMode2 addressingMode) {
        if (debugEnabled) log("Callback: nfcConnectivityDidAddAid");
    }

    @Override
    public void onServiceDisabled(final long serviceId, final AddressingMode2 addressingMode) {
        if (debugEnabled) log("Callback: nfcConnectivityDidDisableAid");


        // The permit is released only after the listener returns, so the next enable or disable
        // waits until disconnect has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.disconnect(librarySource, serviceId, addressingMode);
                }
                releaseLock();
            }
        });
    }

    @Override
    public void onServiceRemoved(long aid, AddressingMode2 addressingMode) {
        if (debugEnabled) log("Callback: nfcConnectivityDidRemoveAid");
    }

    /**
     * Counterpart of onServiceDisabled: after the listener's connect returns on the handler
     * thread, the permit taken by enableService or disableService is given back.
     */
    @Override
    public void onServiceEnabled(final long serviceId, final AddressingMode2 addressingMode) {
        if (debugEnabled) log("Callback: nfcConnectivityDidEnableAid");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.connect(librarySource, serviceId, addressingMode);
                }
                releaseLock();
            }
        });
    }

    /**
     * This callback, confirmData, receiveData and onSessionEnd are forwarded to the listener with
     * source LibSourceHce, and are dropped while no listener is set.
     */
    @Override
    public void sendData(long serviceId, AddressingMode2 addressingMode, byte[] data, UUID session) {
        if (callback != null) {
            callback.sendData(LibSource.LibSourceHce, serviceId, addressingMode, data, session);
        }
    }

    @Override
    public void confirmData(long serviceId, AddressingMode2 addressingMode, UUID session) {
        if (callback != null) {
            // confirmData is forwarded to the listener as canProcess.
            callback.canProcess(LibSource.LibSourceHce, serviceId, addressingMode, session);
        }
    }

    @Override
    public void receiveData(long serviceId, AddressingMode2 addressingMode, byte[] data, UUID session) {
        if (callback != null) {
            callback.receiveData(LibSource.LibSourceHce, serviceId, addressingMode, data, session);
        }
    }

    /**
     * The end of a session is reported to the listener as removal of the device for that session.
     */
    @Override
    public void onSessionEnd(UUID session) {
        if (callback != null) {
            callback.removeDevice(LibSource.LibSourceHce, session);
        }
    }
}
