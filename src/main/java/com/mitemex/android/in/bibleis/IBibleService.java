/*
 * Defines the Binder contract through which a client drives a service's audio playback and its
 * current book and chapter, along with the service-side Stub and the client-side Proxy. A client
 * passes the binder it receives to Stub.asInterface. In the same process it gets the service
 * object itself; otherwise it gets a Proxy that writes the interface token and the arguments into
 * a Parcel, sends them under a numeric transaction code, and reads back the exception status and
 * then any result. The service extends Stub, whose onTransact checks the token, reads the
 * arguments in the same order, calls the matching method and writes the reply. Both ends must
 * agree on the transaction codes and the argument order; booleans travel as 1 or 0, an Intent as a
 * presence flag followed by its contents, and the callback as a strong binder.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service interface for audio playback and the current book and chapter, bound by the Bible and
 * versions screens. Like ISyncAPIService, the calls are synchronous and carry a reply.
 */
public interface IBibleService extends IInterface {

	/**
	 * The result crosses the process boundary as an int, 1 for true and 0 for false, and the Proxy
	 * treats any nonzero value as true.
	 */
	public abstract boolean init() throws RemoteException;

	/**
	 * Arguments are marshalled in declaration order (int, int, String, boolean-as-int), so
	 * changing the signature means changing both the Proxy writer and the onTransact reader
	 * together. damId goes through writeString, which also carries null.
	 */
	public abstract void setBookChapter(int bookNumber, int chapterNumber, String damId, boolean shouldPlay) throws RemoteException;

	/**
	 * Both flags are sent as ints, forward first, then shouldPlay.
	 */
	public abstract void changeChapter(boolean forward, boolean shouldPlay) throws RemoteException;

	public abstract void pause() throws RemoteException;

	public abstract void stop() throws RemoteException;

	public abstract void seekTo(int position) throws RemoteException;

	public abstract void endProgram() throws RemoteException;

	public abstract int getBufferPercentage() throws RemoteException;

	public abstract int getCurrentPosition() throws RemoteException;

	public abstract int getDuration() throws RemoteException;

	public abstract boolean isPlaying() throws RemoteException;

	public abstract void start() throws RemoteException;

	public abstract int getBookNumber() throws RemoteException;

	public abstract int getChapterNumber() throws RemoteException;

	public abstract String getLanguageName() throws RemoteException;

	public abstract String getDamId() throws RemoteException;

	public abstract String getBookId() throws RemoteException;

	public abstract String getCurrentComposition() throws RemoteException;

	public abstract boolean isProgram() throws RemoteException;

	public abstract boolean hasAudio() throws RemoteException;

	public abstract boolean hasNetworkConnection() throws RemoteException;

	/**
	 * The callback is sent as its binder, so the service receives a Proxy for it when it runs in
	 * another process. A null callback arrives as null.
	 */
	public abstract void registerCallback(IBibleActivityCallback cb) throws RemoteException;

	/**
	 * This call takes no argument, so it cannot name which callback to drop.
	 */
	public abstract void unregisterCallback() throws RemoteException;

	public abstract boolean isUpdatingLanguages() throws RemoteException;

	/**
	 * The intent may be null; a leading flag in the parcel records whether one follows.
	 */
	public abstract void setIntent(Intent intent) throws RemoteException;

	/**
	 * The service implementation extends this class. Its constructor registers the descriptor, and
	 * onTransact turns incoming transactions back into calls on the abstract methods.
	 */
	public static abstract class Stub extends Binder implements IBibleService {

		/**
		 * Proxy writes this string as the interface token, enforceInterface checks it on every
		 * handled call, and it is returned for INTERFACE_TRANSACTION, so it must be identical on
		 * both ends.
		 */
		private static final String DESCRIPTOR = "com.mitemex.android.in.bibleis.IBibleService";

