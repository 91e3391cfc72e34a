package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service interface for text and audio downloads, bound by the download screen. The calls are
 * synchronous and carry a reply; progress comes back through the two download callbacks.
 */
public interface IBibleDownloadService extends IInterface {

	public abstract void queueDownload(String damId) throws RemoteException;

	public abstract void queueAudioDownload(String damId, String bookId, int chapter) throws RemoteException;

	public abstract void startTextDownloads() throws RemoteException;

	public abstract void cancelAllTextDownloads() throws RemoteException;

	public abstract void pauseDownload(String damId) throws RemoteException;

	public abstract void resumeDownload(String damId) throws RemoteException;

	public abstract void cancelDownload(String damId) throws RemoteException;

	public abstract void cancelAudioDownload(String damId, String bookId, int chapter) throws RemoteException;

	public abstract boolean isCurrentlyDownloading() throws RemoteException;

	public abstract boolean isCurrentlyDownloadingText(String damId) throws RemoteException;

	public abstract boolean isCurrentlyDownloadingAudio(String damId, String bookId, int chapter) throws RemoteException;

	public abstract void registerTextDownloadCallback(IDownloadTextActivityCallback cb) throws RemoteException;

	public abstract void unregisterTextDownloadCallback() throws RemoteException;

	public abstract void registerAudioDownloadCallback(IDownloadAudioActivityCallback cb) throws RemoteException;

	public abstract void unregisterAudioDownloadCallback() throws RemoteException;

	public static abstract class Stub extends Binder implements IBibleDownloadService {

		private static final String DESCRIPTOR = "com.mitemex.android.in.bibleis.IBibleDownloadService";

		static final int TRANSACTION_queueDownload = 1;
		static final int TRANSACTION_queueAudioDownload = 2;
		static final int TRANSACTION_startTextDownloads = 3;
		static final int TRANSACTION_cancelAllTextDownloads = 4;
		static final int TRANSACTION_pauseDownload = 5;
		static final int TRANSACTION_resumeDownload = 6;
		static final int TRANSACTION_cancelDownload = 7;
		static final int TRANSACTION_cancelAudioDownload = 8;
		static final int TRANSACTION_isCurrentlyDownloading = 9;
		static final int TRANSACTION_isCurrentlyDownloadingText = 10;
		static final int TRANSACTION_isCurrentlyDownloadingAudio = 11;
		static final int TRANSACTION_registerTextDownloadCallback = 12;
		static final int TRANSACTION_unregisterTextDownloadCallback = 13;
		static final int TRANSACTION_registerAudioDownloadCallback = 14;
		static final int TRANSACTION_unregisterAudioDownloadCallback = 15;

