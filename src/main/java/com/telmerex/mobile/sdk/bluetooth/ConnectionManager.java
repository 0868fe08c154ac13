/*
 * Manages BLE reader sessions on top of a GATT server transport. It keeps a map of sessions keyed
 * by device address, plus at most one active session (being connected under a timeout) and one
 * pending session (closed by the app and awaiting disconnect). connect() builds a central session,
 * replaces any different active session, drops the pending one, asks the transport to connect and
 * arms the timeout. A timeout or failure goes through abortWithError, which disconnects and
 * reports onSessionFailed. Transport callbacks add and remove map entries and report creation or
 * loss to the listener.
 */
package com.telmerex.mobile.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.ble3.BleConnectionError;
import com.telmerex.mobile.sdk.plugin.InterfaceType;
import com.telmerex.mobile.sdk.bluetooth2.ReaderDevice;
import com.telmerex.mobile.sdk.gatt.ConnectionListener;
import com.telmerex.mobile.sdk.gatt.GattServerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class ConnectionManager implements ConnectionListener {
    private final GattServerManager transport;
    private final com.telmerex.mobile.sdk.bluetooth.ConnectionListener listener;
    /**
     * Bound to the main looper, so timeoutTask always runs on the main thread.
     */
    final Handler handler;
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the callback that
     * postDelayed queued.
     */
    final Runnable timeoutTask;
    /**
     * The last timeout passed to activateSession; it is read only to build the timeout failure
     * message.
     */
    private int timeoutMillis;
    private ReaderDevice activeSession;
    private ReaderDevice pendingSession;
    /**
     * Keyed by the BluetoothDevice address string; the lock object guards every access to it.
     */
    private final HashMap sessions;
    private final byte[] keyData;

    private final Object lock = new Object();

    public ConnectionManager(GattServerManager mb, byte[] key, com.telmerex.mobile.sdk.bluetooth.ConnectionListener listener) {
        handler = new Handler(Looper.getMainLooper());
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };

        this.transport = mb;
        this.listener = listener;
        this.sessions = new HashMap(10);
        // Cloned, so later writes to the caller's array do not reach sessions built from it.
        this.keyData = key.clone();
        // Registration routes transport connect and disconnect events into onDeviceConnected and
        // onDeviceDisconnected below.
        mb.setConnectionListener(this);

        // reset state
        timeoutMillis = 0;
        activeSession = null;
        pendingSession = null;
    }

    private ReaderDevice buildSession(BluetoothDevice device, InterfaceType type) {
        // Each call makes a new ReaderDevice sharing keyData; nothing is looked up in or added to
        // the map.
        return new ReaderDevice(device, keyData, type);
    }

    private ReaderDevice buildCentralSession(BluetoothDevice device) {
        return buildSession(device, InterfaceType.BLE_Central);
    }

    private void onTimeout() {
        abortWithError(BleConnectionError.Timeout);
    }

    private boolean registerSession(BluetoothDevice device, InterfaceType type) {
        if (device == null)
            return false;

        synchronized (lock) {
            ReaderDevice session = buildSession(device, type);
            // put replaces any earlier entry for the same address, so a reconnecting device gets a
            // fresh session object.
            sessions.put(device.getAddress(), session);
        }

        return true;
    }

    private boolean removeSession(BluetoothDevice device) {
        if (device == null)
            return false;

        synchronized (lock) {
            sessions.remove(device.getAddress());
        }

        return true;
    }

    private ReaderDevice findSession(BluetoothDevice device) {
        if (device == null)
            return null;

        synchronized (lock) {
            return (ReaderDevice)sessions.get(device.getAddress());
        }
    }

    private ReaderDevice findSessionByUuid(UUID uuid) {
        if (uuid == null)
            return null;

        synchronized (lock) {
            // Linear scan that returns the first session whose reader UUID matches, in HashMap
            // iteration order.
            for (Iterator it = sessions.values().iterator(); it.hasNext();) {
                ReaderDevice session = (ReaderDevice)it.next();
                if (session.getReaderUuid().equals(uuid))
                    return session;
            }

            return null;
        }
    }

    private void abortWithError(BleConnectionError error) {
        // No-op without an active session, so a late timeout or a repeated abort reports nothing.
        if (activeSession == null) {
            return;
        }

        cancelTimeout();

        ReaderDevice session = activeSession;
        // Cleared before disconnecting, so the onDeviceDisconnected run from disconnectSession
        // skips its active-session branch; the listener may therefore get onSessionLost before
        // onSessionFailed.
        activeSession = null;

        disconnectSession(session);

        String details = "Unknown error";
        if (error == BleConnectionError.Timeout) {
            // With timeoutMillis 5000 the text is "timeout of 5000 milliseconds reached";
            // GeneralError and other errors fall back to "Unknown error".
            details = "timeout of " + timeoutMillis + " milliseconds reached";
        } else if (error == BleConnectionError.AbortByApp) {
            details = "aborted by app";
        }

        listener.onSessionFailed(session, error, details);
    }

    private boolean disconnectSession(ReaderDevice session) {
        if (session == null)
            return false;

        boolean result = transport.disconnectDevice(session);

        if (result) {
            // On success the disconnect is handled right here: the map entry is removed and
            // onSessionLost fires if the device was registered.
            onDeviceDisconnected(session.getDevice());
        }

        return result;
    }

    private boolean activateSession(ReaderDevice session, int millis) {
        if (session == null)
            return false;

        // Stored before the connect attempt; the timeout is scheduled only when connectDevice
        // returns true.
        timeoutMillis = millis;

        boolean ok = transport.connectDevice(session);
        if (!ok) {
            return false;
        }

        scheduleTimeout(millis);

        return true;
    }

    private void scheduleTimeout(int millis) {
        handler.postDelayed(timeoutTask, millis);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    public boolean isActiveFor(BluetoothDevice device) {
        if (activeSession == null)
            return false;

        // Compares the underlying BluetoothDevice, not the session object.
        return activeSession.getDevice().equals(device);
    }

    public void retryConnect(BluetoothDevice device) {
        if (activeSession == null)
            return;

        // A fresh central session is compared by equals with the active one; a mismatch does
        // nothing. The original timeout is not rescheduled, so the first deadline still applies.
        ReaderDevice session = buildCentralSession(device);

        if (!activeSession.equals(session))
            return;

        boolean ok = transport.connectDevice(session);
        if (!ok) {
            abortWithError(BleConnectionError.GeneralError);
        }
    }

    public void abortAll() {
        ReaderDevice session;

        // abort active session
        if (activeSession != null) {
            abortWithError(BleConnectionError.AbortByApp);
        }

        // clear pending session
        if ((session = pendingSession) != null) {
            // Pending is cleared first so the disconnect callback it triggers does not treat it as
            // pending again.
            pendingSession = null;
            disconnectSession(session);
        }
    }

    public boolean connect(BluetoothDevice device, int timeoutMillis) {
        if (transport == null)
            return false;

        ReaderDevice session = buildCentralSession(device);

        // stop a different active session, keep the same one
        if (activeSession != null) {
            // Connecting to the already active session returns true without restarting the
            // timeout.
            if (session.equals(activeSession))
                return true;

            // The replaced session is disconnected and reported to the listener as AbortByApp.
            abortWithError(BleConnectionError.AbortByApp);
        }

        // cleanup pending session
        if (pendingSession != null) {
            ReaderDevice pending = pendingSession;
            pendingSession = null;
            disconnectSession(pending);
        }

        // activate this session
        activeSession = session;

        boolean result = activateSession(session, timeoutMillis);
        if (!result) {
            abortWithError(BleConnectionError.GeneralError);
        }

        return result;
    }

    public ReaderDevice getSession(BluetoothDevice device) {
        return findSession(device);
    }

    public ReaderDevice createSession(BluetoothDevice device, InterfaceType type) {
        // Builds a session without registering it in the map.
        return buildSession(device, type);
    }

    public boolean disconnect(UUID readerId) {
        if (activeSession == null)
            return false;

        // Entries enter the map only through onDeviceConnected, so this succeeds only once the
        // transport has reported the device connected.
        ReaderDevice session = findSessionByUuid(readerId);

        if (session == null)
            return false;

        if (!activeSession.equals(session))
            return false;

        session.markClosed();

        // No disconnect is requested here; the pending session is cleaned up on its disconnect
        // callback, the next connect, or abortAll.
        cancelTimeout();

        // remember session, so we can clean up on disconnect
        pendingSession = activeSession;
        activeSession = null;

        return true;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // unmanaged connect...
        if (registerSession(device, InterfaceType.BLE_Unknown) == false)
            return;

        ReaderDevice session = getSession(device);

        // notify listener about session creation
        listener.onSessionCreated(session);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        ReaderDevice session = getSession(device);
        // Unregistered devices are ignored, so a repeated disconnect callback for a removed device
        // does nothing.
        if (session == null)
            return;

        if (activeSession != null && session.equals(activeSession)) {
            cancelTimeout();
            activeSession = null;
        }

        if (pendingSession != null && session.equals(pendingSession)) {
            ReaderDevice pending = pendingSession;
            // Cleared before disconnectSession, whose success path re-enters this method, so this
            // branch cannot run again for the same session.
            pendingSession = null;
            disconnectSession(pending);
        }

        if (removeSession(device) == false)
            return;

        // Reported only after the map entry is gone, so getSession returns null for this device
        // from then on.
        listener.onSessionLost(session);
    }
}
