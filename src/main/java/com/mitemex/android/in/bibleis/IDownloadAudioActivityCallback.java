/*
 * Defines a Binder callback that reports audio download progress and completion for a dam_id,
 * book_id and chapter. Stub.asInterface gives a caller either the local implementation or a Proxy.
 * Each Proxy call writes the descriptor token and its arguments, then sends a one-way transaction.
 * Stub.onTransact reads the arguments back in the same order and invokes the implementation's
 * method.
 */
package com.mitemex.android.in.bibleis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadAudioActivityCallback extends IInterface
{
  public abstract void updateProgress(String dam_id, String book_id, int chapter, int progress)
    throws RemoteException;

  public abstract void downloadComplete(String dam_id, String book_id, int chapter)
    throws RemoteException;

  /**
   * A concrete subclass implements updateProgress and downloadComplete. Calls from another process
   * reach them on a Binder thread.
   */
  public static abstract class Stub extends Binder
    implements IDownloadAudioActivityCallback
  {
    private static final String DESCRIPTOR = "com.mitemex.android.in.bibleis.IDownloadAudioActivityCallback";
    /**
     * Proxy and onTransact must agree on these numbers, or progress messages would be decoded as
     * completions.
     */
    static final int TRANSACTION_updateProgress = 1;
    static final int TRANSACTION_downloadComplete = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the registered local object for a binder in this process,
     * and otherwise a Proxy.
     */
    public static IDownloadAudioActivityCallback asInterface(IBinder obj)
    {
      IDownloadAudioActivityCallback callback;
      if (obj == null)
      {
        callback = null;
      }
      else
      {
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (!(iin instanceof IDownloadAudioActivityCallback))
          callback = new Proxy(obj);
        else
          callback = (IDownloadAudioActivityCallback) iin;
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
      // The two strings and two ints are read in the exact order Proxy.updateProgress writes them;
      // swapping chapter and progress here would silently exchange their values.
      case TRANSACTION_updateProgress:
        data.enforceInterface(DESCRIPTOR);
        String progressDamId = data.readString();
        String progressBookId = data.readString();
        int progressChapter = data.readInt();
        int progress = data.readInt();
        updateProgress(progressDamId, progressBookId, progressChapter, progress);
        break;

      case TRANSACTION_downloadComplete:
        data.enforceInterface(DESCRIPTOR);
        String completeDamId = data.readString();
        String completeBookId = data.readString();
        int completeChapter = data.readInt();
        downloadComplete(completeDamId, completeBookId, completeChapter);
        break;
      // Replies with the interface name when a remote caller asks for the descriptor.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
      }

      return true;
    }

    private static class Proxy
      implements IDownloadAudioActivityCallback
    {
      private IBinder mRemote;

      /**
       * Keeps only the remote binder; no other state is held between calls.
       */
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
        return IDownloadAudioActivityCallback.Stub.DESCRIPTOR;
      }

      public void updateProgress(String dam_id, String book_id, int chapter, int progress)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(IDownloadAudioActivityCallback.Stub.DESCRIPTOR);
          data.writeString(dam_id);
          data.writeString(book_id);
          data.writeInt(chapter);
          data.writeInt(progress);
          // A one-way call needs no reply parcel.
          this.mRemote.transact(TRANSACTION_updateProgress, data, null, Binder.FLAG_ONEWAY);
        }
        finally
        {
          // Returns the parcel to the pool whether or not transact threw.
          data.recycle();
        }
      }

      public void downloadComplete(String dam_id, String book_id, int chapter)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(IDownloadAudioActivityCallback.Stub.DESCRIPTOR);
          data.writeString(dam_id);
          data.writeString(book_id);
          data.writeInt(chapter);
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
