/*
 * Defines a Binder interface through which another component pushes UI requests to whatever object
 * implements it: verse loading, dialogs, toasts, buffering and progress updates, and opening a
 * book and chapter. A caller turns an IBinder into this interface with Stub.asInterface. It gets
 * back either the local object itself or a Proxy. Each Proxy method packs its arguments into a
 * Parcel and sends it one-way. On the receiving side, Stub.onTransact unpacks the arguments in the
 * same order and calls the matching abstract method.
 */
package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBibleActivityCallback extends IInterface {

	public abstract void loadVerses() throws RemoteException;

	public abstract void alertDialog(String title, String alert)
			throws RemoteException;

	public abstract void updateBuffering(int percent) throws RemoteException;

	public abstract void toastNotification(String message, int length)
			throws RemoteException;

	public abstract void progressDialog(String title, String alert)
			throws RemoteException;

	public abstract void hideProgressDialog() throws RemoteException;

	public abstract void updateProgressBar() throws RemoteException;

	public abstract void updateUI() throws RemoteException;

	public abstract void startBookChapterActivity(boolean fromProgram,
			final int bookNumber, int chapterNumber) throws RemoteException;

	/**
	 * Receiving side of the interface: a concrete subclass supplies the nine callback methods, and
	 * onTransact dispatches incoming transactions to them. Calls from another process run on a
	 * Binder thread, so work that touches views has to be moved to the main thread.
	 */
	public static abstract class Stub extends Binder implements
			IBibleActivityCallback {
		/**
		 * Every Proxy call writes this as the interface token, and enforceInterface checks it on
		 * arrival. It is also the key attachInterface registers under, which is how asInterface
		 * finds a local object.
		 */
		private static final String DESCRIPTOR = "com.mitemex.android.in.bibleis.IBibleActivityCallback";
		/**
		 * Codes start at 1, the value of FIRST_CALL_TRANSACTION. Proxy and onTransact must map
		 * each method to the same number, or a call lands on the wrong method.
		 */
		static final int TRANSACTION_loadVerses = 1;
		static final int TRANSACTION_alertDialog = 2;
		static final int TRANSACTION_updateBuffering = 3;
		static final int TRANSACTION_toastNotification = 4;
		static final int TRANSACTION_progressDialog = 5;
		static final int TRANSACTION_hideProgressDialog = 6;
		static final int TRANSACTION_updateProgressBar = 7;
		static final int TRANSACTION_updateUI = 8;
		static final int TRANSACTION_startBookChapterActivity = 9;

		/**
		 * A null binder yields null. For a binder in this process, queryLocalInterface returns the
		 * Stub registered in its constructor, so calls on it run directly on the caller's thread.
		 * For any other binder, a Proxy wraps it.
		 */
		public static IBibleActivityCallback asInterface(IBinder obj) {
			IBibleActivityCallback callback;
			if (obj == null) {
				callback = null;
			} else {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (!(iin instanceof IBibleActivityCallback))
					callback = new Proxy(obj);
				else
					callback = (IBibleActivityCallback) iin;
			}
			return callback;
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every known code, so Binder treats the transaction as handled. No call
		 * case writes a reply, because the Proxy sends all nine calls one-way with a null reply
		 * parcel.
		 */
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Unknown codes fall through to Binder's own handling. Placing default first in the
			// switch does not change which case matches.
			default:
				return super.onTransact(code, data, reply, flags);
			case TRANSACTION_loadVerses:
				// Rejects a parcel whose leading token is not DESCRIPTOR. The token has to be
				// consumed before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				loadVerses();
				break;
			case TRANSACTION_alertDialog:

				data.enforceInterface(DESCRIPTOR);
				String alertTitle = data.readString();
				String alertMessage = data.readString();
				alertDialog(alertTitle, alertMessage);

				break;
			case TRANSACTION_updateBuffering:

				data.enforceInterface(DESCRIPTOR);
				updateBuffering(data.readInt());

				break;
			case TRANSACTION_toastNotification:

				data.enforceInterface(DESCRIPTOR);

				String message = data.readString();
				// The string is read before the int because Proxy.toastNotification writes them in
				// that order.
				toastNotification(message, data.readInt());

				break;
			case TRANSACTION_progressDialog:
				data.enforceInterface(DESCRIPTOR);
				String progressTitle = data.readString();
				String progressMessage = data.readString();
				progressDialog(progressTitle, progressMessage);

				break;
			case TRANSACTION_hideProgressDialog:
				data.enforceInterface(DESCRIPTOR);
				hideProgressDialog();

				break;
			case TRANSACTION_updateProgressBar:
				data.enforceInterface(DESCRIPTOR);
				updateProgressBar();

				break;
			case TRANSACTION_updateUI:
				data.enforceInterface(DESCRIPTOR);
				updateUI();
				break;
			case TRANSACTION_startBookChapterActivity:

				data.enforceInterface(DESCRIPTOR);
				// Any nonzero int counts as true, matching the 1 or 0 that the Proxy writes.
				boolean fromProgram = (data.readInt() != 0);

				// Java evaluates arguments left to right, so the first readInt is the book and the
				// second is the chapter. For example, a parcel holding 1, 40, 5 calls
				// startBookChapterActivity(true, 40, 5).
				startBookChapterActivity(fromProgram, data.readInt(),
						data.readInt());

				break;
			// Answers a remote descriptor query by writing the interface name into the reply.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
			}
			return true;
		}

		/**
		 * Registering under DESCRIPTOR lets asInterface return this object to callers in the same
		 * process.
		 */
		public Stub() {
			super();
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Client side for a binder in another process. It holds only the remote IBinder between
		 * calls.
		 */
		private static class Proxy implements IBibleActivityCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				super();
				this.mRemote = remote;
				
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return Stub.DESCRIPTOR;
			}

			public void loadVerses() throws RemoteException {
				// The Parcel comes from a pool and is handed back by recycle in finally, even when
				// transact throws RemoteException.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(IBibleActivityCallback.Stub.DESCRIPTOR);
					// FLAG_ONEWAY makes the call return without waiting, and the reply parcel is
					// null.
					mRemote.transact(
									IBibleActivityCallback.Stub.TRANSACTION_loadVerses,
									data, null, Binder.FLAG_ONEWAY);
					return;
				} finally { 	data.recycle();
				}
			}

			public void alertDialog(String title, String alert)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeString(title);
					data.writeString(alert);
					mRemote.transact(Stub.TRANSACTION_alertDialog,
							data, null, Binder.FLAG_ONEWAY);
					return;
				} finally {
					data.recycle();
				}
			}

			public void updateBuffering(int percent)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeInt(percent);
					mRemote.transact(Stub.TRANSACTION_updateBuffering,
							data, null, Binder.FLAG_ONEWAY);
					return;
				}
				finally {
					data.recycle();
				}
			}


			public void toastNotification(String message, int length)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeString(message);
					data.writeInt(length);
					mRemote.transact(Stub.TRANSACTION_toastNotification,
							data, null, Binder.FLAG_ONEWAY);
					return;
				}
				finally {
					data.recycle();
				}
			}


			public void progressDialog(String title, String alert)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeString(title);
					data.writeString(alert);
					mRemote.transact(Stub.TRANSACTION_progressDialog,
							data, null, Binder.FLAG_ONEWAY);
					return;

				}
				finally {
					data.recycle();
				}
			}


			public void hideProgressDialog() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_hideProgressDialog,
									data, null, Binder.FLAG_ONEWAY);

				} finally {
					data.recycle();
				}
			}


			public void updateProgressBar() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_updateProgressBar,
									data, null, Binder.FLAG_ONEWAY);
					return;

				}
				finally {
					data.recycle();
				}
			}

			public void updateUI() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_updateUI,
							data, null, Binder.FLAG_ONEWAY);
					return;

				}
				finally {
					data.recycle();
				}
			}

			public void startBookChapterActivity(boolean fromProgram, int bookNumber,
					int chapterNumber) throws RemoteException {

				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// The boolean travels as 1 or 0, and onTransact converts it back with != 0.
					data.writeInt(fromProgram ? 1 : 0);
					data.writeInt(bookNumber);
					data.writeInt(chapterNumber);
					// Because the call is one-way, an exception thrown by the receiver's
					// startBookChapterActivity never reaches this caller.
					mRemote.transact(
							Stub.TRANSACTION_startBookChapterActivity,
							data, null, Binder.FLAG_ONEWAY);

				} finally {
					data.recycle();
				}
			}
		}

	}

}
