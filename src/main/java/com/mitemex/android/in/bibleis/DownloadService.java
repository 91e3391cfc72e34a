/*
 * A bound Android service that queues and runs Bible downloads of two kinds: whole-text downloads
 * per dam_id, fetched book by book and chapter by chapter over REST into the local database, and
 * single-chapter audio downloads saved as files. Clients bind through the IBibleDownloadService
 * stub, queue items and register callbacks; text downloads start only on an explicit start call,
 * while audio starts as soon as it is queued. Each download is an AsyncTask held in a map keyed by
 * dam_id (text) or "dam_id book_id chapter" (audio), and the maps double as locks for callers on
 * other threads. While a task runs, a foreground notification is shown and progress goes to the
 * registered callback. When a task ends, it starts the next pending task and then calls
 * quitIfDone, which posts a result notice, unregisters the receiver and stops the service once no
 * task is downloading.
 */
package com.mitemex.android.in.bibleis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.amr.arabic.ArabicUtilities;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The service's lifetime follows binding: the receiver is registered on bind, and the service
 * stops itself through quitIfDone, either when unbound or when the last task ends with nothing
 * else running.
 */
public class DownloadService extends Service
{
    /**
     * Set through the binder and read both on the main thread in onProgressUpdate and on the
     * worker thread when a cancelled text download asks the client to delete its partial Bible;
     * when null, progress is simply not reported.
     */
    private IDownloadTextActivityCallback mTextCallback = null;
    private IDownloadAudioActivityCallback mAudioCallback = null;
    /**
     * Created lazily by the first queue or resume call, so null means nothing has been queued yet;
     * cancelDownload, startTextDownloads and the isCurrently methods check for that, then lock on
     * the map object itself.
     */
    private Map<String, DownloadTextTask> mDownloadTextTasks = null;
    /**
     * Keys join dam_id, book_id and chapter with single spaces, so queueing the same chapter twice
     * replaces the earlier entry; startDownloadNotification relies on the first space to recover
     * the dam_id.
     */
    private Map<String, DownloadAudioTask> mDownloadAudioTasks = null;
    /**
     * Cap applied in startAudioDownloads; with a value of 1, audio chapters download one at a
     * time, taking pending tasks in the map's key order.
     */
    private final static int MAX_AUDIO_DOWNLOADS = 1;
    
    private WiFiStateReceiver mWiFiStateReceiver = null;
    /**
     * Guards against registering twice, because registerReceivers runs on every onBind, and
     * against unregistering a receiver that is not registered.
     */
    private boolean mIsWiFiStateReceiverRegistered = false;

    /**
     * Failure codes returned by the text task's doInBackground. They share the Integer result with
     * the STATE_ values, so the two sets must stay distinct for onPostExecute to tell them apart.
     */
    public static final int DOWNLOAD_FAILED_UNKNOWN = 213;
    public static final int DOWNLOAD_FAILED_MEMORY = 214;
    public static final int DOWNLOAD_FAILED_DATA = 215;
    /**
     * Values of a text task's m_state. STATE_CONTINUE keeps both download loops running; CANCEL
     * and PAUSE stop them at the next book or chapter check; DONE is set only after the last book
     * has been processed.
     */
    public static final int STATE_CONTINUE = 111;
    public static final int STATE_CANCEL = 112;
    public static final int STATE_PAUSE = 113;
    public static final int STATE_DONE = 114;
    public static final int ERR_CODE_MEM = 154;
    
    private static final String LOG_TAG = "DownloadService";
    
