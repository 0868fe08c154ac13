/*
 * Defines a Binder interface that delivers APDU responses and error messages. It pairs a stub,
 * which unpacks incoming transactions and calls the abstract methods, with a proxy, which sends
 * responses one-way to a remote binder. asInterface returns the local object when the binder lives
 * in the same process and a proxy otherwise. The descriptor token and the fixed transaction codes
 * tie both ends together.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHceApduHandlerCallback extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class IHceApduHandlerCallbackStub extends Binder implements IHceApduHandlerCallback
	{
		/**
		 * Interface token written by the proxy and checked by the stub with enforceInterface, so a
		 * parcel carrying a different token is rejected before any argument is read.
		 */
		private static final String DESCRIPTOR = "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback";
		
		/** Construct the stub at attach it to the interface. */
		public IHceApduHandlerCallbackStub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an IHceApduHandlerCallback interface, generating
		 * a proxy if needed.
		 */
		public static IHceApduHandlerCallback asInterface(IBinder obj)
		{
			// A null binder yields null rather than a proxy.
			if ((obj == null))
			{
				return null;
			}
			// queryLocalInterface finds the stub registered by attachInterface when both ends
			// share a process, so calls go straight to the object without parceling.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHceApduHandlerCallback)))
			{
				return ((IHceApduHandlerCallback) iin);
			}
			return new IHceApduHandlerCallbackProxy(obj);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Unknown codes fall through to Binder's default handling; neither call writes a
			// reply, because both are sent one-way.
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onApduResponse:
				{
					data.enforceInterface(DESCRIPTOR);
					byte[] response = data.createByteArray();
					this.onApduResponse(response);
					return true;
				}
				case TRANSACTION_onApduError:
				{
					data.enforceInterface(DESCRIPTOR);
					String errMsg = data.readString();
					this.onApduError(errMsg);
					return true;
				}
				default:
				{
					return super.onTransact(code, data, reply, flags);
				}
			}
		}
		
		/**
		 * Proxy that forwards calls to a remote binder.
		 */
		private static class IHceApduHandlerCallbackProxy implements IHceApduHandlerCallback
		{
			private IBinder remote;
			
			IHceApduHandlerCallbackProxy(IBinder remote)
			{
				this.remote = remote;
			}
			
			public IBinder asBinder()
			{
				return this.remote;
			}
			
			@Override
			public void onApduResponse(byte[] apduResp) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(apduResp);
					// FLAG_ONEWAY makes transact return without waiting for the remote side, which
					// is why no reply parcel is passed.
					remote.transact(IHceApduHandlerCallbackStub.TRANSACTION_onApduResponse, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onApduError(String errMessage) throws RemoteException
			{
			}
			
		}
		
		/**
		 * The response uses FIRST_CALL_TRANSACTION + 1 and the error uses + 0; whoever sends to
		 * this binder must use the same values.
		 */
		static final int TRANSACTION_onApduResponse = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onApduError = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
	}
	
	void onApduResponse(byte[] apduResp) throws RemoteException;
	
	void onApduError(String errMessage) throws RemoteException;
}
