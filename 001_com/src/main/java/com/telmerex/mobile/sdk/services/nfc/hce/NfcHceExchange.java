/*
 * Bound service that relays traffic between two remote callbacks: a command handler registered by
 * a client and an APDU handler registered by NfcHceHandler. Both live in fields shared by every
 * binder returned from onBind, so the latest registration of each kind replaces the previous one.
 * Card-side frames and text reach the command handler through sendFrame and sendWithText, replies
 * go back through sendApdu to the APDU handler, and unbinding or task removal tells the command
 * handler it is finished.
 */
package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.HceApduHandlerCallback;
import com.telmerex.mobile.sdk.hce.HceLibCallback;
import com.telmerex.mobile.sdk.hce.HceLibExchangeService;

/**
 * Service relaying HCE frames between the APDU handler and the registered callback.
 */
public class NfcHceExchange extends Service {

    /**
     * Set and cleared through the binder; while null, sendFrame and setOption drop their input and
     * sendWithText throws.
     */
    HceLibCallback commandHandler = null;
    /**
     * Target of sendApdu; while null, outgoing APDUs are discarded.
     */
    HceApduHandlerCallback responseListener = null;

    public NfcHceExchange() {
        super();
    }

    @Override
    public int onStartCommand(Intent i, int j, int k) {
        // Do not recreate the service after it has been killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // notify command handler to cancel everything
        if (commandHandler != null) {
            try {
                commandHandler.onFinished();
            } catch (RemoteException e) {
                // connection "silently" lost
            }
        }

        // Cleared after onFinished so frames arriving later through the binder are dropped instead
        // of reaching a finished handler.
        commandHandler = null;
    }


    @Override
    public IBinder onBind(Intent intent) {
        /* Initialize inner binding class: */
        return new HceLibExchangeService.HceLibExchangeServiceStub() {
            @Override
            public void registerCallback(HceLibCallback cb) throws RemoteException {
                commandHandler = cb;
            }

            @Override
            public void unregisterCallback(HceLibCallback cb) throws RemoteException {
                // Clears whatever handler is set, without comparing it to cb.
                commandHandler = null;
            }

            @Override
            public void registerApduHandler(HceApduHandlerCallback cb) throws RemoteException {
                responseListener = cb;
            }

            @Override
            public void unregisterApduHandler(HceApduHandlerCallback cb) throws RemoteException {
                responseListener = null;
            }

            @Override
            public boolean sendWithText(long sessionId, byte keySlot, String requestId, byte[] data) throws RemoteException {
                if (commandHandler != null) {
                    commandHandler.onResponseWithText(sessionId, keySlot, requestId, data);
                    return true;
                } else {
                    // Unlike the other send methods this one fails with an exception, which
                    // NfcHceHandler turns into an error status for the reader.
                    throw new RemoteException("HCE Callback is not set");
                }
            }

            @Override
            public void sendApdu(byte[] apdu) throws RemoteException {
                if (responseListener != null) {
                    responseListener.onApduBytes(apdu);
                }
            }

            @Override
            public void sendFrame(long sessionId, byte keySlot, byte[] data) throws RemoteException {
                if (commandHandler != null) {
                    commandHandler.onResponse(sessionId, keySlot, data);
                }
            }

            @Override
            public void setOption(int option) throws RemoteException {
                if (commandHandler != null) {
                    // The option value is passed on unchanged as an error code; NfcHceHandler
                    // sends its deactivation reason here.
                    commandHandler.onError(option);
                }
            }
        };
    }

    @Override
    public void onRebind(Intent intent){
    }

    @Override
    public boolean onUnbind(Intent intent) {
        /* Stop the service once the client unbinds. */
        stopSelf();

        // Unlike onTaskRemoved, the command handler stays set after being notified here.
        if (commandHandler != null) {
            try {
                commandHandler.onFinished();
            } catch (RemoteException e) {
                // connection "silently" lost
            }
        }

        return super.onUnbind(intent);
    }
}
