/*
 * Defines a Binder interface that carries APDU commands across processes, either as a string or as
 * a raw byte frame. A local implementation extends HceApduHandlerStub, which registers itself
 * under a descriptor string and unpacks each incoming transaction into onApduString or
 * onApduBytes. A caller holding a remote IBinder goes through asInterface, which wraps it in a
 * proxy. The proxy packs the same arguments into a Parcel and sends it one-way. Both sides must
 * use the same descriptor string and transaction codes 1 and 2.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HceApduHandlerCallback extends IInterface {
   void onApduString(String cmd) throws RemoteException;

   void onApduBytes(byte[] frame) throws RemoteException;

   public abstract static class HceApduHandlerStub extends Binder implements HceApduHandlerCallback {

      public HceApduHandlerStub() {
         // Registering the descriptor lets asInterface, when called in the same process, return
         // this object directly instead of a proxy.
         this.attachInterface(this, "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
      }

      public static HceApduHandlerCallback asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            // A local object of the right type is returned as it is; any other binder, such as one
            // from another process, is wrapped in a new proxy.
            return (HceApduHandlerCallback)(iin != null && iin instanceof HceApduHandlerCallback ? (HceApduHandlerCallback)iin : new HceApduHandlerStub.HceApduHandlerProxy(obj));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            // enforceInterface checks the token written by the proxy and throws a
            // SecurityException on a mismatch, so a wrong descriptor fails before any argument is
            // read.
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            String cmd = data.readString();
            this.onApduString(cmd);
            return true;
         case 2:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            byte[] frame = data.createByteArray();
            this.onApduBytes(frame);
            return true;
         // This code is IBinder.INTERFACE_TRANSACTION; answering it with the descriptor lets a
         // caller ask which interface this binder implements.
         case 1598968902:
            reply.writeString("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class HceApduHandlerProxy implements HceApduHandlerCallback {
         private IBinder remote;

         HceApduHandlerProxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            return this.remote;
         }

         public void onApduString(String cmd) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
               _data.writeString(cmd);
               // Flag 1 is IBinder.FLAG_ONEWAY and the reply parcel is null, so the call returns
               // without waiting and exceptions thrown by the callee never reach the caller.
               this.remote.transact(1, _data, (Parcel)null, 1);
            } finally {
               // Recycling in finally returns the Parcel to its pool even when transact throws.
               _data.recycle();
            }

         }

         public void onApduBytes(byte[] frame) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
               _data.writeByteArray(frame);
               this.remote.transact(2, _data, (Parcel)null, 1);
            } finally {
               _data.recycle();
            }

         }
      }
   }
}