		/**
		 * The codes are numbered consecutively from 1 in declaration order; Proxy sends them and
		 * onTransact switches on them. Renumbering or inserting one changes which method a given
		 * code reaches unless both ends change together.
		 */
		static final int TRANSACTION_init = 1;
		static final int TRANSACTION_setBookChapter = 2;
		static final int TRANSACTION_changeChapter = 3;
		static final int TRANSACTION_pause = 4;
		static final int TRANSACTION_stop = 5;
		static final int TRANSACTION_seekTo = 6;
		static final int TRANSACTION_endProgram = 7;
		static final int TRANSACTION_getBufferPercentage = 8;
		static final int TRANSACTION_getCurrentPosition = 9;
		static final int TRANSACTION_getDuration = 10;
		static final int TRANSACTION_isPlaying = 11;
		static final int TRANSACTION_start = 12;
		static final int TRANSACTION_getBookNumber = 13;
		static final int TRANSACTION_getChapterNumber = 14;
		static final int TRANSACTION_getLanguageName = 15;
		static final int TRANSACTION_getDamId = 16;
		static final int TRANSACTION_getBookId = 17;
		static final int TRANSACTION_getCurrentComposition = 18;
		static final int TRANSACTION_isProgram = 19;
		static final int TRANSACTION_hasAudio = 20;
		static final int TRANSACTION_hasNetworkConnection = 21;
		static final int TRANSACTION_registerCallback = 22;
		static final int TRANSACTION_unregisterCallback = 23;
		static final int TRANSACTION_isUpdatingLanguages = 24;
		static final int TRANSACTION_setIntent = 25;

		/**
		 * Returns the local service when in-process, a Proxy otherwise, and null for a null
		 * binder.
		 */
		public static IBibleService asInterface(IBinder obj) {
			// For example, a binder from another process yields a new Proxy, while the service's
			// own Stub in the same process is returned as is, so calls become ordinary method
			// calls with no parceling.
			IBibleService service;
			if (obj == null) {
				service = null;
			} else {
				// queryLocalInterface finds the object that the Stub constructor attached with
				// this descriptor, and only when that binder lives in this process.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				// The instanceof test is also false when queryLocalInterface returns null, which
				// is the remote case.
				if (!(iin instanceof IBibleService))
					service = new Proxy(obj);
				else
					service = (IBibleService) iin;
			}
			return service;
		}

		/**
		 * A Stub is itself the Binder, so handing it out lets other processes reach onTransact.
		 */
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

			// Codes not listed here go to Binder's own handling, and its return value is passed
			// back directly instead of the true at the end of the method.
			default:
				return super.onTransact(code, data, reply, flags);

			case TRANSACTION_init:
				// enforceInterface throws a SecurityException when the caller's token differs from
				// DESCRIPTOR, so a mismatched client fails before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				boolean initialized = init();
				reply.writeNoException();
				// For example, init returning true writes 1, and the Proxy's readInt() != 0 turns
				// it back into true.
				reply.writeInt(initialized ? 1 : 0);
				break;

			case TRANSACTION_setBookChapter:
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates the arguments left to right, the order Proxy wrote them.
				setBookChapter(data.readInt(), data.readInt(), data.readString(), (data.readInt() != 0));
				reply.writeNoException();
				break;

			case TRANSACTION_changeChapter:
				data.enforceInterface(DESCRIPTOR);
				// The first readInt is forward and the second shouldPlay, matching the order in
				// Proxy.changeChapter; Java evaluates the arguments left to right.
				changeChapter((data.readInt() != 0), (data.readInt() != 0));
				reply.writeNoException();
				break;

			case TRANSACTION_pause:
				data.enforceInterface(DESCRIPTOR);
				pause();
				reply.writeNoException();
				break;

			case TRANSACTION_stop:
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				break;

			case TRANSACTION_seekTo:
				data.enforceInterface(DESCRIPTOR);
				// The position int is passed through unchanged, with no range check on this side.
				seekTo(data.readInt());
				reply.writeNoException();
				break;

			case TRANSACTION_endProgram:
				data.enforceInterface(DESCRIPTOR);
				endProgram();
				reply.writeNoException();
				break;

			case TRANSACTION_getBufferPercentage:
				data.enforceInterface(DESCRIPTOR);
				int bufferPercentage = getBufferPercentage();
				reply.writeNoException();
				// Int results are written raw after the no-exception marker, in the order the
				// Proxy reads them.
				reply.writeInt(bufferPercentage);
				break;

			case TRANSACTION_getCurrentPosition:
				data.enforceInterface(DESCRIPTOR);
				int currentPosition = getCurrentPosition();
				reply.writeNoException();
				reply.writeInt(currentPosition);
				break;

