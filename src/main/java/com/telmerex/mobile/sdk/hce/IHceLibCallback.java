/*
 * Defines a Binder callback interface for transaction events, APDU data, deactivation and
 * service-stopping notices. asInterface picks the local object or wraps a remote binder in a
 * proxy. The proxy sends each call as a one-way transaction, writing the descriptor token and then
 * the arguments in declaration order, so the receiving side must read them back in that same order
 * and with the same transaction codes.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHceLibCallback extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class IHceLibCallbackStub extends Binder implements IHceLibCallback
	{
		/**
		 * Written first into every outgoing parcel, so the receiver can check which interface a
		 * call belongs to before reading arguments.
		 */
		private static final String DESCRIPTOR = "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback";
		/**
		 * These codes are part of the wire contract. Counted from FIRST_CALL_TRANSACTION they are:
		 * transaction event 0, APDU data 1, deactivation 2, service stopping 3.
		 */
		static final int TRANSACTION_onApduData = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onTransactionEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onServiceStopping = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onDeactivated = (IBinder.FIRST_CALL_TRANSACTION + 2);
		
		/**
		 * Cast an IBinder object into an IHceLibCallback interface, generating
		 * a proxy if needed.
		 */
		public static IHceLibCallback asInterface(IBinder obj)
		{
			// A null binder yields null rather than a proxy.
			if ((obj == null))
			{
				return null;
			}
			// When the callback object lives in this process, it is returned directly and calls
			// skip parceling.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHceLibCallback)))
			{
				return ((IHceLibCallback) iin);
			}
			return new IHceLibCallbackProxy(obj);
		}
		
		/**
		 * Proxy that forwards calls to a remote binder.
		 */
		private static class IHceLibCallbackProxy implements IHceLibCallback
		{
			private IBinder remote;
			
			IHceLibCallbackProxy(IBinder remote)
			{
				this.remote = remote;
			}
			
			public IBinder asBinder()
			{
				return this.remote;
			}
			
			/**
			 * Parcel layout: long deviceId, byte eventId, String transactionId, then the byte
			 * array with its length prefix (a null array is written as length -1).
			 */
			@Override
			public void onTransactionEvent(long deviceId, byte eventId,String transactionId, byte[] data) throws RemoteException
			{
				// recycle in the finally block returns the parcel to the pool even when transact
				// throws RemoteException.
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(deviceId);
					_data.writeByte(eventId);
					_data.writeString(transactionId);
					_data.writeByteArray(data);
					remote.transact(IHceLibCallbackStub.TRANSACTION_onTransactionEvent, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			/**
			 * Parcel layout: long deviceId, byte dataType, then the APDU bytes with their length
			 * prefix.
			 */
			@Override
			public void onApduData(long deviceId, byte dataType, byte[] data) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(deviceId);
					_data.writeByte(dataType);
					_data.writeByteArray(data);
					remote.transact(IHceLibCallbackStub.TRANSACTION_onApduData, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			/**
			 * Carries the deactivation reason as a single int after the token.
			 */
			@Override
			public void onDeactivated(int reason) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(reason);
					remote.transact(IHceLibCallbackStub.TRANSACTION_onDeactivated, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onServiceStopping() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the token is sent, because onServiceStopping carries no arguments.
					remote.transact(IHceLibCallbackStub.TRANSACTION_onServiceStopping, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
		}
		
	}
	
	void onTransactionEvent(long deviceId, byte eventId, String transactionId, byte[] data) throws RemoteException;
	
	void onApduData(long deviceId, byte dataType, byte[] apdu) throws RemoteException;
	
	void onDeactivated(int reason) throws RemoteException;
	
	void onServiceStopping() throws RemoteException;
}
