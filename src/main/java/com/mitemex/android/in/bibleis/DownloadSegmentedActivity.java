/*
 * Lists what can be downloaded for one language and lets the user start, pause or cancel, and
 * delete those downloads, on two flipper pages: audio chapters grouped by book, and the Old and
 * New Testament text. The activity binds to a download service through a binder interface and
 * registers two callback stubs; the service reports progress and completion through them, and
 * those reports are routed into the list adapter. Two background tasks build the row lists, and
 * with them the position maps (text dam id to row, "book_id chapter" to row, book name to row)
 * that the adapter uses to update a single row in place. Requests made before the service is bound
 * wait in two queues that queueDownloads flushes once the connection exists. A static task at the
 * end records audio files that are already on disk.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;
import com.mitemex.android.in.bibleis.utility.SimpleGestureFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DownloadSegmentedActivity extends BibleIsActivity implements View.OnClickListener, SimpleGestureFilter.SimpleGestureListener {

   /**
    * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to differ from
    * each other.
    */
   private static final int DIALOG_CONFIRM_DELETE_TEXT = 282;
   private static final int DIALOG_CONFIRM_DELETE_AUDIO = 283;
   private static final int DIALOG_DATA_WARNING = 284;
   /**
    * Built in onCreate from the "language" intent extra. Both loading tasks and the audio progress
    * callbacks dereference it directly, so they require that extra to have been supplied.
    */
   private Language  m_language = null;
   /**
    * Rows of the audio page, one map of string values per row (name, divider, book_id, dam_id,
    * chapter, download_progress, type, available). The same list object becomes the adapter's
    * data, so setAudioProgress edits what is drawn.
    */
   private ArrayList<Map<String, String>> m_audio_data;
   /**
    * Rows of the text page: one Old Testament row and one New Testament row, rebuilt by
    * GetTextDownloadsTask and edited in place by setTextProgress.
    */
   private ArrayList<Map<String, String>> m_text_data;
   /**
    * Book names in list order, used as the items of the book chooser dialog.
    */
   private ArrayList<String> m_book_names;
   /**
    * Maps a book name to the index of its divider row. The first book has no divider, so it maps
    * to 0.
    */
   private Map<String, Integer> m_book_positions;
   /**
    * Maps "book_id chapter" (for example "GEN 3") to the index of that chapter's row in
    * m_audio_data.
    */
   private Map<String, Integer> m_chapter_positions;
   /**
    * Filled lazily in getView the first time a row has to be inflated.
    */
   LayoutInflater m_inflater = null;
   /**
    * Binder proxy to the download service. It is null until onServiceConnected runs, and every use
    * checks for that.
    */
   private IBibleDownloadService m_download_service = null;
   /**
    * Dam ids of text downloads requested before they could be handed to the service, in request
    * order.
    */
   private ArrayList<String> m_queued_downloads = null;
   /**
    * Pending audio requests, each an array of {String dam_id, String book_id, Integer chapter};
    * queueDownloads casts the elements back in that order.
    */
   private ArrayList<Object[]> m_queued_audio_downloads = null;
   /**
    * Maps a text dam id to its row index in m_text_data, so setTextProgress can find the row.
    */
   private Map<String, Integer> m_dam_id_positions = null;
   /**
    * Entries are space-separated "dam id, book id, chapter" strings. getView tests membership
    * using the first eight characters of the row's dam id.
    */
   private Set<String> m_downloaded_audio_chapters = null;
   /**
    * Name of the book given by the "book_id" extra. Once the audio list loads, the list scrolls to
    * this book if it has rows, and otherwise the text page is shown.
    */
   private String m_book_name = null;
   /**
    * Target of a pending delete, set by the delete button listener and read and cleared by the
    * confirmation dialogs. Audio deletes also use the book and chapter fields below.
    */
   private String m_dam_id_to_delete = null;
   private String m_book_id_to_delete = null;
   private Integer m_chapter_to_delete = null;
   private SimpleGestureFilter mDetector = null;
   /**
    * When true, getView shows delete buttons on downloaded rows. The edit button toggles it.
    */
   private boolean m_edit_mode = false;
   
   /**
    * Passed to the service in onServiceConnected. Each method forwards to the activity method that
    * updates the text list.
    */
   private IDownloadTextActivityCallback mDownloadTextActivityCallback = new IDownloadTextActivityCallback.Stub()
   {
      @Override
      public void updateProgress(String dam_id, int chapters, int maxChapters, int books, int maxBooks) throws RemoteException {
         updateTextProgress(dam_id, chapters, maxChapters, books, maxBooks);
      }
      
      @Override
      public void downloadComplete(String dam_id, int result) throws RemoteException {
         textDownloadComplete(dam_id, result);
      }

      @Override
      public void deleteBible(String damId, boolean dialog) throws RemoteException {
         DownloadSegmentedActivity.this.deleteBible(damId, dialog);
      }
   };
   
   /**
    * Audio counterpart of the text callback, forwarding per-chapter progress and completion to the
    * audio list.
    */
   private IDownloadAudioActivityCallback mDownloadAudioActivityCallback = new IDownloadAudioActivityCallback.Stub()
   {
      @Override
      public void updateProgress(String dam_id, String book_id, int chapter, int progress) throws RemoteException {
         updateAudioProgress(dam_id, book_id, chapter, progress);
      }
      
      @Override
      public void downloadComplete(String dam_id, String book_id, int chapter) throws RemoteException {
         audioDownloadComplete(dam_id, book_id, chapter);
      }
   };

   /**
    * The lists are only loaded after this connection succeeds, so getView can already ask the
    * service whether a row is downloading.
    */
   private ServiceConnection mConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
         // Wraps the raw binder in the typed proxy that all later service calls use.
         m_download_service = IBibleDownloadService.Stub.asInterface(service);
         try {
            m_download_service.registerTextDownloadCallback(mDownloadTextActivityCallback);
            m_download_service.registerAudioDownloadCallback(mDownloadAudioActivityCallback);
            // Sends any downloads requested while the service was still unbound.
            queueDownloads();
            // Both lists are built here and not in onCreate; the audio task may fall back to the
            // text page when it finds nothing.
            new GetAudioDownloadsTask().execute();
            new GetTextDownloadsTask().execute();
            // The audio page is the default page after connecting.
            audioMode();
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      // Drops both callbacks when the service goes away. This runs only if the proxy was set
      // earlier.
      public void onServiceDisconnected(ComponentName className) 
      {
         try {
            if (m_download_service != null) {
               m_download_service.unregisterTextDownloadCallback();
               m_download_service.unregisterAudioDownloadCallback();
            }
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.download_segmented);
      
      // Receives every touch through dispatchTouchEvent and reports swipes back to onSwipe.
      mDetector = new SimpleGestureFilter(this, this);
      ((ImageButton) findViewById(R.id.btn_select_book)).setOnClickListener(this);
      ((ImageButton) findViewById(R.id.btn_select_book)).setVisibility(View.GONE);
      ((Button) findViewById(R.id.button_edit_downloads)).setOnClickListener(this);
      ((Button) findViewById(R.id.btn_seg_audio)).setOnClickListener(this);
      ((Button) findViewById(R.id.btn_seg_text)).setOnClickListener(this);
      m_audio_data = new ArrayList<Map<String, String>>();
      m_text_data = new ArrayList<Map<String, String>>();
  
      Intent intent = getIntent();
      // Without this extra m_language stays null.
      if (intent.hasExtra("language")) {
         m_language = new Language(intent.getStringExtra("language"));
      }
      // The book id is turned into a display name so it can be matched against the names used as
      // keys in m_book_positions.
      if (intent.hasExtra("book_id") && m_language != null) {
         m_book_name = LB_DBStore.getBookName(this, m_language.damId, intent.getStringExtra("book_id"));
      }
      // In a freshly created instance this field is still null, so this always starts and binds
      // the service here.
      if (m_download_service == null) {
         startDownloadService(); // Connection will complete, then the audio mode will start
      }
      
      // The flag defaults to true, so the warning shows until the dialog's checkbox stores false.
      SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
      if (sp.getBoolean("show_data_warning", true)) {
         showDialog(DIALOG_DATA_WARNING);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /* When the orientation changes, onConfigurationChanged() receives this call.
    * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }
   
   /**
    * Shows page 0 (audio) and slides it in from the left. The disabled segment button marks the
    * current page.
    */
   protected void audioMode() {
      ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
      Button btn_seg_audio = (Button) findViewById(R.id.btn_seg_audio);
      Button btn_seg_text = (Button) findViewById(R.id.btn_seg_text);
      ImageButton btn_select_book = (ImageButton) findViewById(R.id.btn_select_book);
      
      // The chooser is shown only when the audio task has produced at least one book name; before
      // the task runs the list is null.
      if (btn_select_book != null && m_book_names != null && !m_book_names.isEmpty()) {
         btn_select_book.setVisibility(View.VISIBLE);
      }
      btn_seg_audio.setEnabled(false);
      btn_seg_text.setEnabled(true);
      flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_in_from_left));
      flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_out_to_right));
      flipper.setDisplayedChild(0);
   }
   
   /**
    * Shows page 1 (text) and slides it in from the right. The book chooser applies only to audio,
    * so it is hidden here.
    */
   protected void textMode() {
      ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
      Button btn_seg_audio = (Button) findViewById(R.id.btn_seg_audio);
      Button btn_seg_text = (Button) findViewById(R.id.btn_seg_text);
      ImageButton btn_select_book = (ImageButton) findViewById(R.id.btn_select_book);
      
      if (btn_select_book != null) {
         btn_select_book.setVisibility(View.GONE);
      }
      btn_seg_audio.setEnabled(true);
      btn_seg_text.setEnabled(false);
      flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_in_from_right));
      flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_out_to_left));
      flipper.setDisplayedChild(1);
   }
   
   /**
    * Display a list of book names so the user can jump to a particular book in the audio list
    */
   protected void showBookList() {
      // The dialog items are the book names in list order. Choosing one makes the audio list
      // adapter scroll through m_book_positions.
      final CharSequence[] items = m_book_names.toArray(new CharSequence[0]);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_choose_book)));
      builder.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
              ListView listview = (ListView) findViewById(R.id.audio_downloads_list);
              DownloadItemAdapter adapter = null;
              if (listview != null) {
                 adapter = (DownloadItemAdapter) listview.getAdapter();
              }
              if (adapter != null) {
                 String book_name = items[item].toString();
                 adapter.scrollToBook(book_name);
              }
          }
      });
      AlertDialog alert = builder.create();
      alert.show();
   }

   /**
    * Queues one chapter, then either starts the service (the connection flushes the queue) or
    * flushes the queue now. Finally the row is set to 0 progress, so it shows a progress bar at
    * once.
    */
   protected void downloadAudio(String dam_id, String book_id, int chapter) {
      if (m_queued_audio_downloads == null) {
         m_queued_audio_downloads = new ArrayList<Object[]>();
      }
      // The int chapter is autoboxed to Integer, which is the type queueDownloads casts element 2
      // back to.
      m_queued_audio_downloads.add(new Object[] { dam_id, book_id, chapter });
      if (m_download_service == null) {
         startDownloadService();
      } else {
         queueDownloads();
      }
      updateAudioProgress(dam_id, book_id, chapter, 0);
   }
   
   /**
    * Same queueing as downloadAudio, but for a whole text volume. The row's progress is set to 0
    * by the download button listener before this call.
    */
   protected void downloadText(String dam_id) {
      if (m_queued_downloads == null) {
         m_queued_downloads = new ArrayList<String>();
      }
      m_queued_downloads.add(dam_id);
      if (m_download_service == null) {
         startDownloadService();
      } else {
         queueDownloads();
      }
   }
   
   /**
    * Drains the text queue front to back into the service, asks it to start text downloads (even
    * if nothing was queued), then drains the audio queue. It does nothing while the service is
    * unbound.
    */
   protected void queueDownloads() {
      if (m_download_service != null) {
         try {
            while (m_queued_downloads != null && !m_queued_downloads.isEmpty()) {
               // Each dam id leaves the local queue just before it is sent. If the service throws,
               // the remaining ids stay queued for the next call.
               m_download_service.queueDownload(m_queued_downloads.remove(0));
            }
            m_download_service.startTextDownloads();
            while (m_queued_audio_downloads != null && !m_queued_audio_downloads.isEmpty()) {
               Object[] info = m_queued_audio_downloads.remove(0);
               if (info != null) {
                  try {
                     // Entries with the wrong length or element types are dropped without being
                     // sent.
                     if (info.length == 3) {
                        String dam_id = (String) info[0];
                        String book_id = (String) info[1];
                        Integer chapter = (Integer) info[2];
                        m_download_service.queueAudioDownload(dam_id, book_id, chapter);
                     }
                  } catch (ClassCastException e) {
                     e.printStackTrace();
                  }
               }
            }
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Starting the service as well as binding keeps it running after unbindService in onDestroy;
    * BIND_AUTO_CREATE creates it if needed.
    */
   private void startDownloadService() {
      Intent i = new Intent(this, DownloadService.class);
      startService(i);
      bindService(i, mConnection, Context.BIND_AUTO_CREATE);
   }
   
   /**
    * Turns a progress report into a percentage for the text row. When chapter counts are given
    * (both at least 0) they are used, otherwise book counts. Example: 30 of 120 chapters gives
    * round(25.0) = 25, and 3 of 27 books gives round(11.11) = 11.
    */
   protected void updateTextProgress(String dam_id, int chapters, int maxChapters, int books, int maxBooks) {
      int progress;
      ListView listview = (ListView) findViewById(R.id.text_downloads_list);
      DownloadItemAdapter adapter = null;
      if (listview != null) {
         adapter = (DownloadItemAdapter) listview.getAdapter();
      }
      if (adapter != null) {
         if (chapters >= 0 && maxChapters >= 0) {
            progress = (int) Math.round((((double) chapters / maxChapters) * 100));
         } else {
            progress = (int) Math.round((((double) books / maxBooks) * 100));
         }
         adapter.setTextProgress(dam_id, progress);
      }
   }
   
   /**
    * Called by the service through the text callback. The delete itself runs in
    * DownloadsActivity's task, which receives this activity, the dam id and the dialog flag.
    */
   protected void deleteBible(String dam_id, boolean dialog) {
      new DownloadsActivity.DeleteBibleTask().execute(this, dam_id, dialog);
   }
   
   /**
    * Looks up the stored file name for the chapter, deletes that file under the app's Audio folder
    * if it exists, and then removes the database record. With no stored name, nothing is changed.
    */
   protected void deleteAudioChapter(String dam_id, String book_id, Integer chapter) {
      String filename = LB_DBStore.getAudioFile(this, dam_id, book_id, chapter);
      if (filename != null && !filename.equals("")) {
         String path = BibleIs.GetAppDir()+"Audio/"+filename;
         File file = new File(path);
         if (file.exists()) {
            file.delete();
         }
         // The record is removed even when the file was already gone, so the chapter no longer
         // counts as downloaded.
         LB_DBStore.removeAudioFiles(this, dam_id, book_id, chapter);
      }

   }
   
   protected void textDownloadComplete(String dam_id, int result) {
      ListView listview = (ListView) findViewById(R.id.text_downloads_list);
      DownloadItemAdapter adapter = null;
      if (listview != null) {
         adapter = (DownloadItemAdapter) listview.getAdapter();
      }
      if (adapter != null) {
         // STATE_DONE sets the row to fully downloaded (100), and STATE_CANCEL resets it to -1,
         // which shows the download button again. Any other result leaves the progress unchanged.
         if (result == DownloadService.STATE_DONE) {
            adapter.setTextProgress(dam_id, 100);
         } else if (result == DownloadService.STATE_CANCEL){
            adapter.setTextProgress(dam_id, -1);
         }
      }
   }
   
   /**
    * Updates one chapter row, but only if the reporting dam id matches, in its first eight
    * characters, the language's adjusted dam id for that book. Reports for other volumes are
    * therefore ignored.
    */
   protected void updateAudioProgress(String dam_id, String book_id, int chapter, int progress) {
      ListView listview = (ListView) findViewById(R.id.audio_downloads_list);
      DownloadItemAdapter adapter = null;
      if (listview != null) {
         adapter = (DownloadItemAdapter) listview.getAdapter();
      }
      String adjusted_dam_id = m_language.getAdjustedDamId(this, book_id);
      // Both length checks guard the substring(0, 8) calls, which need at least eight characters.
      if (dam_id != null && dam_id.length() > 7 && adjusted_dam_id != null
            && adjusted_dam_id.length() > 7 && adapter != null
            && dam_id.substring(0, 8).equals(adjusted_dam_id.substring(0, 8))) {
         adapter.setAudioProgress(book_id, chapter, progress);
      }
   }
   
   /**
    * Clears the chapter's progress (-1 hides the progress bar), then reloads the
    * downloaded-chapter set that getView uses to draw the row as downloaded.
    */
   protected void audioDownloadComplete(String dam_id, String book_id, int chapter) {
      ListView listview = (ListView) findViewById(R.id.audio_downloads_list);
      DownloadItemAdapter adapter = null;
      if (listview != null) {
         adapter = (DownloadItemAdapter) listview.getAdapter();
      }
      String adjusted_dam_id = m_language.getAdjustedDamId(this, book_id);
      if (dam_id != null && dam_id.length() > 7 && adjusted_dam_id != null
            && adjusted_dam_id.length() > 7 && adapter != null
            && dam_id.substring(0, 8).equals(adjusted_dam_id.substring(0, 8))) {
         adapter.setAudioProgress(book_id, chapter, -1);
      }
      m_downloaded_audio_chapters = LB_DBStore.getDownloadedAudioChapters(this);
   }

   /**
    * Builds the two text rows, Old and New Testament, on a background thread. For each it derives
    * the testament dam id and a download percentage from local and total chapter counts.
    */
   private class GetTextDownloadsTask extends AsyncTask<Void, Void, ArrayList<Map<String, String>>> {
      @Override
      protected ArrayList<Map<String, String>> doInBackground(Void... params) {
         // Both fields are replaced, not cleared. The new list reaches the adapter in
         // onPostExecute, after which setTextProgress edits the list that is on screen.
         m_dam_id_positions = new HashMap<String, Integer>();
         m_text_data = new ArrayList<Map<String, String>>();
         
         Map<String, String> ot_row = new HashMap<String, String>();
         ot_row.put("name", getString(R.string.txt_old_testament));
         ot_row.put("available", m_language.hasOTScripture ? "true" : "false");
         // The root is the first six characters of the language's dam id, then "O", then its
         // eighth character (index 7). The language dam id must therefore be at least eight
         // characters long.
         String dam_id = LB_DBStore.getDamIdFromRoot(DownloadSegmentedActivity.this,
               m_language.damId.substring(0, 6) + "O" + m_language.damId.charAt(7), true);
         ot_row.put("dam_id", dam_id);
         ot_row.put("type", "text");
         // -1 means nothing is downloaded locally, and getView then shows the download button.
         int download_progress = -1;
         int n_chapters_downloaded = LB_DBStore.getNLocalChapters(DownloadSegmentedActivity.this, dam_id);
         if (n_chapters_downloaded > 0) {
            int n_total_chapters = LB_DBStore.getNChapters(DownloadSegmentedActivity.this, dam_id);
            if (n_total_chapters > 0) {
               // Truncated percentage of chapters stored locally. Example: 30 of 60 gives 50, and
               // 59 of 60 gives 98 (98.33 truncated), so only a complete volume reaches the 100
               // that getView treats as downloaded.
               download_progress = (int) (100 * ((double) n_chapters_downloaded / n_total_chapters));
            }
         }
         ot_row.put("download_progress", String.valueOf(download_progress));
         // The index is recorded before the add, so it equals the position the row is about to
         // take.
         m_dam_id_positions.put(dam_id, m_text_data.size());
         m_text_data.add(ot_row);
         
         Map<String, String> nt_row = new HashMap<String, String>();
         nt_row.put("name", getString(R.string.txt_new_testament));
         nt_row.put("available", m_language.hasNTScripture ? "true" : "false");
         // Same derivation as the Old Testament row, with "N" in the seventh position.
         dam_id = LB_DBStore.getDamIdFromRoot(DownloadSegmentedActivity.this,
               m_language.damId.substring(0, 6) + "N" + m_language.damId.charAt(7), true);
         nt_row.put("dam_id", dam_id);
         nt_row.put("type", "text");
         download_progress = -1;
         n_chapters_downloaded = LB_DBStore.getNLocalChapters(DownloadSegmentedActivity.this, dam_id);
         if (n_chapters_downloaded > 0) {
            int n_total_chapters = LB_DBStore.getNChapters(DownloadSegmentedActivity.this, dam_id);
            if (n_total_chapters > 0) {
               download_progress = (int) (100 * ((double) n_chapters_downloaded / n_total_chapters));
            }
         }
         nt_row.put("download_progress", String.valueOf(download_progress));
         m_dam_id_positions.put(dam_id, m_text_data.size());
         m_text_data.add(nt_row);
         
         return m_text_data;
      }

      @Override
      protected void onPreExecute() {
         // The spinner appears only on the first load, while the list is still empty. A text
         // colour of 0 is fully transparent and hides the button label meanwhile.
         if (m_text_data.isEmpty()) {
            ((Button) findViewById(R.id.btn_seg_text)).setTextColor(0);
            ((ProgressBar) findViewById(R.id.text_load_progress)).setVisibility(View.VISIBLE);
         }
         ListView lv = (ListView) findViewById(R.id.text_downloads_list);
         // Clears the adapter so rows from an earlier load are not drawn while the list is
         // rebuilt.
         lv.setAdapter(null);
      }

      @Override
      protected void onPostExecute(ArrayList<Map<String, String>> data) {
         if (data.isEmpty()) {
            View empty_view = findViewById(R.id.no_text_downloads);
            ListView list_view = (ListView) findViewById(R.id.text_downloads_list);
            if (list_view != null) {
               list_view.setAdapter(null);
               list_view.setVisibility(View.INVISIBLE);
            }
            if (empty_view != null) {
               empty_view.setVisibility(View.VISIBLE);
            }
         } else {
            // The from/to arrays satisfy SimpleAdapter's constructor; the overridden getView fills
            // every field itself.
            DownloadItemAdapter adapter = new DownloadItemAdapter(
                  DownloadSegmentedActivity.this, data, R.layout.download_list_item,
                  new String[] { "name", "size" }, new int[] {
                        R.id.download_name, R.id.download_size });
            ListView listview = (ListView) findViewById(R.id.text_downloads_list);
            listview.setAdapter(adapter);
         }
         ((Button) findViewById(R.id.btn_seg_text)).setTextColor(0xffffffff);
         ((ProgressBar) findViewById(R.id.text_load_progress)).setVisibility(View.GONE);
      }
   }

   /**
    * Builds the audio rows. It asks the server for the Old and New Testament book lists and makes
    * one divider row per book (except the first) and one row per chapter. If the server returns no
    * books, it lists only the chapters already downloaded for this language.
    */
   private class GetAudioDownloadsTask extends AsyncTask<Void, Void, ArrayList<Map<String, String>>> {
      @Override
      protected ArrayList<Map<String, String>> doInBackground(Void... params) {
         m_audio_data = new ArrayList<Map<String, String>>();
         m_book_positions = new HashMap<String, Integer>();
         m_chapter_positions = new HashMap<String, Integer>();
         m_book_names = new ArrayList<String>();
         // Loaded first, so the fallback below can use it and getView can mark downloaded
         // chapters.
         m_downloaded_audio_chapters = LB_DBStore.getDownloadedAudioChapters(DownloadSegmentedActivity.this);

         JSONArray books = new JSONArray();
         // The length check guards substring(0, 6). A shorter dam id skips the server and goes
         // straight to the fallback.
         if (m_language.damId.length() > 5) {
            if (m_language.hasOTAudio) {
               // Testament book lists are requested with the six-character root plus "O" or "N".
               JSONArray ot_books = RestClient.CallFunction(DownloadSegmentedActivity.this, "library/book", new String[]{"dam_id"}, new String[]{m_language.damId.substring(0, 6)+"O"});
               books.addAll(ot_books);
            }
            if (m_language.hasNTAudio) {
               JSONArray nt_books = RestClient.CallFunction(DownloadSegmentedActivity.this, "library/book", new String[]{"dam_id"}, new String[]{m_language.damId.substring(0, 6)+"N"});
               books.addAll(nt_books);
            }
         }
         if (books.isEmpty()) {
            String language_dam_id = null;
            if (m_language != null) {
               language_dam_id = m_language.damId;
            }
            // Fallback rows get no dividers and no m_book_positions or m_book_names entries. The
            // chooser then has no items, and a book passed in the intent sends the user to the
            // text page.
            for (String downloaded_chapter : m_downloaded_audio_chapters) {
               // Entries with fewer than three space-separated parts are skipped.
               String[] downloaded_chapter_arr = downloaded_chapter.split(" ");
               if (downloaded_chapter_arr.length > 2) {
                  String dam_id = downloaded_chapter_arr[0];
                  String book_id = downloaded_chapter_arr[1];
                  String chapter_str = downloaded_chapter_arr[2];
                  // Keeps only chapters whose dam id shares its first six characters with the
                  // language's dam id. This assumes both ids are at least six characters long and
                  // that m_language is set, because language_dam_id is dereferenced here.
                  if (dam_id.substring(0, 6).equals(language_dam_id.substring(0, 6))) {
                     try {
                        // Entries whose chapter is not a number are skipped silently.
                        Integer chapter = Integer.parseInt(chapter_str);
                        String book_name = LB_DBStore.getBookName(DownloadSegmentedActivity.this, dam_id, book_id);
                        Map<String, String> m = new HashMap<String, String>();
                        m.put("name", book_name+" "+chapter_str);
                        m.put("divider", "false");
                        m.put("book_name", book_name);
                        m.put("book_id", book_id);
                        m.put("dam_id", m_language.getAdjustedDamId(DownloadSegmentedActivity.this, book_id));
                        m.put("chapter", String.valueOf(chapter));
                        m.put("download_progress", "-1");
                        m.put("type", "audio");
                        m.put("available", "true");
                        m_audio_data.add(m);
                        // Registers the row under "book_id chapter" so progress callbacks can find
                        // it.
                        m_chapter_positions.put(book_id+" "+chapter_str, m_audio_data.size() - 1);
                     } catch (NumberFormatException e) { }
                  }
               }
            }
         } else {
            // The fetched book list is handed to LB_DBStore before the rows are built.
            LB_DBStore.storeBooks(DownloadSegmentedActivity.this, books);
            for (int i = 0; i < books.size(); i++) {
               Object obj = books.get(i);
               if(obj instanceof JSONObject) {
                  Map<String, String> m = new HashMap<String, String>();
                  JSONObject book = (JSONObject) obj;
                  String book_name = book.getString("book_name");
                  String book_id = book.getString("book_id");
                  String adjusted_dam_id = m_language.getAdjustedDamId(DownloadSegmentedActivity.this, book_id);
                  try {
                     Integer n_chapters = Integer.parseInt(book.getString("number_of_chapters"));
                     // The first book gets no divider row. Example: GEN with 50 chapters then EXO
                     // gives GEN chapter rows 0 to 49, the EXO divider at 50 and EXO chapter rows
                     // from 51.
                     if (i > 0) {
                        m.put("name", book_name);
                        m.put("divider", "true");
                        m.put("book_name", book_name);
                        m.put("book_id", book_id);
                        m.put("dam_id", adjusted_dam_id);
                        m_audio_data.add(m);
                     }
                     // For the first book the list is still empty, so it maps to 0. Later books
                     // map to the divider just added, for example EXO to 50.
                     m_book_positions.put(book_name, m_audio_data.size() > 0 ? m_audio_data.size() - 1 : 0);
                     m_book_names.add(book_name);
                     // Chapters are numbered from 1 up to number_of_chapters. A count that does
                     // not parse is logged and the book's chapter rows are skipped.
                     for (int j = 1; j <= n_chapters; j++) {
                        Map<String, String> chapter_row = new HashMap<String, String>();
                        String chapter_str = book_name+" "+String.valueOf(j);
                        chapter_row.put("name", chapter_str);
                        chapter_row.put("divider", "false");
                        chapter_row.put("book_name", book_name);
                        chapter_row.put("book_id", book_id);
                        chapter_row.put("dam_id", adjusted_dam_id);
                        chapter_row.put("chapter", String.valueOf(j));
                        chapter_row.put("download_progress", "-1");
                        chapter_row.put("type", "audio");
                        chapter_row.put("available", "true");
                        m_audio_data.add(chapter_row);
                        // The key uses the book id, not the display name, matching the key built
                        // in setAudioProgress.
                        m_chapter_positions.put(book_id+" "+String.valueOf(j), m_audio_data.size() - 1);
                     }
                  } catch (NumberFormatException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
         return m_audio_data;
      }

      @Override
      protected void onPreExecute() {
         ((ImageButton) findViewById(R.id.btn_select_book)).setVisibility(View.GONE);
         // As in the text task, the spinner is only used on the first load.
         if (m_audio_data.isEmpty()) {
            ((Button) findViewById(R.id.btn_seg_audio)).setTextColor(0);
            ((ProgressBar) findViewById(R.id.audio_load_progress)).setVisibility(View.VISIBLE);
         }
      }

      @Override
      protected void onPostExecute(ArrayList<Map<String, String>> data) {
         // With no rows at all, the empty view replaces the list and the text page is shown
         // instead.
         ListView list_view = (ListView) findViewById(R.id.audio_downloads_list);
         if (data.isEmpty()) { // No audio on server, none downloaded
            View empty_view = findViewById(R.id.no_audio_downloads);
            if (list_view != null) {
               list_view.setAdapter(null);
               list_view.setVisibility(View.INVISIBLE);
            }
            if (empty_view != null) {
               empty_view.setVisibility(View.VISIBLE);
            }
            textMode();
         } else {
            // A new adapter wraps the freshly built m_audio_data, so the position maps built in
            // the same run match its indices.
            DownloadItemAdapter adapter = new DownloadItemAdapter(DownloadSegmentedActivity.this, data, 
                  R.layout.download_list_item, new String[] { "name", "size" }, new int[] { R.id.download_name, R.id.download_size });
            list_view.setAdapter(adapter);
            if (m_book_name != null) { // a book_id was passed in the intent
               if (adapter.containsBook(m_book_name)) {
                  adapter.scrollToBook(m_book_name);
               } else {
                  textMode();
               }
            }
            // Lets the buttons inside each row take focus and clicks.
            list_view.setItemsCanFocus(true);
         }
         ((Button) findViewById(R.id.btn_seg_audio)).setTextColor(0xffffffff);
         ((ProgressBar) findViewById(R.id.audio_load_progress)).setVisibility(View.GONE);
         ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
         if (flipper != null && flipper.getDisplayedChild() == 0) { // show the select book button if we're looking at the audio list
            ((ImageButton) findViewById(R.id.btn_select_book)).setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialogs created through showDialog are built once per id and then reused. The delete
      // dialogs therefore read their targets from fields at click time rather than capturing
      // values.
      Dialog dialog = null;
      AlertDialog.Builder builder;
      switch(id) {
         case DIALOG_CONFIRM_DELETE_TEXT:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_warning_exclamation)))
                   .setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_delete_bible)))
                   .setCancelable(false)
                   .setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        // The field can be null if the dialog is reused after a delete already
                        // consumed it.
                        if (m_dam_id_to_delete != null) {
                           // Reloads the text rows once the delete task finishes, so the deleted
                           // volume shows its download button again.
                           Runnable reload_callback = new Runnable() {
                              @Override
                              public void run() {
                                 new GetTextDownloadsTask().execute();
                              }
                           };
                           new DownloadsActivity.DeleteBibleTask(reload_callback).execute(DownloadSegmentedActivity.this, m_dam_id_to_delete, true, false);
                           // Cleared at once so a second tap on a reused dialog does nothing.
                           m_dam_id_to_delete = null;
                        }
                     }
                   })
                   .setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                   });
            dialog = builder.create();
            break;
         case DIALOG_CONFIRM_DELETE_AUDIO:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_warning_exclamation)))
                   .setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_delete_audio)))
                   .setCancelable(false)
                   .setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        // All three parts are needed to locate the stored file and its record.
                        if (m_dam_id_to_delete != null && m_book_id_to_delete != null && m_chapter_to_delete != null) {
                           deleteAudioChapter(m_dam_id_to_delete, m_book_id_to_delete, m_chapter_to_delete);
                           m_dam_id_to_delete = null;
                           m_book_id_to_delete = null;
                           m_chapter_to_delete = null;
                           // The reload rereads the downloaded-chapter set, so the deleted chapter
                           // shows as not downloaded.
                           new GetAudioDownloadsTask().execute();
                        }
                     }
                   })
                   .setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                   });
            dialog = builder.create();
            break;
         case DIALOG_DATA_WARNING:
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
            // The custom layout carries the warning text and the "do not show again" checkbox.
            View layout = inflater.inflate(R.layout.dialog_data_warning, (ViewGroup) findViewById(R.id.dialog_data_warning_root)); 
            builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setTitle(R.string.ttl_warning_exclamation);
            builder.setNeutralButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            });
            CheckBox chk_data_warning = (CheckBox) layout.findViewById(R.id.chk_data_warning);
            if (chk_data_warning != null) {
               // Stores the inverse of the checkbox: checked means the warning will not show on
               // the next onCreate.
               chk_data_warning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                  @Override
                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                     SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
                     SharedPreferences.Editor sp_edit = sp.edit();
                     sp_edit.putBoolean("show_data_warning", !isChecked);
                     // commit writes synchronously, so the choice is saved before the dialog can
                     // close.
                     sp_edit.commit();
                  }
               });
            }
            dialog = builder.create();
            break;
      }
      return dialog;
   }
   
   /**
    * Switches the edit button label between done and edit, stores the flag, and redraws both lists
    * so getView applies the new delete button visibility.
    */
   private void setEditMode(boolean edit_mode) {
      Button button_edit_downloads = (Button) findViewById(R.id.button_edit_downloads);
      if (button_edit_downloads != null) {
         button_edit_downloads.setText(edit_mode ? R.string.txt_done : R.string.txt_edit);
      }
      m_edit_mode = edit_mode;
      allowEditMode(false);
      ListView audio_downloads_list = (ListView) findViewById(R.id.audio_downloads_list);
      if (audio_downloads_list != null) {
         DownloadItemAdapter adapter = (DownloadItemAdapter) audio_downloads_list.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
      ListView text_downloads_list = (ListView) findViewById(R.id.text_downloads_list);
      if (text_downloads_list != null) {
         DownloadItemAdapter adapter = (DownloadItemAdapter) text_downloads_list.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private void allowEditMode(boolean allow) {
   }
   
   @Override 
   protected void onDestroy() {
      super.onDestroy();
      // Callbacks are unregistered before unbinding. The started service keeps running afterwards.
      if (m_download_service != null) {
         try {
            m_download_service.unregisterTextDownloadCallback();
            m_download_service.unregisterAudioDownloadCallback();
         } catch (RemoteException e) {
            e.printStackTrace();
         }
         unbindService(mConnection);
      }
   }
   
   @Override
   public void onClick(View v) {
      // Routes the segment buttons, the book chooser and the edit toggle. Other views do nothing.
      switch(v.getId()) {
         case R.id.btn_seg_audio:
            audioMode();
            break;
         case R.id.btn_seg_text:
            textMode();
            break;
         case R.id.btn_select_book:
            showBookList();
            break;
         case R.id.button_edit_downloads:
            setEditMode(!m_edit_mode);
            break;
      }
   }
   
   /**
    * Draws download rows from the row maps itself instead of using SimpleAdapter's binding,
    * choosing a divider or an item layout per row. It stores each row's dam id, type, book and
    * chapter in button tags that the three listeners read. It also edits the activity's row lists
    * and position maps in place to show progress, and keeps the attached book header in step with
    * the audio list's scroll position.
    */
   private class DownloadItemAdapter extends SimpleAdapter {

      /**
       * Reads the tag that getView set on the download button. Text rows carry no book or chapter,
       * so "" and 0 are used.
       */
      View.OnClickListener m_download_button_listener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Map) {
               @SuppressWarnings("unchecked")
               Map<String, Object> btn_tag = (Map<String, Object>) tag;
               if (btn_tag != null && btn_tag.containsKey("dam_id") && btn_tag.containsKey("type")) {
                  try {
                     String dam_id = (String) btn_tag.get("dam_id");
                     String type = (String) btn_tag.get("type");
                     String book_id = btn_tag.containsKey("book_id") ? (String) btn_tag.get("book_id") : "";
                     Integer chapter = btn_tag.containsKey("chapter") ? (Integer) btn_tag.get("chapter") : 0;
                     if (type.equals("audio")) {
                        downloadAudio(dam_id, book_id, chapter);
                     } else if (type.equals("text")) {
                        ListView listview = (ListView) findViewById(R.id.text_downloads_list);
                        DownloadItemAdapter adapter = null;
                        if (listview != null) {
                           adapter = (DownloadItemAdapter) listview.getAdapter();
                        }
                        if (adapter != null) {
                           adapter.setTextProgress(dam_id, 0);
                        }
                        downloadText(dam_id);
                     }
                  } catch (ClassCastException e) { 
                     e.printStackTrace(); 
                  }
               }
            }
         }
      };
      
      /**
       * For text rows this button toggles pause and resume and flips the tag's is_downloading
       * flag. Because the tag map is the one stored on the button, the next tap sees the new
       * state. For audio rows it cancels the chapter's download and returns the row to its
       * download button.
       */
      View.OnClickListener m_pause_button_listener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Only the pause button inside a progress layout is handled.
            if (!(v instanceof ImageButton) || !(v.getId() == R.id.download_item_pause_button)) {
               return;
            }
            ImageButton btn = (ImageButton) v;
            Object tag = btn.getTag();
            try {
               @SuppressWarnings("unchecked")
               Map<String, Object> tag_map = (Map<String, Object>) tag;
               if (tag_map != null && tag_map.containsKey("dam_id") && tag_map.containsKey("type")) {
                  String type = (String) tag_map.get("type");
                  String dam_id = (String) tag_map.get("dam_id");
                  Boolean is_downloading = (Boolean) tag_map.get("is_downloading");
                  if (m_download_service != null) {
                     try {
                        if (type.equals("text")) {
                           // A null is_downloading throws here and is caught by the outer catch,
                           // leaving the button unchanged.
                           if (is_downloading) {
                              m_download_service.pauseDownload(dam_id);
                              btn.setBackgroundResource(R.drawable.btn_resume);
                           } else {
                              m_download_service.resumeDownload(dam_id);
                              btn.setBackgroundResource(R.drawable.btn_pause);
                           }
                           tag_map.put("is_downloading", !is_downloading);
                        } else if (type.equals("audio")) {
                           if (tag_map.containsKey("book_id") && tag_map.containsKey("chapter")) {
                              String book_id = (String) tag_map.get("book_id");
                              Integer chapter = (Integer) tag_map.get("chapter");
                              m_download_service.cancelAudioDownload(dam_id, book_id, chapter);
                              // -1 hides the progress bar and shows the download button again.
                              setAudioProgress(book_id, chapter, -1);
                           }
                        }
                     } catch (RemoteException e) {
                        e.printStackTrace();
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      };
      
      /**
       * Records what to delete in the activity's fields and opens the matching confirmation
       * dialog. The actual delete happens in the dialog's positive button.
       */
      View.OnClickListener m_delete_button_listener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Map) {
               @SuppressWarnings("unchecked")
               Map<String, Object> btn_tag = (Map<String, Object>) tag;
               if (btn_tag.containsKey("dam_id") && btn_tag.containsKey("type")) {
                  String type = (String) btn_tag.get("type");
                  String dam_id = (String) btn_tag.get("dam_id");
                  if (type.equals("text")) {
                     m_dam_id_to_delete = dam_id;
                     showDialog(DIALOG_CONFIRM_DELETE_TEXT);
                  } else if (type.equals("audio")) {
                     m_dam_id_to_delete = dam_id;
                     m_book_id_to_delete = (String) btn_tag.get("book_id");
                     m_chapter_to_delete = (Integer) btn_tag.get("chapter");
                     showDialog(DIALOG_CONFIRM_DELETE_AUDIO);
                  }
               }
            }
         }
      };
      
      public DownloadItemAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to) {
         super(context, data, resource, from, to);
      }

      @SuppressWarnings("unchecked")
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View row = convertView;
         
         String name = "";
         String book_name = "";
         String size = "";
         String book_id = "";
         String dam_id = "";
         String type = "";
         Integer chapter = null;
         Integer download_progress = null;
         Boolean available = false;
         Boolean divider = false;

         try {
            Map<String, String> item = (Map<String, String>) getItem(position);
            if (item.containsKey("name")) name = item.get("name");
            if (item.containsKey("book_name")) book_name = item.get("book_name");
            if (item.containsKey("divider")) divider = Boolean.valueOf(item.get("divider")).booleanValue();
            if (item.containsKey("book_id")) book_id = item.get("book_id");
            if (item.containsKey("dam_id")) dam_id = item.get("dam_id");
            if (item.containsKey("type")) type = item.get("type");
            try {
               if (item.containsKey("download_progress")) {
                  download_progress = Integer.parseInt(item.get("download_progress"));
               }
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
            if (item.containsKey("size")) size = item.get("size");
            if (item.containsKey("available")) available = Boolean.valueOf(item.get("available")).booleanValue();
            try {
               if (item.containsKey("chapter")) {
                  chapter = Integer.parseInt(item.get("chapter"));
               }
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         } catch (ClassCastException e) {
            e.printStackTrace();
         }

         // A recycled row is reused only if its root id matches the layout needed. Otherwise a
         // fresh divider or item layout is inflated, so the two kinds never mix.
         int row_id = (row == null) ? -1 : row.getId();
         if (divider) { // This is a book title row
            if (row_id != R.id.download_list_divider) {
               if (m_inflater == null) {
                  m_inflater = getLayoutInflater();
               }
               row = m_inflater.inflate(R.layout.download_list_divider, parent, false);
            }
            ((TextView) row.findViewById(R.id.book_name)).setText(book_name);
         } else {
            if (row_id != R.id.download_list_item) {
               if (m_inflater == null) {
                  m_inflater = getLayoutInflater();
               }
               row = m_inflater.inflate(R.layout.download_list_item, parent, false);
            }
            TextView download_name = (TextView) row.findViewById(R.id.download_name);
            TextView download_size = (TextView) row.findViewById(R.id.download_size);
            ImageButton download_button = (ImageButton) row.findViewById(R.id.item_download_button);
            LinearLayout not_available_layout = (LinearLayout) row.findViewById(R.id.download_not_available);
            LinearLayout progress_layout = (LinearLayout) row.findViewById(R.id.item_download_progress_layout);
            ImageButton pause_button = null;
            if (progress_layout != null) {
               pause_button = (ImageButton) progress_layout.findViewById(R.id.download_item_pause_button);
            }
            ImageButton download_item_delete_button = (ImageButton) row.findViewById(R.id.download_item_delete_button);

            download_name.setText(name);
            download_size.setText(size);
            // Rows marked unavailable show only the not-available notice. Available rows show
            // download, progress or downloaded state.
            if (available) {
               not_available_layout.setVisibility(View.GONE);
               // Tags are set only for rows that have both a dam id and a type. Button tags from a
               // recycled row are otherwise left in place.
               if (!dam_id.equals("") && !type.equals("")) {
                  Map<String, Object> tag = new HashMap<String, Object>();
                  tag.put("dam_id", dam_id);
                  tag.put("type", type);
                  if (!book_id.equals("")) {
                     tag.put("book_id", book_id);
                  }
                  if (chapter != null) {
                     tag.put("chapter", chapter);
                  }
                  download_button.setTag(tag);
                  row.setTag(tag);
                  boolean is_downloaded = false;
                  boolean is_downloading = false;
                  // A text volume counts as downloaded only at exactly 100 percent. Only a volume
                  // that is not yet complete is checked with the service.
                  if (type.equals("text")) {
                     is_downloaded = (download_progress != null && download_progress.intValue() == 100);
                     if (!is_downloaded && m_download_service != null) {
                        try {
                           is_downloading = m_download_service.isCurrentlyDownloadingText(dam_id);
                        } catch (RemoteException e) {
                           e.printStackTrace();
                        }
                     }
                  } else if (type.equals("audio")) {
                     // The key is the first eight characters of the dam id, then the book id, then
                     // the chapter, joined by spaces; book GEN chapter 3 gives the eight-character
                     // prefix followed by " GEN 3".
                     is_downloaded = m_downloaded_audio_chapters.contains(
                        dam_id.substring(0, 8)+" "+book_id+" "+String.valueOf(chapter)
                     );
                     try {
                        if (m_download_service != null && m_download_service.isCurrentlyDownloadingAudio(dam_id, book_id, chapter)) {
                           is_downloading = true;
                        } else {
                           is_downloading = false;
                        }
                     } catch (RemoteException e) {
                        e.printStackTrace();
                     }
                  }
                  // This map holds the state the pause and delete listeners need, including
                  // is_downloading, kept apart from the download button's tag.
                  Map<String, Object> tag_map = new HashMap<String, Object>();
                  tag_map.put("is_downloading", is_downloading);
                  tag_map.put("type", type);
                  tag_map.put("dam_id", dam_id);
                  if (type.equals("audio")) {
                     tag_map.put("book_id", book_id);
                     tag_map.put("chapter", chapter);
                  }
                  download_item_delete_button.setTag(tag_map);
                  // Downloaded rows have a blue name and a disabled download button. The delete
                  // button shows only in edit mode.
                  if (is_downloaded) {
                     allowEditMode(true);
                     download_item_delete_button.setVisibility(m_edit_mode ? View.VISIBLE : View.GONE);
                     download_button.setEnabled(false);
                     download_button.setVisibility(View.VISIBLE);
                     progress_layout.setVisibility(View.GONE);
                     download_name.setTextColor(Color.parseColor("#3688d4"));
                  } else {
                     download_name.setTextColor(0xff000000);
                     ProgressBar progress_bar = (ProgressBar) progress_layout.findViewById(R.id.download_item_progress_bar);
                     // A progress of 0 or more means a download was started. The row shows a
                     // progress bar, and in edit mode the delete button is hidden but keeps its
                     // space while the download is active.
                     if (download_progress != null && download_progress >= 0) {
                        if (m_edit_mode) {
                           download_item_delete_button.setVisibility(is_downloading ? View.INVISIBLE : View.VISIBLE);
                        } else {
                           download_item_delete_button.setVisibility(View.GONE);
                        }
                        download_button.setVisibility(View.GONE);
                        progress_layout.setVisibility(View.VISIBLE);
                        progress_bar.setProgress(download_progress);
                        if (pause_button != null) {
                           if (type.equals("audio")) {
                              // For audio the same button cancels rather than pauses, so it gets
                              // the delete image.
                              pause_button.setBackgroundResource(R.drawable.btn_delete);
                           } else if (type.equals("text")){
                              pause_button.setBackgroundResource(is_downloading ? R.drawable.btn_pause : R.drawable.btn_resume);
                           }
                           pause_button.setEnabled(true);
                           pause_button.setTag(tag_map);
                        }
                     } else {
                        // Not started: the download button is active. In edit mode the delete
                        // button is INVISIBLE rather than GONE, so it still takes up its space.
                        download_item_delete_button.setVisibility(m_edit_mode ? View.INVISIBLE : View.GONE);
                        download_button.setEnabled(true);
                        download_button.setVisibility(View.VISIBLE);
                        progress_layout.setVisibility(View.GONE);
                        progress_bar.setProgress(0);
                     }
                  }
               }
               download_button.setOnClickListener(m_download_button_listener);
               pause_button.setOnClickListener(m_pause_button_listener);
               download_item_delete_button.setOnClickListener(m_delete_button_listener);
            } else { // Not available
               download_button.setVisibility(View.GONE);
               progress_layout.setVisibility(View.GONE);
               not_available_layout.setVisibility(View.VISIBLE);
            }
         }
         // Only for the audio list: the attached header shows the book name of the item just above
         // the first visible one (item 0 when the list is at the top). Divider and chapter rows
         // both carry book_name, so either works.
         if (parent.getId() == R.id.audio_downloads_list) {
            ListView audio_downloads_list = (ListView) findViewById(R.id.audio_downloads_list);
            int top_pos = audio_downloads_list.getFirstVisiblePosition();
            top_pos = top_pos > 0 ? top_pos - 1 : top_pos;
            try {
               Map<String, String> top_item = (Map<String, String>) getItem(top_pos);
               if (top_item.containsKey("book_name")) {
                  String header_name = top_item.get("book_name");
                  RelativeLayout book_name_attached = (RelativeLayout) findViewById(R.id.book_name_attached);
                  if (book_name_attached != null) {
                     TextView text_view_book_name = (TextView) book_name_attached.findViewById(R.id.book_name);
                     if (text_view_book_name != null) {
                        text_view_book_name.setText(header_name);
                     }
                  }
               }
            } catch (ClassCastException e) {
               e.printStackTrace();
            }
         }
         return row;
      }

      /**
       * Sets a text row's progress string and redraws the list. A dam id that is not in
       * m_dam_id_positions is ignored.
       */
      public void setTextProgress(String dam_id, int progress) {
         if (m_dam_id_positions.containsKey(dam_id)) {
            Integer pos = m_dam_id_positions.get(dam_id);
            Map<String, String> data = m_text_data.get(pos);
            data.put("download_progress", String.valueOf(progress));
            m_text_data.set(pos, data);
            allowEditMode(false);
            notifyDataSetChanged();
         }
      }
      
      /**
       * Finds the chapter row by the "book_id chapter" key, for example "GEN 3", sets its progress
       * string and redraws. A null book id or an unknown key changes nothing.
       */
      public void setAudioProgress(String book_id, int chapter, int progress) {
         if (book_id != null) {
            String key = book_id + " "+String.valueOf(chapter);
            if (m_chapter_positions.containsKey(key)) {
               Integer pos = m_chapter_positions.get(key);
               Map<String, String> data = m_audio_data.get(pos);
               data.put("download_progress", String.valueOf(progress));
               m_audio_data.set(pos, data);
               allowEditMode(false);
               notifyDataSetChanged();
            }
         }
      }
      
      /**
       * Returns false before the audio task has built the position map.
       */
      public boolean containsBook(String book_name) {
         return m_book_positions != null ? m_book_positions.containsKey(book_name) : false;
      }
      
      public void scrollToBook(String book_name) {
         // An unknown book falls back to position 0, the top of the list. Example with the GEN/EXO
         // rows above: GEN maps to 0 and scrolls to 0, while EXO maps to its divider at 50 and
         // scrolls to 51, its first chapter row.
         int pos = m_book_positions.containsKey(book_name) ? m_book_positions.get(book_name) : 0;
         ListView listview = (ListView) findViewById(R.id.audio_downloads_list);
         // No scroll happens when the target is the last row or lies beyond the list.
         if (listview != null && pos < listview.getCount() - 1) {
            listview.setSelectionFromTop(pos > 0 ? pos + 1 : pos, 0); // puts the requested book at the top
         }
      }
   }
   
   @Override
   public boolean dispatchTouchEvent(MotionEvent me) {
      // Every touch reaches the gesture filter first so swipes are seen over the lists too. The
      // normal dispatch still runs, so the lists keep scrolling.
      mDetector.onTouchEvent(me);
      return super.dispatchTouchEvent(me);
   }

   @Override
   public void onDoubleTap() {
   }

   @Override
   public void onSwipe(int direction) {
      switch (direction) {
         // A right swipe goes to the audio page and a left swipe to the text page.
         case SimpleGestureFilter.SWIPE_RIGHT:
            audioMode();
            break;
         case SimpleGestureFilter.SWIPE_LEFT:
            textMode();
            break;
      }
   }

   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
         float distanceY) {
      // Returning false leaves scroll events unconsumed.
      return false;
   }
   
   /**
    * Scan for audio files already on disk and record them in the database.
    */
   public static class ScanAudioDownloadsTask extends AsyncTask<String, Void, Void> {
      
      /**
       * Used for both the work and the progress dialog. When null, doInBackground does nothing and
       * no dialog is shown.
       */
      private Context m_context = null;
      public ScanAudioDownloadsTask(Context context) {
         m_context = context;
      }
      
      @Override
      protected Void doInBackground(String... params) {
         // Runs only when a context and at least one dam id are given; extra parameters are
         // ignored.
         if (m_context != null && params != null && params.length > 0) {
            scan(m_context, params[0]);
         }
         return null;
      }
      
      /**
       * Derives the Old and New Testament dam ids by putting "O" or "N" at index 6 and keeping the
       * rest. It fetches the audio URLs for each id's first eight characters plus "DA", and stores
       * a database record for each URL whose file name is among the audio files already on disk.
       */
      public static void scan(Context context, String input_dam_id) {
         // At least eight characters are needed because the code keeps everything from index 7 and
         // later takes substring(0, 8).
         if (input_dam_id != null && input_dam_id.length() > 7) {
            String[] dam_ids = { 
               input_dam_id.substring(0, 6) + "O" + input_dam_id.substring(7),
               input_dam_id.substring(0, 6) + "N" + input_dam_id.substring(7)
            };
            for (String dam_id : dam_ids) {
               Map<String, String> audio_urls =  BibleService.getAudioURLs(context, dam_id.substring(0, 8) + "DA", null, null);
               if (audio_urls != null) {
                  Set<String> downloaded_files = BibleIs.listDownloadedAudioFiles();
                  for (String path : audio_urls.keySet()) {
                     try {
                        // The file name is the text after the last slash in the URL path, matched
                        // against the names of files that are on disk.
                        String filename = path.substring(path.lastIndexOf("/") + 1);
                        if (downloaded_files.contains(filename)) {
                           String chapter_name = audio_urls.get(path);
                           // The map value must be exactly "book chapter", for example "GEN 3"
                           // giving book GEN and chapter 3. Any other shape is skipped.
                           String[] split_name = chapter_name.split(" ");
                           if (split_name != null && split_name.length == 2) {
                              String book_id = split_name[0];
                              try {
                                 Integer chapter_id = Integer.parseInt(split_name[1]);
                                 LB_DBStore.storeAudioFile(context, dam_id, book_id, chapter_id, filename);
                              } catch (NumberFormatException e) { e.printStackTrace(); }
                           }
                        }
                     } catch (Exception e) {
                        // A failure on one entry is logged and the loop moves on to the next URL.
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
      }
      
      @Override
      protected void onPreExecute() {
         if (m_context != null) {
            // The dialog stays up for the whole background scan and is hidden in onPostExecute.
            LB_AlertDialog.showProgressDialog(m_context, "Please Wait...", "Recovering Downloaded Audio");
         }
      }

      @Override
      protected void onPostExecute(Void result) {
         if (m_context != null) {
            LB_AlertDialog.hideProgressDialog();
         }
      }
   }
}
