/*
 * Defines a Binder callback interface that reports session results back to a client. There are
 * four callbacks: a response with an AID string and payload, a response with payload only, an
 * integer error, and a finished signal. The abstract stub decodes each incoming transaction code
 * into the matching method. The private proxy encodes each call into a Parcel and sends it one-way
 * to a remote binder. Each Parcel must be read in exactly the order it was written, because Parcel
 * reads are positional. Concrete subclasses of the stub supply asBinder and the four callback
 * methods.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HceLibCallback extends IInterface {
   void onResponseWithText(long sessionId, byte mode, String aid, byte[] payload) throws RemoteException;

   void onResponse(long sessionId, byte mode, byte[] payload) throws RemoteException;

   void onError(int error) throws RemoteException;

   void onFinished() throws RemoteException;

   public abstract static class HceLibCallbackStub extends Binder implements HceLibCallback {

      /**
       * Returns null for a null binder. Otherwise it returns the local object that
       * queryLocalInterface finds under this descriptor if that object implements the interface,
       * or else a new proxy around the binder.
       */
      public static HceLibCallback asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            return (HceLibCallback)(iin != null && iin instanceof HceLibCallback ? (HceLibCallback)iin : new HceLibCallbackStub.HceLibCallbackProxy(obj));
         }
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            // Reads follow the proxy's write order: long session id, byte mode, string AID, then
            // byte array. If a null array was written, createByteArray returns null.
            long textSessionId = data.readLong();
            byte textMode = data.readByte();
            String aid = data.readString();
            byte[] textPayload = data.createByteArray();
            this.onResponseWithText(textSessionId, textMode, aid, textPayload);
            return true;
         case 2:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            // Same layout as code 1 without the AID string.
            long sessionId = data.readLong();
            byte mode = data.readByte();
            byte[] payload = data.createByteArray();
            this.onResponse(sessionId, mode, payload);
            return true;
         case 3:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            int error = data.readInt();
            this.onError(error);
            return true;
         case 4:
            data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            // Carries nothing beyond the interface token.
            this.onFinished();
            return true;
         case 1598968902:
            // Answers the descriptor query, the same way the APDU handler stub does.
            reply.writeString("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            return true;
         default:
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class HceLibCallbackProxy implements HceLibCallback {
         private IBinder remote;

         HceLibCallbackProxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            return this.remote;
         }

         public void onResponseWithText(long sessionId, byte mode, String aid, byte[] payload) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
               _data.writeLong(sessionId);
               _data.writeByte(mode);
               _data.writeString(aid);
               _data.writeByteArray(payload);
               // One-way call with no reply parcel, so delivery order is the only feedback the
               // sender gets.
               this.remote.transact(1, _data, (Parcel)null, 1);
            } finally {
               _data.recycle();
            }

         }

         public void onResponse(long sessionId, byte mode, byte[] payload) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
               _data.writeLong(sessionId);
               _data.writeByte(mode);
               // writeByteArray writes a length before the bytes, so a null payload arrives as
               // null rather than as an empty array.
               _data.writeByteArray(payload);
               this.remote.transact(2, _data, (Parcel)null, 1);
            } finally {
               _data.recycle();
            }

         }

         public void onError(int error) throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
               _data.writeInt(error);
               this.remote.transact(3, _data, (Parcel)null, 1);
            } finally {
               _data.recycle();
            }

         }

         public void onFinished() throws RemoteException {
            Parcel _data = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
               // Only the token is sent; the receiving side checks it before calling onFinished.
               this.remote.transact(4, _data, (Parcel)null, 1);
            } finally {
               _data.recycle();
            }

         }
      }
   }
}
