/*
 * Binder interface for the HCE exchange service, with its local stub and its remote proxy. The
 * proxy turns each of the eight calls into a parcel that carries the descriptor token, the
 * arguments and a transaction code from 1 to 8. It sends that parcel with a blocking transact and
 * reads back a status, plus a result for transmitFrame only. The stub's onTransact decodes the
 * same parcels and calls the matching method of the subclass. asInterface picks the side a caller
 * gets: the stub itself in the same process, otherwise a proxy over the binder.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Both the stub subclass and the proxy implement these eight methods. Each may throw
 * RemoteException, which in the proxy comes from transact or readException.
 */
public interface HceExchangeService extends IInterface {
   void addStateListener(IHceLibCallback callback) throws RemoteException;

   void removeStateListener(IHceLibCallback callback) throws RemoteException;

   void addEventListener(IHceApduHandlerCallback handler) throws RemoteException;

   void removeEventListener(IHceApduHandlerCallback handler) throws RemoteException;

   /**
    * This is the only method with a result, and over binder it travels back through transaction 5
    * as an int.
    */
   boolean transmitFrame(long sessionId, byte mode, String moduleId, byte[] data) throws RemoteException;

   void processReply(byte[] rapdu) throws RemoteException;

   void deliverPacket(long sessionHandle, byte mode, byte[] data) throws RemoteException;

   /**
    * The reason is passed through unchanged; nothing here gives it a meaning.
    */
   void reportDeactivation(int reason) throws RemoteException;

   /**
    * A service subclasses this stub and implements the eight methods. For remote callers,
    * onTransact runs on one of the process's binder threads, so the methods can be entered from
    * several threads at once.
    */
   public abstract static class HceExchangeServiceStub extends Binder implements HceExchangeService {

      public HceExchangeServiceStub() {
         // Registering the descriptor lets queryLocalInterface find this stub for callers in the
         // same process.
         this.attachInterface(this, "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
      }

      public static HceExchangeService asInterface(IBinder obj) {
         // Passing null returns null instead of a proxy, so callers must check the result.
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            // Same-process callers get the stub itself, so methods are called directly and byte
            // arrays are shared with the caller, not copied through a parcel.
            return (HceExchangeService)(iin != null && iin instanceof HceExchangeService ? (HceExchangeService)iin : new HceExchangeServiceStub.HceExchangeServiceProxy(obj));
         }
      }

      /**
       * Because the stub returns itself, writing it with writeStrongBinder hands the service's own
       * binder to the other process.
       */
      public IBinder asBinder() {
         return this;
      }

      /**
       * Case codes, argument types and read order form the wire format shared with the proxy
       * below. Both must change together.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            // enforceInterface checks the token that writeInterfaceToken put first in the parcel
            // and throws SecurityException on a mismatch, so no argument is read from a parcel
            // meant for another interface.
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            // A null binder sent by the proxy arrives as a null callback, because asInterface
            // returns null for null.
            IHceLibCallback callbackToRegister = IHceLibCallback.IHceLibCallbackStub.asInterface(data.readStrongBinder());
            this.addStateListener(callbackToRegister);
            // The status must be written before any result, because the proxy calls readException
            // before reading values.
            reply.writeNoException();
            return true;
         case 2:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            IHceLibCallback callbackToUnregister = IHceLibCallback.IHceLibCallbackStub.asInterface(data.readStrongBinder());
            this.removeStateListener(callbackToUnregister);
            reply.writeNoException();
            return true;
         case 3:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            IHceApduHandlerCallback handlerToRegister = IHceApduHandlerCallback.IHceApduHandlerCallbackStub.asInterface(data.readStrongBinder());
            this.addEventListener(handlerToRegister);
            reply.writeNoException();
            return true;
         case 4:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            IHceApduHandlerCallback handlerToUnregister = IHceApduHandlerCallback.IHceApduHandlerCallbackStub.asInterface(data.readStrongBinder());
            this.removeEventListener(handlerToUnregister);
            reply.writeNoException();
            return true;
         case 5:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            // Example: a proxy call transmitFrame(5L, (byte) 1, "a", new byte[] {9}) arrives here
            // as sessionId 5, mode 1, moduleId "a" and payload {9}, read in the order they were
            // written.
            long sessionId = data.readLong();
            byte mode = data.readByte();
            String moduleId = data.readString();
            // createByteArray returns null when the proxy wrote a null array, so payload can be
            // null; readString likewise returns null for a null moduleId.
            byte[] payload = data.createByteArray();
            boolean _result = this.transmitFrame(sessionId, mode, moduleId, payload);
            reply.writeNoException();
            // The boolean travels as an int. The proxy treats any nonzero value as true.
            reply.writeInt(_result?1:0);
            return true;
         case 6:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            // rapdu is null when the caller passed a null array.
            byte[] rapdu = data.createByteArray();
            this.processReply(rapdu);
            reply.writeNoException();
            return true;
         case 7:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            long sessionHandle = data.readLong();
            byte frameMode = data.readByte();
            // Unlike case 5, no string sits between the mode and the array, so these reads differ
            // from transmitFrame's even though both begin with a long and a byte.
            byte[] frame = data.createByteArray();
            this.deliverPacket(sessionHandle, frameMode, frame);
            reply.writeNoException();
            return true;
         case 8:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            int reason = data.readInt();
            this.reportDeactivation(reason);
            reply.writeNoException();
            return true;
         // IBinder.INTERFACE_TRANSACTION is answered without enforceInterface, since the caller is
         // asking which descriptor this is.
         case IBinder.INTERFACE_TRANSACTION:
            // Returning true tells Binder that the code was handled.
            reply.writeString("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
            return true;
         default:
            // Any other code goes to Binder.onTransact, which answers the system transactions it
            // knows and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Client side for a binder in another process. Each method fills a request parcel, sends it
       * with its own transaction code and waits for the reply.
       */
      private static class HceExchangeServiceProxy implements HceExchangeService {
         /**
          * Set only in the constructor; every call goes through this binder.
          */
         private IBinder remote;

