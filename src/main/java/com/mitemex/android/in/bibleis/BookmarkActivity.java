/*
 * Shows the user's saved bookmarks, both verse bookmarks and audio bookmarks, and keeps the list
 * in step with a background sync service. onCreate binds to SyncAPIService, and the list is filled
 * only once that binding succeeds: onServiceConnected registers a callback and then calls init,
 * which loads bookmarks from LB_DBStore. Sync start and finish callbacks swap the list for a
 * "syncing" layout and back. A tap stores the bookmark's position in the shared preferences and
 * opens BibleActivity. A long press remembers the row and asks for confirmation; on yes, the
 * bookmark and its note are deleted, a sync is started and the list is reloaded.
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.AudioBookmark;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.util.ArrayList;

import org.amr.arabic.ArabicUtilities;

/**
 * Display a list of saved bookmarks
 * 
 * Implements:
 * - confirmation dialog on long click to delete a bookmark
 * 
 */
public class BookmarkActivity extends BibleIsListActivity implements AdapterView.OnItemLongClickListener {
	
	/**
	 * Id for the delete confirmation dialog
	 */
	final private int DIALOG_CONFIRM_DELETE = 237;
	
	/**
	 * Loaded by init and reloaded after a delete; the adapter reads this list directly for its
	 * count and rows, so list positions index into it.
	 */
	private ArrayList<Verse> mBookmarks;
	/**
	 * Row chosen by the last long click, or -1 when no delete is pending; it is reset to -1 after
	 * a delete.
	 */
	private int mToDelete = -1;
	/**
	 * Sampled once in onCreate and passed to the options menu on every prepare.
	 */
	private boolean mHasNetworkConn = true;
	
	/**
	 * Callback methods for the SyncAPIService
	 */
	private ISyncServiceCallback mSyncServiceCallback;
	
	/**
	 * Reference to callback SyncAPIService
	 */
	private ISyncAPIService m_sync_service = null;
	
