/*
 * Runs as a bound service that relays calls between two clients. The APDU handler registers an
 * IHceApduHandlerCallback as the event listener, and the library side registers an IHceLibCallback
 * as the state listener. Frames, packets and deactivations from the handler go to the state
 * callback, and replies from the library reach the event callback through processReply. Each
 * listener slot holds one callback: adding replaces the previous one, and removing clears the slot
 * whatever callback is passed. When clients unbind or the task is removed, the state callback
 * receives onServiceStopping.
 */
package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.HceExchangeService;
import com.telmerex.mobile.sdk.hce.IHceApduHandlerCallback;
import com.telmerex.mobile.sdk.hce.IHceLibCallback;

public class NfcHceExchange extends Service
{
  @Override public int onStartCommand (Intent intent, int flags, int id)
  {

    // START_NOT_STICKY keeps the system from recreating the service after it is killed.
    return START_NOT_STICKY;
  }

  /**
   * When the task is removed, the state callback gets onServiceStopping once and is then dropped. A
   * RemoteException means the remote side is gone and is ignored.
   */
  @Override public void onTaskRemoved (Intent rootIntent)
  {
    super.onTaskRemoved (rootIntent);

    if (this.hceCallback != null)
    {
      try
      {
        this.hceCallback.onServiceStopping ();
      }
      catch (RemoteException ex)
      {
      }
    }

    this.hceCallback = null;
  }

  @Override public IBinder onBind (Intent intent)
  {
    return new HceExchangeService.HceExchangeServiceStub ()
    {
      @Override public void addStateListener (IHceLibCallback callback)
      {
        NfcHceExchange.this.hceCallback = callback;
      }

      @Override public void removeStateListener (IHceLibCallback callback)
      {
        NfcHceExchange.this.hceCallback = null;
      }

      @Override public void addEventListener (IHceApduHandlerCallback callback)
      {
        NfcHceExchange.this.responseCallback = callback;
      }

      @Override public void removeEventListener (IHceApduHandlerCallback callback)
      {
        NfcHceExchange.this.responseCallback = null;
      }

      @Override
      public boolean transmitFrame (long sessionId, byte frameType,
                                    String transaction, byte[] payload) throws RemoteException
      {
        // The field is read once into a local so that a removeStateListener on another binder
        // thread cannot null it between the check and the call.
        IHceLibCallback callback = NfcHceExchange.this.hceCallback;

        if (callback != null)
        {
          callback.onTransactionEvent (sessionId, frameType, transaction, payload);
          return true;
        }

        // Unlike the other forwarding methods, a missing state callback is an error here, and
        // NfcHceHandler answers that frame with its failure status.
        throw new RemoteException ("HCE Callback is not set");
      }

      @Override public void processReply (byte[] bytes) throws RemoteException
      {
        IHceApduHandlerCallback callback = NfcHceExchange.this.responseCallback;

        if (callback != null)
          callback.onApduResponse (bytes);
      }

      @Override
      public void deliverPacket (long sessionId, byte frameType, byte[] payload) throws RemoteException
      {
        IHceLibCallback callback = NfcHceExchange.this.hceCallback;

        if (callback != null)
          callback.onApduData (sessionId, frameType, payload);
      }

      @Override public void reportDeactivation (int reason) throws RemoteException
      {
        IHceLibCallback callback = NfcHceExchange.this.hceCallback;

        if (callback != null)
          callback.onDeactivated (reason);
      }
    };
  }

  @Override public void onRebind (Intent intent)
  {
  }

  @Override public boolean onUnbind (Intent intent)
  {
    // The service stops once clients unbind, after the state callback is told onServiceStopping.
    stopSelf ();

    if (this.hceCallback != null)
    {
      try
      {
        this.hceCallback.onServiceStopping ();
      }
      catch (RemoteException ex)
      {
      }
    }

    return super.onUnbind (intent);
  }

  /**
   * Package-private slots written by the binder methods and read by the lifecycle methods, where
   * null means no listener.
   */
  IHceLibCallback hceCallback = null;
  IHceApduHandlerCallback responseCallback = null;
}
