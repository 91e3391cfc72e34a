/*
 * Carries two argument-less sync notifications, started and complete, across processes through
 * Binder. A holder of the callback's IBinder wraps it with Stub.asInterface and gets either the
 * real object in the same process or a Proxy. Each Proxy call writes the descriptor token and
 * sends a one-way transaction, and the receiving Stub checks the token in onTransact before
 * calling the matching abstract method.
 */
package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncServiceCallback extends IInterface {

	public void syncStarted() throws RemoteException;
	public void syncComplete() throws RemoteException;

	public static abstract class Stub extends Binder implements ISyncServiceCallback {
		/**
		 * Both ends must use this exact descriptor, because enforceInterface rejects a parcel
		 * whose token differs.
		 */
		private static final String DESCRIPTOR = "com.mitemex.android." +
				"in.bibleis.ISyncServiceCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an ISyncServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static ISyncServiceCallback asInterface(IBinder obj) {
			if ((obj==null)) {
				return null;
			}
			// queryLocalInterface returns the object attached in the constructor only when the
			// binder lives in this process, so local callers skip parcelling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof ISyncServiceCallback))) {
				return ((ISyncServiceCallback)iin);
			}
			return new Proxy(obj);
		}
		public IBinder asBinder() { return this; }
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
				throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_syncStarted: {
					data.enforceInterface(DESCRIPTOR);
					this.syncStarted();
					return true;
				}
				case TRANSACTION_syncComplete: {
					data.enforceInterface(DESCRIPTOR);
					this.syncComplete();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements ISyncServiceCallback {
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
			public void syncStarted() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY with a null reply parcel returns without waiting for the
					// receiver, and exceptions thrown by its syncStarted do not come back to this
					// caller.
					mRemote.transact(TRANSACTION_syncStarted, _data, null,
							Binder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			public void syncComplete() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_syncComplete, _data, null,
							Binder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
		/**
		 * Proxy and onTransact share these offsets from FIRST_CALL_TRANSACTION, so reordering them
		 * changes the codes on both sides.
		 */
		static final int TRANSACTION_syncStarted = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_syncComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
