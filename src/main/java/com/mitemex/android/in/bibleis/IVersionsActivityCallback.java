/*
 * Sends one boolean, whether languages are loading, to a callback that may live in another
 * process. Stub.asInterface returns the local object or a Proxy. The Proxy packs the flag after
 * the descriptor token and sends a one-way transaction, and onTransact unpacks it in the same
 * order before calling isLoadingLanguages.
 */
package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVersionsActivityCallback extends IInterface {

	public void isLoadingLanguages(boolean is_loading) throws RemoteException;

	public static abstract class Stub extends Binder implements IVersionsActivityCallback {
		private static final String DESCRIPTOR = "com.mitemex.android." +
				"in.bibleis.IVersionsActivityCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an IVersionsActivityCallback interface,
		 * generating a proxy if needed.
		 */
		public static IVersionsActivityCallback asInterface(IBinder obj) {
			if ((obj==null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IVersionsActivityCallback))) {
				return ((IVersionsActivityCallback)iin);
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
				case TRANSACTION_isLoadingLanguages: {
					data.enforceInterface(DESCRIPTOR);
					// The flag travels as an int: the Proxy writes 1 or 0, and any non-zero value
					// reads back as true.
					boolean isLoading = (0!=data.readInt());
					this.isLoadingLanguages(isLoading);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements IVersionsActivityCallback {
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
			public void isLoadingLanguages(boolean is_loading) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt((is_loading?(1):(0)));
					// One-way, so the caller does not block on the receiver and gets no reply.
					mRemote.transact(TRANSACTION_isLoadingLanguages, _data, null,
							Binder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
		/**
		 * The only call code; Proxy and onTransact both read this constant, so they stay in step.
		 */
		static final int TRANSACTION_isLoadingLanguages = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
}
