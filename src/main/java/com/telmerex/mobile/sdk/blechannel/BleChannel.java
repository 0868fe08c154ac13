/*
 * Bridges a BLE manager to a plugin interface listener in both directions. Outward calls (init,
 * add or remove service, connect, disconnect, stop) are serialised through a one-permit semaphore,
 * and any failure other than PluginException is wrapped as a GeneralError PluginException. Inward
 * BleListener callbacks from the manager become listener calls, with BLE errors and library events
 * mapped to plugin error codes and states. init must run first: it creates the manager and stores
 * the listener that every other method uses, and until then both fields are null.
 */
package com.telmerex.mobile.sdk.blechannel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.ble.BleListener;
import com.telmerex.mobile.sdk.ble.BleManager;
import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.ble3.BleConnectionError;
import com.telmerex.mobile.sdk.ble3.LibEvent;
import com.telmerex.mobile.sdk.model.EmulatorDetector;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.plugin.ConnectionError;
import com.telmerex.mobile.sdk.plugin.InterfaceListener;
import com.telmerex.mobile.sdk.plugin.InterfaceType;
import com.telmerex.mobile.sdk.channel.LibTypes.LibState;
import com.telmerex.mobile.sdk.plugin.PluginException;
import com.telmerex.mobile.sdk.plugin.PowerLevel;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleChannel implements BleListener {
   private BleManager bleManager;
   private Context context = null;
   private InterfaceListener listener = null;
   // serialises calls into the BLE library
   private final Semaphore lock = new Semaphore(1);

   /**
    * Waits at most one second (1000 ms) for the single permit and throws a GeneralError
    * PluginException on timeout. An interrupt while waiting is also reported as GeneralError.
    */
   private void acquireLock() throws PluginException {
      try {
         if (!this.lock.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
            throw new PluginException(ConnectionError.GeneralError, "Error while getting the ble lib lock, timeout!");
         }
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      }
   }

   /**
    * Semaphore.release does not check which thread holds the permit, so each call must pair with
    * one successful acquireLock. Callers release in finally blocks, so the permit returns even
    * when the manager throws.
    */
   private void releaseLock() throws PluginException {
      try {
         this.lock.release();
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      }
   }

   /**
    * The lock is held only around the manager call. A PluginException from the manager passes
    * through unchanged, and any other exception is wrapped as GeneralError; connect, disconnect,
    * stop and removeService follow the same pattern.
    */
   public boolean addService(long id, InterfaceType interfaceType, AddressingMode2 mode) throws PluginException {
      this.acquireLock();

      boolean result;
      try {
         result = this.bleManager.addService(id, interfaceType, mode);
      } catch (PluginException e) {
         throw e;
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      } finally {
         this.releaseLock();
      }

      return result;
   }

   public boolean connect(BluetoothDevice device, int timeoutMillis) throws PluginException {
      this.acquireLock();

      boolean result;
      try {
         result = this.bleManager.connectDevice(device, timeoutMillis);
      } catch (PluginException e) {
         throw e;
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      } finally {
         this.releaseLock();
      }

      return result;
   }

   public boolean disconnect(UUID uuid) throws PluginException {
      this.acquireLock();

      boolean result;
      try {
         result = this.bleManager.disconnect(uuid);
      } catch (PluginException e) {
         throw e;
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      } finally {
         this.releaseLock();
      }

      return result;
   }

   /**
    * Context and listener are stored before the lock is taken, so they are replaced even if
    * acquiring the lock times out.
    */
   public void init(Context context, InterfaceListener listener, byte[] data) throws PluginException {
      this.context = context;
      this.listener = listener;
      this.acquireLock();

      try {
         // Each init builds a fresh manager and passes this channel as its callback target, so
         // every later callback below arrives through this object.
         this.bleManager = new BleManager();
         this.bleManager.initialize(this.context, this, data, EmulatorDetector.isEmulator());
      } catch (PluginException e) {
         throw e;
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      } finally {
         this.releaseLock();
      }
   }

   /**
    * The accessors from here down to getPowerMode and isInterfaceReady skip the lock and call the
    * manager directly; before init the manager is null.
    */
   public boolean isSupported() {
      return this.bleManager.isSupported();
   }

   public void setRssi(int rssi) throws PluginException {
      this.bleManager.setRssi(rssi);
   }

   public int getRssi() {
      return this.bleManager.getRssi();
   }

   public boolean setPowerMode(PowerLevel powerLevel) {
      return this.bleManager.setPowerMode(powerLevel);
   }

   public PowerLevel getPowerMode() {
      return this.bleManager.getPowerMode();
   }

   public boolean isInterfaceReady(InterfaceType interfaceType) {
      return this.bleManager.isInterfaceReady(interfaceType);
   }

   public void stop() throws PluginException {
      this.acquireLock();

      try {
         // Shutdown leaves the manager field assigned, so the same object is still used by later
         // calls.
         this.bleManager.shutdown();
      } catch (PluginException e) {
         throw e;
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      } finally {
         this.releaseLock();
      }

   }

   public boolean removeService(long id, InterfaceType interfaceType, AddressingMode2 mode) throws PluginException {
      this.acquireLock();

      boolean result;
      try {
         result = this.bleManager.removeService(id, interfaceType, mode);
      } catch (PluginException e) {
         throw e;
      } catch (Exception e) {
         throw new PluginException(ConnectionError.GeneralError, e);
      } finally {
         this.releaseLock();
      }

      return result;
   }

   @Override
   public void onSessionEnded(UUID uuid, InterfaceType interfaceType) {
      this.listener.onInterfaceDisconnected(uuid, interfaceType);
   }

   @Override
   public void onSessionStarted(UUID uuid, InterfaceType interfaceType) {
      this.listener.onInterfaceConnected(uuid, interfaceType);
   }

   @Override
   public void onDeviceDiscovered(InterfaceType interfaceType, SparseArray<byte[]> records, boolean hasPayload, long timestampMillis, int rssi, int txPowerLevel, UUID uuid, BluetoothDevice device) {
      // Advertisements without a UUID, with an RSSI above 126 or with timestamp 0 are dropped
      // without notifying the listener.
      if (uuid != null && rssi <= 126 && timestampMillis != 0L) {
         // A payload is accepted only if it can be read under id 2651 and fits in 20 bytes. For
         // example, a 21-byte record makes the advertisement be dropped.
         byte[] payload = null;

         try {
            if (hasPayload) {
               if (records == null) {
                  throw new Exception();
               }

               // payload is stored under id 2651 and may hold at most 20 bytes
               payload = records.get(2651);
               if (payload == null) {
                  throw new Exception();
               }

               if (payload.length > 20) {
                  throw new Exception();
               }
            } else {
               // Without a payload an empty array is passed on, so the listener never receives a
               // null payload from this path.
               payload = new byte[0];
            }
         } catch (Exception e) {
            // Any rejected payload ends the callback silently, with no listener call and no error.
            return;
         }

         try {
            // Exceptions from the listener are swallowed so they never propagate back into the BLE
            // manager's callback.
            this.listener.onDataReceived(interfaceType, payload, hasPayload, timestampMillis, rssi, txPowerLevel, uuid, device);
         } catch (Exception e) {
         }
      } else {
         // The rejected-advertisement branch has no effect that can be observed outside this
         // method.
         try {
            throw new Exception();
         } catch (Exception e) {
         }
      }
   }

   @Override
   public void onServiceAdded(BleService service, boolean added) {
      // Only a successful add starts the interface; a removal is handled in onServiceRemoved
      // instead.
      if (added) {
         this.listener.startInterface(service.getInterfaceType(), service.getProjectId(), service.getIdMode());
      }

   }

   @Override
   public void onServiceRemoved(BleService service) {
      // Stops the interface identified by the same type, project id and id mode that
      // onServiceAdded used to start it.
      this.listener.stopInterface(service.getInterfaceType(), service.getProjectId(), service.getIdMode());
   }

   @Override
   public void onSessionError(UUID uuid, InterfaceType interfaceType, BleConnectionError bleError, String message) {
      ConnectionError error;
      // Timeout maps to Timeout and AbortByApp maps to AbortedByApp. Every other value, including
      // null, becomes GeneralError; the message is forwarded unchanged.
      if (bleError == BleConnectionError.Timeout) {
         error = ConnectionError.Timeout;
      } else if (bleError == BleConnectionError.AbortByApp) {
         error = ConnectionError.AbortedByApp;
      } else {
         error = ConnectionError.GeneralError;
      }

      this.listener.onError(error, message, uuid, interfaceType);
   }

   @Override
   public byte[] onDataReceived(BleService service, byte[] data, UUID uuid) {
      byte[] response;
      try {
         // Whatever transmit returns is handed back to the manager as the reply to the incoming
         // data. If transmit throws, the reply is null.
         response = this.listener.transmit(service.getInterfaceType(), service.getProjectId(), service.getIdMode(), data, uuid);
      } catch (Exception e) {
         response = null;
      }

      return response;
   }

   @Override
   public void onStateChanged(InterfaceType interfaceType, LibEvent event) {
      LibState state;
      // Advertising and Scanning both count as Enabled, and Idle counts as Disabled. NotAuthorized
      // and any unlisted event become ErrorGeneral, and a null event makes the switch throw a
      // NullPointerException.
      switch (event) {
         case Unknown:
            state = LibState.LibStateUnknown;
            break;
         case InitDone:
            state = LibState.LibStateInitDone;
            break;
         case Idle:
            state = LibState.LibStateDisabled;
            break;
         case Advertising:
         case Scanning:
            state = LibState.LibStateEnabled;
            break;
         case NotActivated:
            state = LibState.LibStateErrorNotActivated;
            break;
         case NotSupported:
            state = LibState.LibStateErrorNotSupported;
            break;
         case NotAuthorized:
            state = LibState.LibStateErrorGeneral;
            break;
         default:
            state = LibState.LibStateErrorGeneral;
            break;
      }

      this.listener.onInterfaceStatus(interfaceType, state);
   }

   @Override
   public void onTransferEnded(BleService service, byte[] data, UUID uuid) {
      // A finished transfer is delivered through receive without returning a reply. Unlike
      // onDataReceived, exceptions from the listener are not caught here.
      this.listener.receive(service.getInterfaceType(), service.getProjectId(), service.getIdMode(), data, uuid);
   }
}
