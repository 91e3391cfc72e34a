/*
 * Defines a Binder callback for text Bible downloads: progress by chapter and book counts, a
 * request to delete a Bible with a dialog flag, and completion with an int result.
 * Stub.asInterface yields the local implementation or a Proxy. The Proxy serializes each call into
 * a Parcel after the descriptor token and sends it one-way. Stub.onTransact checks the token,
 * reads the fields in the same order and calls the implementation.
 */
package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadTextActivityCallback extends IInterface
{
  public abstract void updateProgress(String bibleId, int chapters, int maxChapters, int books, int maxBooks)
    throws RemoteException;

  public abstract void deleteBible(String bibleId, boolean dialog)
    throws RemoteException;

  public abstract void downloadComplete(String bibleId, int result)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IDownloadTextActivityCallback
  {
    /**
     * Every Proxy call writes this as its token, and every onTransact case enforces it. The
     * constructor also registers it so that asInterface finds local objects.
     */
    private static final String DESCRIPTOR = "com.mitemex.android.in.bibleis.IDownloadTextActivityCallback";
    static final int TRANSACTION_updateProgress = 1;
    static final int TRANSACTION_deleteBible = 2;
    static final int TRANSACTION_downloadComplete = 3;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A same-process binder gives the implementation itself, called
     * directly. Any other binder is wrapped in a Proxy.
     */
    public static IDownloadTextActivityCallback asInterface(IBinder obj)
    {
      IDownloadTextActivityCallback callback;
      if (obj == null)
      {
        callback = null;
      }
      else
      {
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (!(iin instanceof IDownloadTextActivityCallback))
          callback = new Proxy(obj);
        else
          callback = (IDownloadTextActivityCallback) iin;
      }
      return callback;
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // The four counts arrive in the order the Proxy writes them: chapters, maxChapters, books,
      // maxBooks. For example, a parcel with id, 12, 50, 1, 66 becomes updateProgress(id, 12, 50,
      // 1, 66).
      case TRANSACTION_updateProgress:
        data.enforceInterface(DESCRIPTOR);
        String progressBibleId = data.readString();
        int chapters = data.readInt();
        int maxChapters = data.readInt();
        int books = data.readInt();
        int maxBooks = data.readInt();
        updateProgress(progressBibleId, chapters, maxChapters, books, maxBooks);
        break;

      case TRANSACTION_deleteBible:
        data.enforceInterface(DESCRIPTOR);
        String bibleId = data.readString();
        // The id is read before the flag, matching the write order. Any nonzero int becomes true.
        deleteBible(bibleId, data.readInt() != 0);
        break;
      case TRANSACTION_downloadComplete:
        data.enforceInterface(DESCRIPTOR);
        String completeBibleId = data.readString();
        int result = data.readInt();
        downloadComplete(completeBibleId, result);
        break;
      // Reports the interface name to a caller that asks for the descriptor.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
      }

      return true;
    }

    /**
     * Client side for a remote binder. It carries only mRemote.
     */
    private static class Proxy
      implements IDownloadTextActivityCallback
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return IDownloadTextActivityCallback.Stub.DESCRIPTOR;
      }

      public void updateProgress(String bibleId, int chapters, int maxChapters, int books, int maxBooks)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          // The token must come first, because onTransact enforces it before reading any field.
          data.writeInterfaceToken(IDownloadTextActivityCallback.Stub.DESCRIPTOR);
          data.writeString(bibleId);
          data.writeInt(chapters);
          data.writeInt(maxChapters);
          data.writeInt(books);
          data.writeInt(maxBooks);
          this.mRemote.transact(TRANSACTION_updateProgress, data, null, Binder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void deleteBible(String bibleId, boolean dialog)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(IDownloadTextActivityCallback.Stub.DESCRIPTOR);
          data.writeString(bibleId);
          // The boolean is encoded as 1 or 0.
          data.writeInt(dialog ? 1 : 0);
          // A one-way call is fire-and-forget with no reply.
          this.mRemote.transact(TRANSACTION_deleteBible, data, null, Binder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void downloadComplete(String bibleId, int result)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          // The result int follows the id, the order onTransact reads them back.
          data.writeInterfaceToken(IDownloadTextActivityCallback.Stub.DESCRIPTOR);
          data.writeString(bibleId);
          data.writeInt(result);
          this.mRemote.transact(TRANSACTION_downloadComplete, data, null, Binder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