			case TRANSACTION_getDuration:
				data.enforceInterface(DESCRIPTOR);
				int duration = getDuration();
				reply.writeNoException();
				reply.writeInt(duration);
				break;

			case TRANSACTION_isPlaying:
				data.enforceInterface(DESCRIPTOR);
				boolean playing = isPlaying();
				reply.writeNoException();
				reply.writeInt(playing ? 1 : 0);
				break;

			case TRANSACTION_start:
				data.enforceInterface(DESCRIPTOR);
				start();
				reply.writeNoException();
				break;

			case TRANSACTION_getBookNumber:
				data.enforceInterface(DESCRIPTOR);
				int bookNumber = getBookNumber();
				reply.writeNoException();
				reply.writeInt(bookNumber);
				break;

			case TRANSACTION_getChapterNumber:
				data.enforceInterface(DESCRIPTOR);
				int chapterNumber = getChapterNumber();
				reply.writeNoException();
				reply.writeInt(chapterNumber);
				break;

			case TRANSACTION_getLanguageName:
				data.enforceInterface(DESCRIPTOR);
				String languageName = getLanguageName();
				reply.writeNoException();
				// writeString also carries a null result, which readString on the Proxy side
				// returns as null.
				reply.writeString(languageName);
				break;

			case TRANSACTION_getDamId:
				data.enforceInterface(DESCRIPTOR);
				String damId = getDamId();
				reply.writeNoException();
				reply.writeString(damId);
				break;

			case TRANSACTION_getBookId:
				data.enforceInterface(DESCRIPTOR);
				String bookId = getBookId();
				reply.writeNoException();
				reply.writeString(bookId);
				break;

			case TRANSACTION_getCurrentComposition:
				data.enforceInterface(DESCRIPTOR);
				String currentComposition = getCurrentComposition();
				reply.writeNoException();
				reply.writeString(currentComposition);
				break;

			case TRANSACTION_isProgram:
				data.enforceInterface(DESCRIPTOR);
				boolean program = isProgram();
				reply.writeNoException();
				reply.writeInt(program ? 1 : 0);
				break;

			case TRANSACTION_hasAudio:
				data.enforceInterface(DESCRIPTOR);
				boolean audio = hasAudio();
				reply.writeNoException();
				reply.writeInt(audio ? 1 : 0);
				break;

			case TRANSACTION_hasNetworkConnection:
				data.enforceInterface(DESCRIPTOR);
				boolean networkConnection = hasNetworkConnection();
				reply.writeNoException();
				reply.writeInt(networkConnection ? 1 : 0);
				break;