	/**
	 * init runs only here, after the callback is registered, so nothing is shown until binding
	 * succeeds. If registerCallback throws, init is skipped.
	 */
	private ServiceConnection mSyncConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, android.os.IBinder service) {
			Log.d(LOG_TAG, "Attempting to bind SyncAPIService.");
			
			m_sync_service = ISyncAPIService.Stub.asInterface(service);
			if(m_sync_service != null)
			{
				try {
					m_sync_service.registerCallback(mSyncServiceCallback);
					init();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Log.d(LOG_TAG, "Successful Binding of SyncAPIService.");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			m_sync_service = null;
		}
	};
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.bookmark);
        
        mHasNetworkConn = BibleIs.checkForNetworkConnectivity(this);
        trackPageView("annotations_list");
        getListView().setOnItemLongClickListener(this);
        
        // The service calls these methods; syncRunningRemote moves the view changes onto the UI
        // thread with runOnUiThread.
        mSyncServiceCallback = new ISyncServiceCallback.Stub() {

			public void syncComplete() throws RemoteException {
				syncRunningRemote(false);
			}
        	
			public void syncStarted() throws RemoteException {
				syncRunningRemote(true);
			}
        };   
        
        Intent i = new Intent(this, SyncAPIService.class);
        
        // Any extras this activity was started with are forwarded to the service intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        	i.putExtras(extras);
        
        // BIND_AUTO_CREATE creates the service if it is not running; setup then continues in
        // onServiceConnected.
        bindService(i, mSyncConnection, BIND_AUTO_CREATE);        
    }
    
    @Override
	protected void onDestroy() {
		// Unbinds only while still bound, because syncRunningRemote may already have unbound and
		// cleared m_sync_service after a sync finished.
		if(m_sync_service != null)
		{
			try {
				m_sync_service.unregisterCallback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(mSyncConnection);
			m_sync_service = null;
		}
    	
    	super.onDestroy();
	}
    
    @Override
    protected void onRestart() {
    	super.onRestart();   	
    }
    
    private void init()
    {
        mBookmarks = LB_DBStore.getBookmarks(this);
        
        // Stays false if the service is gone or the remote call throws.
        boolean is_syncing = false;
        try {
			if (m_sync_service != null && m_sync_service.isSyncRunning())
				is_syncing = true;
			else
				is_syncing = false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
        // With no bookmarks and no sync running, a dialog is shown whose OK button finishes the
        // activity. While a sync runs, the list is populated even when empty.
        if(!is_syncing && mBookmarks.size() == 0)
        {
			new AlertDialog.Builder(this).setTitle((ArabicUtilities.reshape(getString(R.string.txt_bookmarks))))
					.setMessage(ArabicUtilities.reshape(getString(R.string.msg_no_bookmarks)))
					.setNeutralButton(ArabicUtilities.reshape(getString(R.string.lbl_ok)), 
					new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
			.show();
		}        
        else {
        	populateListView();
        }
        
        // Shows either the list or the syncing layout, depending on the state read above.
        syncRunning(is_syncing);   	
    }
    
    private void populateListView()
    {
        // The adapter holds no items of its own; its overrides take the count and rows from
        // mBookmarks.
        setListAdapter(new BookmarksListAdapter<Object>());
        // Finishes whenever the list is empty, for example after the last bookmark is deleted,
        // unless a sync is running: then the list waits for the synced bookmarks.
        boolean is_syncing = false;
        try {
			is_syncing = m_sync_service != null && m_sync_service.isSyncRunning();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        if (mBookmarks.isEmpty() && !is_syncing) {
        	finish();
        }
    }

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItemManager.onPrepareOptionsMenu(menu, true, this, mHasNetworkConn);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemManager.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItemManager.onOptionsItemSelected(this, item);		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Only an object whose exact class is Verse opens the reading view; any other object is
		// cast to AudioBookmark.
		Object o = mBookmarks.get(position);

		if (o.getClass() == Verse.class) {
			launchReadActivity((Verse)o);
		} else {
			launchListenActivity((AudioBookmark)o);
		}
	}
	
	/**
	 * Launch the BibleActivity when an item is clicked in the list
	 * 
	 * If the book of the bookmarked verse is not available locally,
	 * the version is opened first.
	 * 
	 * @param verse Verse selected
	 */
	private void launchReadActivity(Verse verse)
	{
		// An empty book name is turned into null, meaning the book is not available locally. The
		// version is then opened through OpenVersionTask with chapter 1, and the null name is
		// passed along.
		String bookName = LB_DBStore.getBookName(this, verse.damId, verse.bookNumber);
		if(bookName.equals(""))
			bookName = null;
		
		if(bookName == null)
		{
			
			new VersionsActivity.OpenVersionTask(this).execute(verse.damId, bookName, 1, false);
		}
		else
		{
			// commit() writes synchronously, so the dam, book and chapter are stored before
			// BibleActivity is started. FLAG_ACTIVITY_CLEAR_TOP is set on that start.
			SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit();
			sp_edit.putString("dam_id", verse.damId);
			sp_edit.putString("book_id", verse.bookId);
			sp_edit.putInt("chapter_number", verse.chapterNumber);
			sp_edit.commit();
			
			Intent i = new Intent(this, BibleActivity.class)
			.putExtra("verse_number", verse.verseNumber)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(i);
		}
	}

	/**
	 * Launch the BibleActivity.
	 * 
	 * @param audio    Reference to bookmark selected
	 */
	private void launchListenActivity(AudioBookmark audio)
	{
		// The dam id is upper-cased for this lookup but stored lower-cased in the preferences
		// below.
		Language lang = LB_DBStore.getLanguageInformationByDamId(this, audio.damId.toUpperCase());
		
		SharedPreferences.Editor editor = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit();
		editor.putString("dam_id", audio.damId.toLowerCase());
		editor.putInt("chapter_number", audio.chapterNumber);
		editor.putString("book_name", audio.bookName);
		editor.commit();

		// Audio counts as present if either the New or the Old Testament has it.
		boolean has_audio = (lang.hasNTAudio || lang.hasOTAudio);
		
		startActivityForResult(
				new Intent(this, BibleActivity.class)
						.putExtra("jump_to_mp3_position", audio.time)
						.putExtra("has_audio", has_audio)
						.putExtra("is_text_downloaded", lang.isDownloaded), 0);
	}

	/** 
	 * Pop up when user presses and holds down for a while
	 * on a Bookmark item in the list
	 */
	@Override
	protected Dialog onCreateDialog(int id)	{
		// Any id other than DIALOG_CONFIRM_DELETE returns null.
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_CONFIRM_DELETE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.ttl_warning_exclamation)
				.setMessage(R.string.msg_question_remove_bookmark)
			    .setCancelable(false)
			    .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // The list index is read when Yes is pressed, so the single dialog
			                // built here serves every long-pressed row.
			                if ( mToDelete >= 0 ) {
			                	// The same bookmark object is passed to both deleteBookmark and
			                	// deleteNote.
			                	LB_DBStore.deleteBookmark(BookmarkActivity.this,mBookmarks.get(mToDelete));

			                	LB_DBStore.deleteNote(BookmarkActivity.this, mBookmarks.get(mToDelete));
			                	
			                	// Start sync
								Intent i = new Intent(BookmarkActivity.this, SyncAPIService.class);
								// The start_sync extra asks SyncAPIService to begin a sync, so the
								// deletion is sent to the service.
								i.putExtra("start_sync", true);
								startService(i);
			                	
			            		// The list is reloaded from the store before it is redrawn;
			            		// populateListView finishes the activity if nothing is left.
			            		mBookmarks = LB_DBStore.getBookmarks(BookmarkActivity.this);
			            		mToDelete = -1;
			            		populateListView();
						    }
						}
					})
			    .setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
						}
					});
			dialog = builder.create();
			
			break;
		}
		}
		return dialog;
	}
	
	/** 
	 * Handle long clicks on any list item. Present user with dialog box asking if they want to 
	 * delete the bookmark.
	 * param parent = BookmarkListView widget
	 * param v = view clicked in the listview
	 * param position = position in the list that was clicked
	 * param long_click_id = row id of the clicked item
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long long_click_id)
	{
		// Returning true consumes the long press, so the normal item click does not also fire.
		mToDelete = position;
		showDialog(DIALOG_CONFIRM_DELETE);
		return true;
	}
	
	/**
	 * Adapter showing the reference and content of each bookmark
	 */
	private class BookmarksListAdapter<T> extends ArrayAdapter<T>
	{
		public BookmarksListAdapter() {
			super(BookmarkActivity.this, R.layout.search_item);
		}
		
		@Override
		public int getCount()
		{
			return mBookmarks.size();
		}
		
		@Override
		public View getView( final int pos, View convertView, ViewGroup parent )
		{
			// Rows are recycled through convertView. Each new row stores its two TextViews as tags
			// keyed by their own ids, so reused rows skip findViewById.
			Object o = mBookmarks.get(pos); 
			
			String description;
			String content;			
			LayoutInflater inflator = getLayoutInflater();
			
			View row = convertView;
			if (row == null) {
			    row = inflator.inflate(R.layout.search_item, parent, false);
			    row.setTag(R.id.search_item_description, row.findViewById(R.id.search_item_description));
			    row.setTag(R.id.search_item_verse, row.findViewById(R.id.search_item_verse));
			} 
			
			if (o instanceof Verse) {
				Verse bm = (Verse)o;
				Language lang_info = LB_DBStore.getLanguageInformationByDamId(BookmarkActivity.this, bm.damId);
				// Numbers are localized through the bookmark's language ISO code, giving for
				// example "Genesis 3:16" for chapter 3, verse 16.
				description =
						bm.bookName+" "+
						getTranslatedNumber(bm.chapterNumber, lang_info.languageISO)+":"+
						getTranslatedNumber(bm.verseNumber, lang_info.languageISO);
					content = bm.verse;
			} else {
				AudioBookmark bm = (AudioBookmark)o;
				Language lang_info = LB_DBStore.getLanguageInformationByDamId(BookmarkActivity.this, bm.damId);
				// Audio rows show the chapter and a playback time instead of a verse, for example
				// "Genesis 3 - " followed by the time converted from bm.time; the content line is
				// the fixed text "Audio Bookmark".
				description =
						bm.bookName+" "+
						getTranslatedNumber(bm.chapterNumber, lang_info.languageISO)+" - "+
						BibleIs.convertMillisToTime(bm.time);
					content = "Audio Bookmark";
			}
			
			((TextView)row.getTag(R.id.search_item_description)).setText(ArabicUtilities.reshape(description));
			((TextView)row.getTag(R.id.search_item_verse)).setText(ArabicUtilities.reshape(content));
			
			return row;
		}
	}
	
	/**
	 * Called from the service callback. On completion it reloads the list and also unbinds and
	 * clears m_sync_service right away on the calling thread, so onDestroy will not unbind a
	 * second time.
	 */
	protected void syncRunningRemote(boolean is_running)
	{
		if(is_running)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					syncRunning(true);
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable() {
				public void run() {
					// The list is reloaded with what the sync stored.
					mBookmarks = LB_DBStore.getBookmarks(BookmarkActivity.this);
					populateListView();
					syncRunning(false);
				}
			});
			if(m_sync_service != null)
			{
				unbindService(mSyncConnection);
				m_sync_service = null;
			}
		}
	}
	
	protected void syncRunning(boolean is_running)
	{
		// Either view may be missing from the layout; a missing one is simply skipped.
		ListView synced_layout = ((ListView)findViewById(android.R.id.list));
		LinearLayout syncing_layout = (LinearLayout)findViewById(R.id.layout_account_syncing);
		if(is_running)
		{
			if(synced_layout != null)
				synced_layout.setVisibility(View.GONE);
			if(syncing_layout != null)
				syncing_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			if(synced_layout != null)
				synced_layout.setVisibility(View.VISIBLE);
			if(syncing_layout != null)
				syncing_layout.setVisibility(View.GONE);
		}
	}
}