         HceExchangeServiceProxy(IBinder remote) {
            this.remote = remote;
         }

         /**
          * Returns the remote binder, not the proxy, so passing this proxy on to another process
          * forwards the service itself.
          */
         public IBinder asBinder() {
            return this.remote;
         }

         public void addStateListener(IHceLibCallback callback) throws RemoteException {
            // _data carries the request, and _reply receives what onTransact writes, starting with
            // the status.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               // The token is written first because each case calls enforceInterface before
               // reading any argument.
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               // A null callback is sent as a null binder, and the service receives null.
               _data.writeStrongBinder(callback != null?callback.asBinder():null);
               // Flag 0 makes this a blocking call. readException rethrows an exception reported
               // by the service, and finally still recycles both parcels.
               this.remote.transact(1, _data, _reply, 0);
               _reply.readException();
            } finally {
               // Both parcels come from the pool and are recycled exactly once here. They must not
               // be used afterwards.
               _reply.recycle();
               _data.recycle();
            }

         }

         public void removeStateListener(IHceLibCallback callback) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               _data.writeStrongBinder(callback != null?callback.asBinder():null);
               // A dead service process makes transact throw DeadObjectException, which is a
               // RemoteException; the boolean that transact returns is not checked.
               this.remote.transact(2, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void addEventListener(IHceApduHandlerCallback handler) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               _data.writeStrongBinder(handler != null?handler.asBinder():null);
               // Codes 1 to 4 map, in declaration order, to adding and removing the state and
               // event listeners; renumbering one side alone breaks the match.
               this.remote.transact(3, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void removeEventListener(IHceApduHandlerCallback handler) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               _data.writeStrongBinder(handler != null?handler.asBinder():null);
               this.remote.transact(4, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         /**
          * The write order long, byte, string, byte array must match the reads in case 5.
          */
         public boolean transmitFrame(long sessionId, byte mode, String moduleId, byte[] data) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               _data.writeLong(sessionId);
               _data.writeByte(mode);
               _data.writeString(moduleId);
               _data.writeByteArray(data);
               this.remote.transact(5, _data, _reply, 0);
               _reply.readException();
               // The result is read only after readException returns, so a remote exception
               // propagates and no value is read.
               _result = 0 != _reply.readInt();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }

         public void processReply(byte[] rapdu) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               // A null rapdu is written as a null array and reaches processReply as null.
               _data.writeByteArray(rapdu);
               this.remote.transact(6, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         /**
          * The write order long, byte, byte array must match the reads in case 7.
          */
         public void deliverPacket(long sessionHandle, byte mode, byte[] data) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               _data.writeLong(sessionHandle);
               _data.writeByte(mode);
               _data.writeByteArray(data);
               this.remote.transact(7, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void reportDeactivation(int reason) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface");
               // The int is sent as given, and case 8 reads it back with readInt.
               _data.writeInt(reason);
               this.remote.transact(8, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }
}