			case TRANSACTION_registerCallback:
				data.enforceInterface(DESCRIPTOR);
				// A null binder gives a null callback, because asInterface returns null for it.
				registerCallback(IBibleActivityCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;

			case TRANSACTION_unregisterCallback:
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback();
				reply.writeNoException();
				break;

			case TRANSACTION_isUpdatingLanguages:
				data.enforceInterface(DESCRIPTOR);
				boolean updatingLanguages = isUpdatingLanguages();
				reply.writeNoException();
				reply.writeInt(updatingLanguages ? 1 : 0);
				break;

			case TRANSACTION_setIntent:
				data.enforceInterface(DESCRIPTOR);
				// A leading 0 stands for a null intent.
				Intent intent = null;
				if (data.readInt() != 0) {
					// Intent.CREATOR reads exactly the fields that Intent.writeToParcel wrote in
					// Proxy.setIntent, leaving the parcel positioned after them.
					intent = Intent.CREATOR.createFromParcel(data);
				}
				setIntent(intent);
				reply.writeNoException();
				break;

			// This is Binder's descriptor query. It skips enforceInterface and writeNoException
			// and only writes DESCRIPTOR, and because this case matches first, the default branch
			// never sees it.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
			}
			// Each handled code returns true, including calls that write no result, to report that
			// the transaction was consumed.
			return true;
		}

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it for callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Uses flag 0, so callers block until the service replies. Remote exceptions are rethrown
		 * by readException.
		 */
		private static class Proxy implements IBibleService {
			/**
			 * Each Proxy method sends its transaction through this binder; it is set once in the
			 * constructor and never replaced.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the remote binder rather than the Proxy, so passing the result to
				// asInterface again produces a new Proxy for the same remote object.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				// This matches the token that every Proxy method writes first.
				return DESCRIPTOR;
			}

			public boolean init() throws RemoteException {
				// Each call obtains two pooled parcels, writes the token, transacts, calls
				// readException and then reads the result. The finally block recycles both parcels
				// even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_init, data, reply, 0);
					// readException consumes the marker that writeNoException wrote and rethrows
					// an exception the service reported, so the result is read only after a clean
					// reply.
					reply.readException();
					// The result is true for any nonzero int, although onTransact only ever writes
					// 1 or 0.
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void setBookChapter(int bookNumber, int chapterNumber, String damId, boolean shouldPlay) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// For example, book 1, chapter 3 with shouldPlay true writes 1, 3, the damId
					// string, then 1, and onTransact reads them back in that order.
					data.writeInt(bookNumber);
					data.writeInt(chapterNumber);
					data.writeString(damId);
					// The boolean is sent as 1 or 0, and onTransact's != 0 test restores it.
					data.writeInt(shouldPlay ? 1 : 0);
					mRemote.transact(TRANSACTION_setBookChapter, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void changeChapter(boolean forward, boolean shouldPlay) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// For example, changeChapter(false, true) writes 0 then 1, so the service sees
					// forward false and shouldPlay true.
					data.writeInt(forward ? 1 : 0);
					data.writeInt(shouldPlay ? 1 : 0);
					mRemote.transact(TRANSACTION_changeChapter, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void pause() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_pause, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void stop() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stop, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void seekTo(int position) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A single int follows the token, matching the one readInt in the seekTo case.
					data.writeInt(position);
					mRemote.transact(TRANSACTION_seekTo, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void endProgram() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_endProgram, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public int getBufferPercentage() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getBufferPercentage, data, reply, 0);
					reply.readException();
					// The percentage is returned as the service wrote it, with no clamping on this
					// side.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public int getCurrentPosition() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrentPosition, data, reply, 0);
					reply.readException();
					// Like the other int getters, this reads one int after the exception marker;
					// the initial 0 is replaced whenever readException does not throw.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public int getDuration() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDuration, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean isPlaying() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isPlaying, data, reply, 0);
					reply.readException();
					// The result is true only when the service wrote a nonzero int.
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void start() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_start, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public int getBookNumber() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getBookNumber, data, reply, 0);
					reply.readException();
					// The book number is passed through as an int, with no range check on this
					// side.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public int getChapterNumber() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getChapterNumber, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public String getLanguageName() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getLanguageName, data, reply, 0);
					reply.readException();
					// The name can be null if the service returned null, since writeString and
					// readString carry null.
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public String getDamId() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDamId, data, reply, 0);
					reply.readException();
					// The id is returned as sent, including null.
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public String getBookId() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getBookId, data, reply, 0);
					reply.readException();
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public String getCurrentComposition() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrentComposition, data, reply, 0);
					reply.readException();
					// The string comes back unchanged, including null.
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean isProgram() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isProgram, data, reply, 0);
					reply.readException();
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean hasAudio() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_hasAudio, data, reply, 0);
					reply.readException();
					// The result is decoded from 1 or 0 like the other boolean getters.
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean hasNetworkConnection() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_hasNetworkConnection, data, reply, 0);
					reply.readException();
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void registerCallback(IBibleActivityCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing.
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					// The call blocks until the service has stored or handled the callback.
					mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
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
					data.writeInterfaceToken(DESCRIPTOR);
					// No arguments follow the token; the service decides what to drop.
					mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public boolean isUpdatingLanguages() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isUpdatingLanguages, data, reply, 0);
					reply.readException();
					// The result is true for any nonzero int in the reply.
					result = (reply.readInt() != 0);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void setIntent(Intent intent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (intent != null) {
						// The flag 1 tells onTransact that the intent's own parcel data follows.
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						// A 0 with nothing after it is read on the service side as a null intent.
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_setIntent, data, reply, 0);
					// The reply carries only the exception marker, since setIntent returns
					// nothing.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

}
