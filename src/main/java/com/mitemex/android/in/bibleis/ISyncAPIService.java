/*
 * Defines a Binder service interface for starting a sync, asking whether a sync is running, and
 * registering or unregistering one callback. Unlike the callback interfaces, every Proxy call here
 * is synchronous (flags 0) with a reply parcel. Stub.onTransact answers each call with
 * writeNoException, followed by any result. The Proxy calls readException before reading the
 * result, so an exception reported by the service is thrown in the caller.
 */
package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncAPIService extends IInterface {
	
	public abstract void sync() throws RemoteException;

	public abstract boolean isSyncRunning() throws RemoteException;

	public abstract void unregisterCallback() throws RemoteException;

	public abstract void registerCallback(ISyncServiceCallback cb)
			throws RemoteException;

	public static abstract class Stub extends Binder implements ISyncAPIService {
		
		private static final String DESCRIPTOR = "com.mitemex.android.in.bibleis.ISyncAPIService";
		
		/**
		 * The numbering does not follow declaration order: registerCallback is 3 and
		 * unregisterCallback is 4. Proxy and Stub must use these same values.
		 */
		static final int TRANSACTION_sync = 1;
		static final int TRANSACTION_isSyncRunning = 2;
		static final int TRANSACTION_registerCallback = 3;
		static final int TRANSACTION_unregisterCallback = 4;
		public static ISyncAPIService asInterface(IBinder obj) {
			ISyncAPIService service;
			if (obj == null) {
				service = null;
			}
			else
			{
			IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);

			if (!(iin instanceof ISyncAPIService))
				service = new Proxy(obj);
			else
				service = (ISyncAPIService) iin;
			}
			return service;
		}






		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each call case writes writeNoException before any payload, because the Proxy reads that
		 * header first.
		 */
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {

			default:
				return super.onTransact(code, data, reply, flags);
			case Stub.TRANSACTION_sync:
				data.enforceInterface(Stub.DESCRIPTOR);
				sync();
				reply.writeNoException();
				break;

			case Stub.TRANSACTION_isSyncRunning:
				data.enforceInterface(Stub.DESCRIPTOR);
				boolean running = isSyncRunning();
				reply.writeNoException();
				// The boolean travels as 1 or 0 after the no-exception header.
				reply.writeInt(running ? 1 : 0);
				break;

			case Stub.TRANSACTION_registerCallback:
				data.enforceInterface(Stub.DESCRIPTOR);
				// The callback travels as a binder and is turned back into an interface by
				// ISyncServiceCallback.Stub.asInterface. A null binder sent by the Proxy arrives
				// here through that same call.
				registerCallback(ISyncServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;

			case Stub.TRANSACTION_unregisterCallback:
				data.enforceInterface(Stub.DESCRIPTOR);
				unregisterCallback();
				reply.writeNoException();
				break;

			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
			}
			return true;
			}

		public Stub() {
			attachInterface(this, DESCRIPTOR);

		}

		private static class Proxy implements ISyncAPIService {
			private IBinder mRemote;

			Proxy(IBinder remote) {

				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void sync() throws RemoteException {
				Parcel data = Parcel.obtain();
				// A reply parcel is needed because these calls wait for the service to answer.
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_sync, data,
							reply, 0);
					// Throws here if the service reported an exception in the reply.
					reply.readException();
				}

				finally {
					reply.recycle();
					data.recycle();

				}
			}

			public boolean isSyncRunning() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isSyncRunning, data,
							reply, 0);
					reply.readException();
					int i = reply.readInt();
					// Any nonzero value means running. The finally block still recycles both
					// parcels when returning true from inside try.
					if (i != 0)
						return true;

				}

				finally {
					reply.recycle();
					data.recycle();
				}
					return false;
				
			}

			public void registerCallback(ISyncServiceCallback cb)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null cb is written as a null binder instead of calling asBinder on null.
					IBinder callbackBinder = null;
					if (cb != null) {
						callbackBinder = cb.asBinder();
					}
					data.writeStrongBinder(callbackBinder);
					mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unregisterCallback() throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
					reply.readException();

				}

				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

}