		/**
		 * Returns the local service when in-process, a Proxy otherwise, and null for a null
		 * binder.
		 */
		public static IBibleDownloadService asInterface(IBinder obj) {
			IBibleDownloadService service;
			if (obj == null) {
				service = null;
			} else {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (!(iin instanceof IBibleDownloadService))
					service = new Proxy(obj);
				else
					service = (IBibleDownloadService) iin;
			}
			return service;
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Arguments are read in the order Proxy wrote them. Each handled call writes
		 * writeNoException before any result, because the Proxy calls readException first.
		 */
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {

			default:
				return super.onTransact(code, data, reply, flags);

			case TRANSACTION_queueDownload:
				data.enforceInterface(DESCRIPTOR);
				queueDownload(data.readString());
				reply.writeNoException();
				break;

			case TRANSACTION_queueAudioDownload:
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates the arguments left to right, the order Proxy wrote them.
				queueAudioDownload(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				break;

			case TRANSACTION_startTextDownloads:
				data.enforceInterface(DESCRIPTOR);
				startTextDownloads();
				reply.writeNoException();
				break;

			case TRANSACTION_cancelAllTextDownloads:
				data.enforceInterface(DESCRIPTOR);
				cancelAllTextDownloads();
				reply.writeNoException();
				break;

			case TRANSACTION_pauseDownload:
				data.enforceInterface(DESCRIPTOR);
				pauseDownload(data.readString());
				reply.writeNoException();
				break;

			case TRANSACTION_resumeDownload:
				data.enforceInterface(DESCRIPTOR);
				resumeDownload(data.readString());
				reply.writeNoException();
				break;

			case TRANSACTION_cancelDownload:
				data.enforceInterface(DESCRIPTOR);
				cancelDownload(data.readString());
				reply.writeNoException();
				break;

			case TRANSACTION_cancelAudioDownload:
				data.enforceInterface(DESCRIPTOR);
				cancelAudioDownload(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				break;

			case TRANSACTION_isCurrentlyDownloading:
				data.enforceInterface(DESCRIPTOR);
				boolean currentlyDownloading = isCurrentlyDownloading();
				reply.writeNoException();
				reply.writeInt(currentlyDownloading ? 1 : 0);
				break;

			case TRANSACTION_isCurrentlyDownloadingText:
				data.enforceInterface(DESCRIPTOR);
				boolean currentlyDownloadingText = isCurrentlyDownloadingText(data.readString());
				reply.writeNoException();
				reply.writeInt(currentlyDownloadingText ? 1 : 0);
				break;

			case TRANSACTION_isCurrentlyDownloadingAudio:
				data.enforceInterface(DESCRIPTOR);
				boolean currentlyDownloadingAudio = isCurrentlyDownloadingAudio(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeInt(currentlyDownloadingAudio ? 1 : 0);
				break;

			case TRANSACTION_registerTextDownloadCallback:
				data.enforceInterface(DESCRIPTOR);
				// A null binder gives a null callback, because asInterface returns null for it.
				registerTextDownloadCallback(IDownloadTextActivityCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;

			case TRANSACTION_unregisterTextDownloadCallback:
				data.enforceInterface(DESCRIPTOR);
				unregisterTextDownloadCallback();
				reply.writeNoException();
				break;

			case TRANSACTION_registerAudioDownloadCallback:
				data.enforceInterface(DESCRIPTOR);
				// A null binder gives a null callback, because asInterface returns null for it.
				registerAudioDownloadCallback(IDownloadAudioActivityCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;

			case TRANSACTION_unregisterAudioDownloadCallback:
				data.enforceInterface(DESCRIPTOR);
				unregisterAudioDownloadCallback();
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

		/**
		 * Uses flag 0, so callers block until the service replies. Remote exceptions are rethrown
		 * by readException.
		 */
		private static class Proxy implements IBibleDownloadService {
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

			public void queueDownload(String damId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					mRemote.transact(TRANSACTION_queueDownload, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void queueAudioDownload(String damId, String bookId, int chapter) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					data.writeString(bookId);
					data.writeInt(chapter);
					mRemote.transact(TRANSACTION_queueAudioDownload, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void startTextDownloads() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_startTextDownloads, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void cancelAllTextDownloads() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_cancelAllTextDownloads, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void pauseDownload(String damId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					mRemote.transact(TRANSACTION_pauseDownload, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void resumeDownload(String damId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					mRemote.transact(TRANSACTION_resumeDownload, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void cancelDownload(String damId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					mRemote.transact(TRANSACTION_cancelDownload, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void cancelAudioDownload(String damId, String bookId, int chapter) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					data.writeString(bookId);
					data.writeInt(chapter);
					mRemote.transact(TRANSACTION_cancelAudioDownload, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public boolean isCurrentlyDownloading() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isCurrentlyDownloading, data, reply, 0);
					reply.readException();
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean isCurrentlyDownloadingText(String damId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					mRemote.transact(TRANSACTION_isCurrentlyDownloadingText, data, reply, 0);
					reply.readException();
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean isCurrentlyDownloadingAudio(String damId, String bookId, int chapter) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(damId);
					data.writeString(bookId);
					data.writeInt(chapter);
					mRemote.transact(TRANSACTION_isCurrentlyDownloadingAudio, data, reply, 0);
					reply.readException();
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void registerTextDownloadCallback(IDownloadTextActivityCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing.
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(TRANSACTION_registerTextDownloadCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unregisterTextDownloadCallback() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_unregisterTextDownloadCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void registerAudioDownloadCallback(IDownloadAudioActivityCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing.
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(TRANSACTION_registerAudioDownloadCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unregisterAudioDownloadCallback() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_unregisterAudioDownloadCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

}