    /**
     * Listens for WiFi state changes and for the app's own STOP_AUDIO action. The flag keeps a
     * single receiver instance registered across repeated binds.
     */
    private void registerReceivers()
    {
        if (!mIsWiFiStateReceiverRegistered)
        {
            mWiFiStateReceiver = new WiFiStateReceiver();
            IntentFilter wifi_filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
            wifi_filter.addAction("com.mitemex.android.in.bibleis.STOP_AUDIO");
            registerReceiver(mWiFiStateReceiver, wifi_filter);
            mIsWiFiStateReceiverRegistered = true;
        }
    }
    
    
    private void unregisterReceivers()
    {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so the flag is checked first.
        if (mIsWiFiStateReceiverRegistered)
        {
            unregisterReceiver(mWiFiStateReceiver);
            mWiFiStateReceiver = null;
            mIsWiFiStateReceiverRegistered = false;
        }
    }
    
    
    /**
     * Builds the ongoing foreground notification and is called from each task's onPreExecute. The
     * text map takes precedence: once it exists, its first dam_id is shown even when the task that
     * is starting is an audio one.
     */
    private void startDownloadNotification()
    {
        CharSequence notification_text = ArabicUtilities.reshape(getString(R.string.msg_downloading_bible));
        String dam_id = null;
        if (mDownloadTextTasks != null)
        {
            synchronized (mDownloadTextTasks)
            {
                // Takes the first key in the map's iteration order. With a TreeMap, this is the
                // smallest dam_id, not necessarily the task that is starting.
                dam_id = mDownloadTextTasks.keySet().iterator().next();
            }
        }
        else if (mDownloadAudioTasks != null)
        {
            synchronized (mDownloadAudioTasks)
            {
                dam_id = mDownloadAudioTasks.keySet().iterator().next();
                try
                {
                    // Audio keys are "dam_id book_id chapter", so cutting at the first space
                    // leaves the dam_id; for example, "D B 3" becomes "D". With no space, indexOf
                    // gives -1, substring throws, the exception is caught and the whole key stays
                    // as dam_id.
                    dam_id = dam_id.substring(0, dam_id.indexOf(" "));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (dam_id != null)
        {
            // The notification is posted only when the database has language information for the
            // dam_id; otherwise the service runs without a foreground notification.
            Language li = LB_DBStore.getLanguageInformationByDamId(this, dam_id);
            if (li != null)
            {
                Notification notification = new Notification(R.drawable.bible_download_notification, notification_text,
                        System.currentTimeMillis());
                // The language's JSON travels with the intent, so tapping the notification opens
                // the download screen for that volume; FLAG_UPDATE_CURRENT refreshes the extra
                // when a later task posts again.
                Intent intent = new Intent(this, DownloadSegmentedActivity.class).putExtra("language", li.toJSONString());
                if (intent != null)
                {
                    PendingIntent pending_intent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.setLatestEventInfo(this, notification_text, li.volumeName, pending_intent);
                }
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                // A fixed id is used, so each later task replaces this one notification instead of
                // adding another.
                startForeground(203, notification);
            }
        }
    }
    
    
    /**
     * A notification_state of 0 or less only removes the ongoing notification. A value of 1 posts
     * a "complete" notice with the success icon, and any other positive value posts a "canceled"
     * notice with the error icon.
     */
    private void endDownloadNotification(int notification_state)
    {
        stopForeground(true);
        if (notification_state > 0)
        {
            CharSequence notification_text;
            if (notification_state == 1)
            {
                notification_text = ArabicUtilities.reshape(getString(R.string.msg_bible_download_complete));
            }
            else
            {
                notification_text = ArabicUtilities.reshape(getString(R.string.msg_bible_download_canceled));
            }
            int icon = (notification_state == 1) ? R.drawable.bible_download_notification_success
                    : R.drawable.bible_download_notification_error;
            Notification notification = new Notification(icon, notification_text, System.currentTimeMillis());
            // FLAG_AUTO_CANCEL dismisses the notice when it is tapped, and the tap opens
            // DownloadsActivity.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            Intent intent = new Intent(this, DownloadsActivity.class);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0, intent, 0);
            notification.setLatestEventInfo(this, notification_text, "", pending_intent);
            NotificationManager notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under a different id from the foreground one, so this result notice is
            // independent of the ongoing notification removed above.
            notification_manager.notify(204, notification);
        }
    }
    
    
    /**
     * Reached only from quitIfDone, after it has confirmed that no text or audio task reports it
     * is downloading.
     */
    private void quit()
    {
        Log.d(LOG_TAG, "DONE WITH DOWNLOAD");
        unregisterReceivers();
        stopSelf();
    }
    
    
    // ===========================================================
    // Service implementation
    // ===========================================================
    
    @Override
    public IBinder onBind(Intent arg0)
    {
        // Every bind returns the same stub; registerReceivers registers the receiver only on the
        // first bind after the last quit.
        registerReceivers();
        return mBinder;
    }
    
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Passing 0 stops the service, when idle, without posting a result notice. Returning false
        // means the system will not call onRebind for later binds.
        quitIfDone(0);
        return false;
    }
    
    
    // ===========================================================
    // Service API
    // ===========================================================
    
    public class WiFiStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the WiFi state action is tested here, and a change triggers only a connectivity
            // check.
            if (action.equals("android.net.wifi.STATE_CHANGE"))
            {
                if (!BibleIs.checkForNetworkConnectivity(DownloadService.this))
                {
                }
            }
        }
    }
    
    
    /**
     * Calls can arrive on binder threads rather than the main thread, which is why the task maps
     * are locked. Exceptions from queueing are printed and swallowed, so the client never receives
     * them.
     */
    private final IBibleDownloadService.Stub mBinder = new IBibleDownloadService.Stub()
    {
        @Override
        public void queueDownload(String dam_id) throws RemoteException
        {
            try
            {
                // Only stores a pending task. The client must call startTextDownloads to begin,
                // whereas audio queueing below starts at once.
                DownloadService.this.queueDownload(dam_id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        
        @Override
        public void queueAudioDownload(String dam_id, String book_id, int chapter) throws RemoteException
        {
            try
            {
                DownloadService.this.queueDownload(dam_id, book_id, chapter);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        
        @Override
        public void startTextDownloads() throws RemoteException
        {
            DownloadService.this.startTextDownloads();
        }
        
        
        @Override
        public void cancelAllTextDownloads() throws RemoteException
        {
            DownloadService.this.cancelAllTextDownloads();
        }
        
        
        @Override
        public void pauseDownload(String dam_id)
        {
            DownloadService.this.pauseDownload(dam_id);
        }
        
        
        @Override
        public void resumeDownload(String dam_id) throws RemoteException
        {
            DownloadService.this.resumeDownload(dam_id);
        }
        
        
        @Override
        public void cancelDownload(String dam_id)
        {
            DownloadService.this.cancelDownload(dam_id);
        }
        
        
        @Override
        public void cancelAudioDownload(String dam_id, String book_id, int chapter) throws RemoteException
        {
            DownloadService.this.cancelDownload(dam_id, book_id, chapter);
        }
        
        
        @Override
        public boolean isCurrentlyDownloading() throws RemoteException
        {
            return DownloadService.this.isCurrentlyDownloading();
        }
        
        
        @Override
        public boolean isCurrentlyDownloadingText(String dam_id) throws RemoteException
        {
            return DownloadService.this.isCurrentlyDownloadingText(dam_id);
        }
        
        
        @Override
        public boolean isCurrentlyDownloadingAudio(String dam_id, String book_id, int chapter) throws RemoteException
        {
            // Builds the key in the same format as queueDownload and cancelDownload; any
            // difference in format would make the lookup miss and report false.
            String chapter_id = dam_id + " " + book_id + " " + String.valueOf(chapter);
            return DownloadService.this.isCurrentlyDownloadingAudio(chapter_id);
        }
        
        
        @Override
        public void registerTextDownloadCallback(IDownloadTextActivityCallback cb) throws RemoteException
        {
            // A null callback is ignored here, so only unregisterTextDownloadCallback clears it;
            // the audio registration below accepts null as well.
            if (cb != null)
            {
                DownloadService.this.mTextCallback = cb;
            }
        }
        
        
        @Override
        public void unregisterTextDownloadCallback() throws RemoteException
        {
            DownloadService.this.mTextCallback = null;
        }
        
        
        @Override
        public void registerAudioDownloadCallback(IDownloadAudioActivityCallback cb) throws RemoteException
        {
            mAudioCallback = cb;
        }
        
        
        @Override
        public void unregisterAudioDownloadCallback() throws RemoteException
        {
            mAudioCallback = null;
        }
    };
    
    
    /**
     * A second queue call for the same dam_id replaces the map entry with a new pending task.
     */
    public void queueDownload(String dam_id)
    {
        if (mDownloadTextTasks == null)
        {
            // A TreeMap keeps dam_ids sorted, so startTextDownloads picks pending tasks in that
            // order.
            mDownloadTextTasks = new TreeMap<String, DownloadTextTask>();
        }
        DownloadTextTask task = new DownloadTextTask(dam_id);
        synchronized (mDownloadTextTasks)
        {
            mDownloadTextTasks.put(dam_id, task);
        }
    }
    
    
    public void queueDownload(String dam_id, String book_id, int chapter)
    {
        if (mDownloadAudioTasks == null)
        {
            mDownloadAudioTasks = new TreeMap<String, DownloadAudioTask>();
        }
        DownloadAudioTask task = new DownloadAudioTask(dam_id, book_id, chapter);
        synchronized (mDownloadAudioTasks)
        {
            // startAudioDownloads then runs the newly queued task immediately if fewer than
            // MAX_AUDIO_DOWNLOADS tasks are running; otherwise the task waits for a running one to
            // finish.
            mDownloadAudioTasks.put(dam_id + " " + book_id + " " + String.valueOf(chapter), task);
        }
        startAudioDownloads();
    }
    
    
    /**
     * Only sets each task's state; no task is removed. A running task stops before its next
     * chapter. A pending task that is executed later skips both loops and goes straight to the
     * delete-on-cancel path.
     */
    public void cancelAllTextDownloads()
    {
        if (mDownloadTextTasks != null)
        {
            synchronized (mDownloadTextTasks)
            {
                for (DownloadTextTask dt : mDownloadTextTasks.values())
                {
                    dt.cancel_download();
                }
            }
        }
    }
    
    
    /**
     * Audio cancelling uses AsyncTask.cancel(true), which interrupts the worker. The read loop in
     * downloadFile also checks isCancelled and deletes the partial file, and the task then ends in
     * onCancelled instead of onPostExecute.
     */
    public void cancelDownload(String dam_id, String book_id, int chapter)
    {
        Log.d(LOG_TAG, "CANCELING AUDIO DOWNLOAD...");
        String key = dam_id + " " + book_id + " " + String.valueOf(chapter);
        if (mDownloadAudioTasks == null)
        {
            return;
        }
        synchronized (mDownloadAudioTasks)
        {
            if (mDownloadAudioTasks.containsKey(key))
            {
                mDownloadAudioTasks.get(key).cancel(true);
            }
        }
    }
    
    
    /**
     * Text cancelling only flips the task's state. The worker notices it before the next chapter,
     * returns STATE_CANCEL, and asks the text callback to delete what was already stored.
     */
    public void cancelDownload(String dam_id)
    {
        Log.d(LOG_TAG, "CANCELING TEXT DOWNLOAD...");
        if (mDownloadTextTasks == null)
        {
            return;
        }
        synchronized (mDownloadTextTasks)
        {
            if (mDownloadTextTasks.containsKey(dam_id))
            {
                mDownloadTextTasks.get(dam_id).cancel_download();
            }
        }
    }
    
    
    /**
     * A paused task leaves its loops with STATE_PAUSE. Its stored chapters are neither deleted nor
     * marked downloaded, and onPostExecute maps that result to 0, so only the ongoing notification
     * is removed.
     */
    protected void pauseDownload(String dam_id)
    {
        Log.d(LOG_TAG, "PAUSING TEXT DOWNLOAD...");
        if (mDownloadTextTasks == null)
        {
            return;
        }
        synchronized (mDownloadTextTasks)
        {
            if (mDownloadTextTasks.containsKey(dam_id))
            {
                mDownloadTextTasks.get(dam_id).pause_download();
            }
        }
    }
    
    
    /**
     * Changes only the state flags; a running task stops after its current chapter, and the tasks
     * stay in the map.
     */
    protected void pauseAllTextDownloads()
    {
        for (DownloadTextTask dt : mDownloadTextTasks.values())
        {
            dt.pause_download();
        }
    }
    
    
    /**
     * Flipping the state back does not restart a task whose doInBackground has already returned,
     * because an AsyncTask runs only once; resumeDownload builds a new task for that reason.
     */
    protected void resumeAllTextDownloads()
    {
        for (DownloadTextTask dt : mDownloadTextTasks.values())
        {
            dt.resume_download();
        }
    }
    
    
    protected void resumeDownload(String dam_id)
    {
        if (mDownloadTextTasks == null)
        {
            mDownloadTextTasks = new HashMap<String, DownloadTextTask>();
        }
        synchronized (mDownloadTextTasks)
        {
            // The old task is paused and then replaced, because a finished AsyncTask cannot be
            // executed again. The new task starts at the chapter after the last one stored locally.
            if (mDownloadTextTasks.containsKey(dam_id))
            {
                DownloadTextTask dt = mDownloadTextTasks.get(dam_id);
                if (dt.is_downloading())
                {
                    dt.pause_download();
                }
                mDownloadTextTasks.remove(dam_id);
            }
        }
        
        // The resume point comes from the database: the book number from getLastLocalBook and the
        // chapter after the last one stored in it. For example, book 5 with 12 chapters stored
        // resumes at book 5, chapter 13. If that is past the book's last chapter, the inner loop
        // runs zero times and the next book starts at chapter 1.
        int starting_book = LB_DBStore.getLastLocalBook(this, dam_id);
        int starting_chapter = LB_DBStore.getLastLocalChapter(this, dam_id, starting_book) + 1;
        
        DownloadTextTask task = new DownloadTextTask(dam_id, starting_book, starting_chapter);
        synchronized (mDownloadTextTasks)
        {
            mDownloadTextTasks.put(dam_id, task);
        }
        startTextDownloads();
    }
    
    
    /**
     * Text downloads run strictly one at a time: if any task in the map reports it is downloading,
     * nothing starts; otherwise the first PENDING task in iteration order runs. Clients call this,
     * and so does each text task's onPostExecute, to chain to the next task.
     */
    public void startTextDownloads()
    {
        Log.d(LOG_TAG, "STARTING TEXT DOWNLOADS...");
        DownloadTextTask task_to_run = null;
        if (mDownloadTextTasks != null)
        {
            synchronized (mDownloadTextTasks)
            {
                DownloadTextTask task;
                for (Iterator<String> i = mDownloadTextTasks.keySet().iterator(); i.hasNext();)
                {
                    String key = i.next();
                    task = mDownloadTextTasks.get(key);
                    if (task.is_downloading())
                    {
                        // Clearing the pick matters because a running task found after a pending
                        // one has been chosen must still block the start.
                        task_to_run = null;
                        break;
                    }
                    else
                    {
                        if (task_to_run == null)
                        {
                            if (task.getStatus() == AsyncTask.Status.PENDING)
                            {
                                task_to_run = task;
                            }
                        }
                    }
                }
            }
        }
        if (task_to_run != null)
        {
            // execute runs onPreExecute synchronously on this thread, so the task's downloading
            // flag is already set when execute returns.
            task_to_run.execute();
        }
    }
    
    
    /**
     * Counts tasks whose flag is set; the flag is set in onPreExecute and cleared at the end of
     * onPostExecute or onCancelled. It is reached only after an audio task exists, so the map is
     * non-null.
     */
    private int getNRunningAudioDownloads()
    {
        int n = 0;
        DownloadAudioTask task;
        synchronized (mDownloadAudioTasks)
        {
            for (Iterator<DownloadAudioTask> task_itr = mDownloadAudioTasks.values().iterator(); task_itr.hasNext();)
            {
                task = task_itr.next();
                if (task.is_downloading())
                {
                    n++;
                }
            }
        }
        return n;
    }
    
    
    private ArrayList<DownloadAudioTask> getPendingAudioDownloads()
    {
        ArrayList<DownloadAudioTask> tasks = new ArrayList<DownloadAudioTask>();
        DownloadAudioTask task;
        synchronized (mDownloadAudioTasks)
        {
            for (String key : mDownloadAudioTasks.keySet())
            {
                task = mDownloadAudioTasks.get(key);
                // A task cancelled before it started keeps PENDING status but is excluded here, so
                // it is never executed.
                if (!task.isCancelled())
                {
                    if (task.getStatus().compareTo(AsyncTask.Status.PENDING) == 0)
                    {
                        tasks.add(task);
                    }
                }
            }
        }
        return tasks;
    }
    
    
    public void startAudioDownloads()
    {
        int n_running_downloads = getNRunningAudioDownloads();
        ArrayList<DownloadAudioTask> pending_downloads = getPendingAudioDownloads();
        // For example, with a cap of 1, one running task and three pending, the allowed count is 0
        // and nothing starts. When the running task finishes, it clears its flag and calls this
        // method again, so the first pending task starts. Clamping at 0 covers more tasks running
        // than the cap.
        int n_allowed_downloads = MAX_AUDIO_DOWNLOADS - n_running_downloads;
        if (n_allowed_downloads < 0)
        {
            n_allowed_downloads = 0;
        }
        int n_downloads_to_start = pending_downloads.size();
        if (n_downloads_to_start > n_allowed_downloads)
        {
            n_downloads_to_start = n_allowed_downloads;
        }
        DownloadAudioTask task;
        for (int i = 0; i < n_downloads_to_start; ++i)
        {
            task = pending_downloads.get(i);
            task.execute();
        }
    }
    
    
    /**
     * Returns true as soon as any text or audio task reports it is downloading. The helper calls
     * lock the same map again, which is allowed because Java monitors are reentrant.
     */
    public boolean isCurrentlyDownloading()
    {
        if (mDownloadTextTasks != null)
        {
            synchronized (mDownloadTextTasks)
            {
                for (String dam_id : mDownloadTextTasks.keySet())
                {
                    if (isCurrentlyDownloadingText(dam_id))
                    {
                        return true;
                    }
                }
            }
        }
        if (mDownloadAudioTasks != null)
        {
            synchronized (mDownloadAudioTasks)
            {
                for (String chapter_info : mDownloadAudioTasks.keySet())
                {
                    if (isCurrentlyDownloadingAudio(chapter_info))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * An unknown dam_id, or no map at all, gives false.
     */
    public boolean isCurrentlyDownloadingText(String dam_id)
    {
        boolean is_downloading = false;
        if (mDownloadTextTasks != null)
        {
            synchronized (mDownloadTextTasks)
            {
                if (mDownloadTextTasks != null)
                {
                    if (mDownloadTextTasks.containsKey(dam_id))
                    {
                        DownloadTextTask task = mDownloadTextTasks.get(dam_id);
                        is_downloading = task.is_downloading();
                    }
                }
            }
        }
        return is_downloading;
    }
    
    
    public boolean isCurrentlyDownloadingAudio(String chapter_id)
    {
        boolean is_downloading = false;
        if (mDownloadAudioTasks != null)
        {
            synchronized (mDownloadAudioTasks)
            {
                if (mDownloadAudioTasks != null)
                {
                    if (mDownloadAudioTasks.containsKey(chapter_id))
                    {
                        DownloadAudioTask task = mDownloadAudioTasks.get(chapter_id);
                        is_downloading = task.is_downloading();
                    }
                }
            }
        }
        return is_downloading;
    }
    
    
    /**
     * The notify value passes straight to endDownloadNotification. Because the finishing task has
     * already cleared its own flag, and any next task has set its flag in onPreExecute, the
     * service stops only when nothing runs afterwards.
     */
    private void quitIfDone(int notify)
    {
        if (!isCurrentlyDownloading())
        {
            endDownloadNotification(notify);
            quit();
        }
    }
    
    // ===========================================================
    // Inner and anonymous Classes
    // ===========================================================
    
    private class DownloadTextTask extends AsyncTask<Void, Object, Integer>
    {
        private String m_dam_id = null;
        /**
         * Written by cancel, pause and resume from other threads and read by the worker before
         * each book and each chapter.
         */
        private Integer m_state = STATE_CONTINUE;
        private JSONArray m_books = null;
        /**
         * Set in onPreExecute and again in doInBackground, and cleared on every return path of
         * doInBackground, so a text task counts as idle before its onPostExecute runs.
         */
        private boolean mIsDownloading = false;
        /**
         * m_starting_book is a book_order number, not an array index, and m_starting_chapter is
         * 1-based; the chapter applies only to the first book downloaded.
         */
        private int m_starting_book;
        private int m_starting_chapter;
        
        
        DownloadTextTask(String dam_id)
        {
            m_dam_id = dam_id;
            m_starting_book = 1;
            m_starting_chapter = 1;
        }
        
        
        DownloadTextTask(String dam_id, int book, int chapter)
        {
            m_dam_id = dam_id;
            m_starting_book = book;
            m_starting_chapter = chapter;
        }
        
        
        /**
         * Fetches the book list, clamps the start, and stores the books. In debug mode, it fetches
         * chapter lists for the whole dam_id in one call. Then, for each book, it fetches and
         * stores the chapter list and each chapter's verses, publishing progress after every
         * chapter.
         */
        @Override
        protected Integer doInBackground(Void... params)
        {
            if (m_dam_id == null)
            {
                return DOWNLOAD_FAILED_DATA;
            }
            else
            {
                mIsDownloading = true;
                m_books = new JSONArray();
                
                m_books = RestClient.CallFunction(DownloadService.this, "library/book", new String[] { "dam_id" },
                        new String[] { m_dam_id });
                // A failed request gives no books (RestClient hands back an empty array), which is
                // a failed download and not a finished one.
                if (m_books == null || m_books.isEmpty())
                {
                    mIsDownloading = false;
                    return DOWNLOAD_FAILED_DATA;
                }
                
                // The book_order of the first element maps book numbers to array indexes; it stays
                // 0 when that field is missing or unparseable. For example, with a first
                // book_order of 40 and a start of 42, the loop begins at index 2 with
                // n_books_completed at 2. A start of 1 is raised to 40, which is index 0.
                int first_book_in_array = 0;
                if (m_books.size() > 0)
                {
                    JSONObject book_obj = (JSONObject) m_books.get(0);
                    if (book_obj.containsKey("book_order"))
                    {
                        try
                        {
                            first_book_in_array = Integer.parseInt(book_obj.getString("book_order"));
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                
                int starting_book;
                if (m_starting_book < first_book_in_array)
                {
                    starting_book = first_book_in_array;
                }
                else
                {
                    starting_book = m_starting_book;
                }
                
                int n_books_completed = starting_book - first_book_in_array;
                int totalBooks = m_books.size();
                int totalChapters = calculateTotalChapters();
                JSONObject book_obj;
                JSONArray chapters;
                JSONArray verses;
                
                publishProgress(0, totalChapters, 0, totalBooks);
                // The whole book list is stored before any chapter, including when a download
                // resumes.
                LB_DBStore.storeBooks(DownloadService.this, m_books);
                
                int n_chapters_completed = 0;
                try
                {
                    // Chapters already done are the chapters of all books before the start index
                    // plus those before the starting chapter. For example, with books of 50 and 40
                    // chapters, resuming at index 1, chapter 13 gives 50 + 12 = 62 of 90.
                    n_chapters_completed = calculateTotalChapters(n_books_completed).intValue() + (m_starting_chapter - 1);
                    
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DownloadService.this);
                    // In debug mode, one chapter request covers every book, and the per-book
                    // request inside the loop is skipped.
                    boolean debug = prefs.getBoolean("debug_mode", false);
                    if (debug)
                    {
                        chapters = RestClient.CallFunction(DownloadService.this, "library/chapter", new String[] { "dam_id" },
                                new String[] { m_dam_id });
                        if (chapters == null)
                        {
                            mIsDownloading = false;
                            publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                            return DOWNLOAD_FAILED_DATA;
                        }
                        if (!LB_DBStore.storeChaptersByBook(DownloadService.this, m_dam_id, chapters))
                        {
                            mIsDownloading = false;
                            publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                            return DOWNLOAD_FAILED_DATA;
                        }
                    }
                    
                    // The state is checked before each book as well, so a cancel or pause that
                    // lands between books also stops the loop.
                    for (int book = starting_book - first_book_in_array; m_state == STATE_CONTINUE && book < m_books.size(); book++)
                    {
                        book_obj = (JSONObject) m_books.get(book);
                        String book_id = book_obj.getString("book_id");
                        if (!debug)
                        {
                            chapters = RestClient.CallFunction(DownloadService.this, "library/chapter", new String[] { "dam_id",
                                    "book_id" }, new String[] { m_dam_id, book_id });
                            if (chapters == null)
                            {
                                mIsDownloading = false;
                                publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                                return DOWNLOAD_FAILED_DATA;
                            }
                            if (!LB_DBStore.storeChaptersByBook(DownloadService.this, m_dam_id, book_id, chapters))
                            {
                                mIsDownloading = false;
                                publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                                return DOWNLOAD_FAILED_DATA;
                            }
                        }
                        int n_chapters = book_obj.getInt("number_of_chapters");
                        // j is 0-based, and chapter = j + 1 is what the server receives. The loop
                        // starts at m_starting_chapter only for the first book, because the value
                        // is reset to 1 after each book.
                        for (int j = m_starting_chapter - 1; (j < n_chapters) && (m_state == STATE_CONTINUE); j++)
                        {
                            int chapter = j + 1;
                            verses = RestClient.CallFunction(DownloadService.this, "text/verse", new String[] { "dam_id",
                                    "book_id", "chapter_id" }, new String[] { m_dam_id, book_id, String.valueOf(chapter) });
                            try
                            {
                                // A chapter counts as fetched when the array is non-empty and is
                                // not a single object holding a "fail" key. A null or empty result
                                // ends the whole download with DOWNLOAD_FAILED_UNKNOWN.
                                if ((verses != null) && (!verses.isEmpty()))
                                {
                                    if (verses.size() == 1)
                                    {
                                        Object obj = verses.get(0);
                                        if (obj instanceof JSONObject)
                                        {
                                            JSONObject json_object = (JSONObject) obj;
                                            if (json_object.containsKey("fail"))
                                            {
                                                mIsDownloading = false;
                                                publishProgress(m_dam_id, n_chapters_completed, totalChapters,
                                                        n_books_completed, totalBooks);
                                                return DOWNLOAD_FAILED_UNKNOWN;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    mIsDownloading = false;
                                    publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                                    return DOWNLOAD_FAILED_UNKNOWN;
                                }
                                LB_DBStore.storeVerses(DownloadService.this, m_dam_id, verses);
                                n_chapters_completed++;
                                publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                            }
                            catch (Exception e)
                            {
                                // Any other exception skips just this chapter, without counting
                                // it, and the loop goes on. If the network is gone, the state
                                // becomes CANCEL and the partial Bible is deleted after the loops;
                                // an OutOfMemoryError is not an Exception, so it reaches the outer
                                // catch.
                                e.printStackTrace();
                                if (!BibleIs.checkForNetworkConnectivity(DownloadService.this))
                                {
                                    m_state = STATE_CANCEL;
                                }
                            }
                        }
                        m_starting_chapter = 1; // used to reset the starting
                                                // chapter so that other books
                                                // after the first start at
                                                // chapter 1
                        publishProgress(m_dam_id, n_chapters_completed, totalChapters, n_books_completed, totalBooks);
                        // The book counter rises only after the per-book progress update, so that
                        // update still counts the finished book as not yet completed.
                        n_books_completed++;
                    }
                    
                    // Only a run that finishes every book with STATE_CONTINUE becomes DONE; a
                    // pause or cancel keeps its own state.
                    if (m_state == STATE_CONTINUE)
                    {
                        m_state = STATE_DONE;
                    }
                }
                catch (OutOfMemoryError e)
                {
                    // Return an error to notify user that book is too large
                    // for device memory
                    e.printStackTrace();
                    mIsDownloading = false;
                    // All counts are sent as zero; onProgressUpdate turns the total into -1
                    // because no chapter is counted as completed.
                    publishProgress(m_dam_id, 0, 0, 0, 0);
                    return DOWNLOAD_FAILED_MEMORY;
                }
                
                // The delete request is made from the worker thread through the client's callback,
                // and only if a text callback is registered at that moment.
                if (m_state == STATE_CANCEL)
                {
                    // have the callback delete the partially downloaded Bible
                    if (mTextCallback != null)
                    {
                        try
                        {
                            mTextCallback.deleteBible(m_dam_id, false);
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else if (m_state == STATE_DONE)
                {
                    // notify the load was successful
                    publishProgress(m_dam_id, m_state);
                    // The version is marked downloaded only after all books are done. A paused
                    // download stays unmarked, so resumeDownload can continue it from the stored
                    // chapters.
                    LB_DBStore.updateBibleVersionDownloaded(DownloadService.this, m_dam_id, true);
                }
                mIsDownloading = false;
                // By this point m_state is STATE_DONE, STATE_CANCEL or STATE_PAUSE.
                return m_state;
            }
        }
        
        
        public void cancel_download()
        {
            m_state = STATE_CANCEL;
        }
        
        
        public void pause_download()
        {
            m_state = STATE_PAUSE;
        }
        
        
        public void resume_download()
        {
            m_state = STATE_CONTINUE;
        }
        
        
        public boolean is_downloading()
        {
            return mIsDownloading;
        }
        
        
        private Integer calculateTotalChapters()
        {
            return calculateTotalChapters(null);
        }
        
        
        /**
         * Sums number_of_chapters over the first book_number entries, where null or a count at or
         * beyond the list size means all of them. For example, with books of 50, 40 and 27
         * chapters, 2 gives 90 and null gives 117.
         */
        private Integer calculateTotalChapters(Integer book_number)
        {
            Integer totalChapters = 0;
            if ((book_number == null) || (book_number >= m_books.size()))
            {
                book_number = m_books.size();
            }
            if (m_books != null)
            {
                JSONObject book_obj;
                Integer n_chapters;
                for (int i = 0; i < book_number; ++i)
                {
                    book_obj = (JSONObject) m_books.get(i);
                    n_chapters = book_obj.getInt("number_of_chapters");
                    if (n_chapters != null)
                    {
                        totalChapters += n_chapters;
                    }
                }
            }
            return totalChapters;
        }
        
        
        @Override
        protected void onPreExecute()
        {
            // The flag is set on the main thread before execute returns, so a quitIfDone right
            // after startTextDownloads already counts this task as running.
            mIsDownloading = true;
            // when the task first starts, notify that the process has started
            startDownloadNotification();
        }
        
        
        @Override
        protected void onProgressUpdate(Object... progress)
        {
            super.onProgressUpdate(progress);
            try
            {
                // Five values mean a progress update and two values mean completion; arrays of any
                // other length are ignored. A value of the wrong type raises ClassCastException,
                // which is caught like a failed remote call.
                if ((progress != null) && (progress.length == 5))
                {
                    String dam_id;
                    int chapters_completed;
                    int total_chapters;
                    int books_completed;
                    int total_books;
                    
                    dam_id = (String) progress[0];
                    chapters_completed = (Integer) progress[1];
                    // Until the first chapter is completed, the total is sent as -1. For example,
                    // the update for 0 chapters reports -1 rather than the real total.
                    total_chapters = (chapters_completed >= 1) ? (Integer) progress[2] : -1;
                    books_completed = (Integer) progress[3];
                    total_books = (Integer) progress[4];
                    
                    if (mTextCallback != null)
                    {
                        mTextCallback.updateProgress(dam_id, chapters_completed, total_chapters, books_completed, total_books);
                    }
                }
                else if ((progress != null) && (progress.length == 2))
                {
                    String dam_id = (String) progress[0];
                    Integer download_state = (Integer) progress[1];
                    
                    if (mTextCallback != null)
                    {
                        mTextCallback.downloadComplete(dam_id, download_state);
                    }
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
        
        
        @Override
        protected void onPostExecute(Integer result)
        {
            Log.d(LOG_TAG, "DOWNLOAD FINISHED.");
            
            int notification_status;
            
            // STATE_DONE maps to a "complete" notice (1); a cancel or any failure code maps to a
            // "canceled" notice (2); STATE_PAUSE or any other value maps to 0, which only removes
            // the ongoing notification.
            if (result == STATE_DONE)
            {
                notification_status = 1;
            }
            else if (result == STATE_CANCEL)
            {
                notification_status = 2;
            }
            else if (result == DOWNLOAD_FAILED_MEMORY)
            {
                notification_status = 2;
            }
            else if (result == DOWNLOAD_FAILED_UNKNOWN)
            {
                notification_status = 2;
            }
            else if (result == DOWNLOAD_FAILED_DATA)
            {
                notification_status = 2;
            }
            else
            {
                notification_status = 0;
            }
            
            // The next text task is started before quitIfDone, so its onPreExecute sets its flag
            // and the service stays alive instead of quitting between downloads.
            startTextDownloads();
            quitIfDone(notification_status);
        }
        
    }
    
    
    /**
     * The result string starts with "success", "fail" or "canceled", and onPostExecute tests it
     * with contains.
     */
    private class DownloadAudioTask extends AsyncTask<Void, Integer, String>
    {
        private String m_dam_id = null;
        private String m_book_id = null;
        private Integer m_chapter = null;
        private boolean mIsDownloading = false;
        
        
        DownloadAudioTask(String dam_id, String book_id, Integer chapter)
        {
            m_dam_id = dam_id;
            m_book_id = book_id;
            m_chapter = chapter;
        }
        
        
        @Override
        protected String doInBackground(Void... params)
        {
            String result = "fail";
            if ((m_dam_id != null) && (m_book_id != null) && (m_chapter != null))
            {
                // Only the first key of the returned map is downloaded; which URL that is depends
                // on the map's key order.
                Map<String, String> audio_urls_map = BibleService.getAudioURLs(DownloadService.this, m_dam_id, m_book_id,
                        m_chapter);
                if (audio_urls_map != null)
                {
                    String[] audio_urls = audio_urls_map.keySet().toArray(new String[0]);
                    if (audio_urls.length > 0)
                    {
                        try
                        {
                            result = downloadFile(audio_urls[0]);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            if (!BibleIs.checkForNetworkConnectivity(DownloadService.this))
                            {
                                // Cancelling from inside doInBackground means onCancelled runs
                                // after it returns, not onPostExecute, so no failure broadcast is
                                // sent.
                                cancel(true);
                            }
                        }
                    }
                }
            }
            return result;
        }
        
        
        private String downloadFile(String url) throws Exception
        {
            // For a URL ending in "/dir/my file.mp3", the prefix ends at "/dir/" and filename is
            // "my file.mp3"; the file is saved locally under that unencoded name.
            String prefix = url.substring(0, url.lastIndexOf("/") + 1);
            String filename = url.substring(url.lastIndexOf("/") + 1);
            // Only the last path segment is URL-encoded; the prefix up to and including the last
            // '/' is kept as given. URLEncoder's '+' for a space becomes "%20", as a path needs.
            String encoded_url = prefix + URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
            String dlpath = BibleIs.GetAppDir() + "Audio/";
            URL u;
            HttpGet httpRequest;
            try
            {
                u = new URL(encoded_url);
                httpRequest = new HttpGet(u.toURI());
            }
            catch (MalformedURLException e2)
            {
                e2.printStackTrace();
                return "fail: " + e2.getLocalizedMessage();
            }
            HttpClient httpclient = new DefaultHttpClient();
            // Network exceptions from execute propagate to doInBackground's catch. Any status
            // other than 200 returns a fail string without touching the disk.
            HttpResponse response = httpclient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() != 200)
            {
                return "fail: HTTP " + response.getStatusLine().getStatusCode();
            }
            HttpEntity entity = response.getEntity();
            // BufferedHttpEntity holds the whole response in memory when the entity is not
            // repeatable, so the length is known. The copy loop below then reads from that buffer.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            double contentLength = (double) bufHttpEntity.getContentLength();
            double contentReceived = 0;
            
            File download = new File(dlpath);
            if (!download.exists())
            {
                download.mkdirs();
            }
            
            // A .nomedia file in the folder keeps Android's media scanner from indexing the audio
            // files; the folder is created first so the file can be placed in it.
            nomedia(dlpath);
            
            InputStream in = null;
            try
            {
                in = bufHttpEntity.getContent();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            if (in == null)
            {
                return "fail: Failed to get input stream";
            }
            
            // Save parts into a file
            File f = new File(dlpath, filename);
            FileOutputStream outfile;
            try
            {
                // An existing file with the same name is overwritten.
                outfile = new FileOutputStream(f);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return "fail: File not found: " + f.getName();
            }
            
            // Read bytes into the buffer
            byte[] buffer = new byte[1024];
            double old_progress = 0;
            // Progress is published each time it has risen by at least 10 points since the last
            // update. For example, updates come near 10, 20 and so on, about ten per file, and
            // none is forced at 100.
            double broadcast_trigger = 10;
            
            try
            {
                while (!isCancelled())
                {
                    int len1 = in.read(buffer);
                    if (len1 == -1)
                    {
                        break;
                    }
                    outfile.write(buffer, 0, len1);
                    contentReceived += (double) len1;
                    double progress = (100 * contentReceived) / contentLength;
                    if ((progress - old_progress) >= broadcast_trigger)
                    {
                        publishProgress((int) Math.round(progress));
                        old_progress = progress;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "fail: " + e.getLocalizedMessage();
            }
            
            try
            {
                outfile.flush();
                outfile.close();
                in.close();
                // On cancel, the partial file is deleted only after both streams are closed.
                if (isCancelled())
                {
                    f.delete();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "fail: " + e.getLocalizedMessage();
            }
            
            // onPostExecute takes the text after the last '/' as the filename to store. The
            // doubled slash, from dlpath already ending in '/', does not affect that.
            return isCancelled() ? "canceled" : "success: Image path = " + dlpath + "/" + filename;
        }
        
        
        private void nomedia(String path)
        {
            File file = new File(path + ".nomedia");
            if (!file.exists())
            {
                try
                {
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        
        public boolean is_downloading()
        {
            return mIsDownloading;
        }
        
        
        @Override
        protected void onPreExecute()
        {
            mIsDownloading = true;
            startDownloadNotification();
        }
        
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            if (progress != null)
            {
                if (progress.length > 0)
                {
                    try
                    {
                        if (mAudioCallback != null)
                        {
                            // The database may return a dam_id shorter than the queued one, and
                            // the missing tail is copied from m_dam_id. For example, a lookup of
                            // "BBBB" against "AAAA11" gives "BBBB11".
                            String adjusted_dam_id = LB_DBStore.getDamIdFromBookId(DownloadService.this, m_dam_id, m_book_id);
                            if (adjusted_dam_id.length() < m_dam_id.length())
                            {
                                adjusted_dam_id += m_dam_id.substring(adjusted_dam_id.length());
                            }
                            mAudioCallback.updateProgress(adjusted_dam_id, m_book_id, m_chapter, progress[0]);
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        
        @Override
        protected void onCancelled()
        {
            // Cancelled tasks skip onPostExecute, so this method clears the flag, starts the next
            // pending chapter and may end the service with a "canceled" notice; the audio callback
            // gets no downloadComplete here.
            mIsDownloading = false;
            startAudioDownloads();
            quitIfDone(2);
        }
        
        
        @Override
        protected void onPostExecute(String result)
        {
            // Defaults to the "canceled" notice, so a null or failed result posts the error notice
            // if the service quits.
            int notification_status = 2;
            String adjusted_dam_id = LB_DBStore.getDamIdFromBookId(DownloadService.this, m_dam_id, m_book_id);
            if (adjusted_dam_id.length() < m_dam_id.length())
            {
                adjusted_dam_id += m_dam_id.substring(adjusted_dam_id.length());
            }
            if (result != null)
            {
                if (result.contains("success"))
                {
                    String filename = result.substring(result.lastIndexOf("/") + 1);
                    LB_DBStore.storeAudioFile(DownloadService.this, adjusted_dam_id, m_book_id, m_chapter, filename);
                    notification_status = 1;
                    
                    Intent broadcast_intent = new Intent("com.mitemex.android.in.bibleis.AUDIO_DOWNLOAD_COMPLETE");
                    broadcast_intent.putExtra("dam_id", adjusted_dam_id);
                    broadcast_intent.putExtra("book_id", m_book_id);
                    broadcast_intent.putExtra("chapter_number", m_chapter);
                    DownloadService.this.sendBroadcast(broadcast_intent);
                    
                }
                else if (result.contains("fail"))
                {
                    // Every "fail" result, including file errors and HTTP status failures, is
                    // reported as a network error broadcast.
                    RestClient.broadcastNetworkError(DownloadService.this);
                }
            }
            
            try
            {
                if (mAudioCallback != null)
                {
                    // The callback is told the download is complete whether it succeeded or
                    // failed, using the same adjusted dam_id as the stored file and broadcast.
                    mAudioCallback.downloadComplete(adjusted_dam_id, m_book_id, m_chapter);
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            // The flag is cleared before startAudioDownloads, so the running count excludes this
            // task and the next pending chapter can start.
            mIsDownloading = false;
            startAudioDownloads();
            quitIfDone(notification_status);
        }
        
    }
    
}
