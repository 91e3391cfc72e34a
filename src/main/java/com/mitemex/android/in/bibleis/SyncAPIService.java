/*
 * Keeps the user's bookmarks, notes and highlights in step between the local store (LB_DBStore)
 * and the remote annotations API reached through RestClient. A run starts from a start intent
 * carrying a true "start_sync" extra, or from the binder's sync(), and does its work on a
 * StartSyncTask background thread. Each run first fills the local maps with items changed since
 * the "last_sync" preference and the remote maps with items the server reports as changed since
 * then. It then runs bookmarks, highlights and notes in that order, and each step runs only if
 * everything before it succeeded. Each step uploads local items and saves remote ones. Where the
 * expected remote count differs from the local count, it also deletes on one side whatever the
 * other side lacks. "last_sync" moves forward only when every step succeeds.
 */
package com.mitemex.android.in.bibleis;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SyncAPIService extends Service
{
	private static final String LOG_TAG = "SyncAPIService";
	
	/**
	 * Only one callback is held at a time, and it is set and cleared through the binder. A
	 * RemoteException from the callback is printed and otherwise ignored.
	 */
	private ISyncServiceCallback mCallback = null;
	/**
	 * True from startSyncNotification until endSyncNotification. isSyncRunning reports it, and
	 * onUnbind reads it to decide whether to stop the service.
	 */
	private boolean m_sync_running = false;
	/**
	 * saveHighlight sets this flag. The end of doInBackground clears it after sending a
	 * REFRESH_VERSES broadcast, and it does so whether or not the sync succeeded.
	 */
	private boolean m_refresh_view = false;
	/**
	 * Expected server-side counts. getRemoteContent sets each one from its block's "total", or to
	 * -1 when the block has no "total", and each local upload attempt adds one. The sync steps
	 * compare them with the local store's size to decide whether reconciliation is needed.
	 */
	private int m_n_remote_notes = 0;
	private int m_n_remote_highlights = 0;
	private int m_n_remote_bookmarks = 0;
	
	/**
	 * Verse metadata from the last remote reply, nested as dam id, then book id, then chapter id,
	 * then verse id. The innermost value is an array whose first object carries book_name,
	 * book_order and verse_text.
	 */
	JSONObject m_dbt_data = null;
	private SimpleDateFormat m_sdf = null;
	
	/**
	 * The local maps are replaced wholesale by getLocalContent. The sync methods read only their
	 * values and do not use the keys for matching.
	 */
	private Map<String,Verse> m_local_bookmarks = new TreeMap<String,Verse>();
	private Map<String,Verse> m_local_notes = new TreeMap<String,Verse>();
	private Map<String,JSONObject> m_local_highlights = new TreeMap<String,JSONObject>();
	
	/**
	 * Keyed by a location string of the form "book_name chapter:verse". A later remote item for
	 * the same location replaces an earlier one.
	 */
	private Map<String,Verse> m_remote_bookmarks = new TreeMap<String,Verse>();
	private Map<String,Verse> m_remote_notes = new TreeMap<String,Verse>();
	private Map<String,JSONObject> m_remote_highlights = new TreeMap<String,JSONObject>();
	
	/**
	 * Only an intent with the boolean extra "start_sync" set to true launches a run. A null intent
	 * or a false extra leaves the service idle.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if ((extras != null) && (extras.containsKey("start_sync")))
			{
				if (extras.getBoolean("start_sync"))
				{
					new StartSyncTask().execute();
				}
			}
		}

	}

	@Override
	public void onCreate()
	{
		// Locale.US keeps the digits ASCII whatever the device locale is. GMT makes the formatted
		// last-sync time and the parsed "updated" values use the same zone, independent of the
		// device's zone.
		m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		m_sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void startSyncNotification()
	{
		// The flag is set before the callback fires, so a client that calls isSyncRunning from
		// syncStarted already sees true.
		m_sync_running = true;
		try {
			if (mCallback != null) {
				mCallback.syncStarted();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		CharSequence text = ArabicUtilities.reshape(getString(R.string.msg_syncing));
		// Uses the older Notification constructor with setLatestEventInfo. FLAG_ONGOING_EVENT
		// keeps the notice from being dismissed, and startForeground with id 303 keeps the service
		// in the foreground until endSyncNotification.
		Notification notification = new Notification(android.R.drawable.stat_notify_sync, text, System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this notification
		Intent i = new Intent(this, AccountActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
		notification.setLatestEventInfo(this, text, getString(R.string.msg_syncing), contentIntent);
		
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		startForeground(303, notification);
	}
	
	/**
	 * Close the sync notification
	 */
	private void endSyncNotification()
	{
		// Passing true removes the notification as the service leaves the foreground state.
		stopForeground(true);
		m_sync_running = false;
		try {
			if (mCallback != null) {
				mCallback.syncComplete();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a separate task, the same way the "start_sync" intent does.
	 */
	public void sync()
	{
		new StartSyncTask().execute();
	}
	
	/**
	 * This grabs all bookmarks, notes, and highlights stored locally since
	 * the last sync.
	 */
	private void getLocalContent()
	{
		SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
		// The value is milliseconds since the epoch, and 0 means no sync has succeeded yet. With
		// 0, the store is asked for everything dated after the epoch.
		Long last_sync = sp.getLong("last_sync", 0);
		
		m_local_bookmarks = LB_DBStore.getBookmarksMap(SyncAPIService.this, last_sync);
		m_local_notes = LB_DBStore.getNotesMap(SyncAPIService.this, last_sync);
		m_local_highlights = LB_DBStore.getHighlights(SyncAPIService.this, last_sync);
	}
	
	/**
	 * This grabs all bookmarks, notes, and highlights remotely updated since
	 * the last sync.
	 */
	private boolean getRemoteContent()
	{
		// Only the bookmark block turns this true, and only when it carries a non-null "data"
		// array. A reply with highlights and notes but no bookmark data returns false, so no sync
		// step runs.
		boolean success = false;
		// The service may outlive a run while it stays bound, so the previous run's entries go.
		m_remote_bookmarks.clear();
		m_remote_notes.clear();
		m_remote_highlights.clear();
		
		String user_id = BibleIs.getLoginID(this);
		// Without a login id the method returns false with empty remote maps and makes no request.
		if ((user_id != null) && (!user_id.equals("")))
		{
			SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
			Long last_sync_date = sp.getLong("last_sync", 0);
			// Example: a last_sync of 0 formats as "1970-01-01 00:00:00" in GMT.
			String last_sync_date_str = m_sdf.format(new Date(last_sync_date));
			
			JSONArray result = RestClient.CallFunction(this, true, false, "annotations/list",
					new String[] { "user_id", "updated", "dbt_data" },
					new String[] { user_id, last_sync_date_str, "1" });
			// Anything other than exactly one element, an empty or error result included, leaves
			// success false, the remote maps empty and the counters unchanged.
			if (result.size() == 1)
			{
				JSONObject remote_content = (JSONObject) result.get(0);
				// Each item's book name is looked up in this object. If it is absent, no item
				// resolves a book name, so every highlight, note and bookmark is skipped.
				m_dbt_data = (JSONObject) remote_content.get("dbt_data");
				
				JSONObject highlights_block = (JSONObject) remote_content.get("highlight");
				if (highlights_block != null)
				{
					// "total" is read as a string and parsed. A non-numeric value throws
					// NumberFormatException, which is not caught in this method.
					m_n_remote_highlights = highlights_block.containsKey("total") ? Integer.parseInt(highlights_block.getString("total")) : -1;
					if (highlights_block.containsKey("data"))
					{
						JSONArray data = (JSONArray) highlights_block.get("data");
						if (data != null)
						{
							for (int i = 0; i < data.size(); i++)
							{
								JSONObject highlight = (JSONObject) data.get(i);
								
								// Set the book_name and book_order
								String dam_id = highlight.getString("dam_id");
								String book_id = highlight.getString("book_id");
								String chapter_id = highlight.getString("chapter_id");
								String verse_id = highlight.getString("verse_id");
								String book_name = "";
								// Every level is null-checked, so a verse missing from dbt_data
								// simply leaves book_name empty. On a hit, book_name and
								// book_order are written into the highlight object itself, and
								// saveHighlight reads them from there.
								if (m_dbt_data != null)
								{
									try
									{
										JSONObject d_obj = (JSONObject) m_dbt_data.get(dam_id);
										if (d_obj != null)
										{
											JSONObject b_obj = (JSONObject) d_obj.get(book_id);
											if (b_obj != null)
											{
												JSONObject c_obj = (JSONObject) b_obj.get(chapter_id);
												if (c_obj != null)
												{
													JSONArray v_arr = (JSONArray) c_obj.get(verse_id);
													if (v_arr != null)
													{
														JSONObject verse_data = (JSONObject) v_arr.get(0);
														book_name = verse_data.getString("book_name");
														String book_order = verse_data.getString("book_order");
														highlight.put("book_name", book_name);
														highlight.put("book_order", book_order);
													}
												}
											}
										}
										
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								
								// Highlights whose book name could not be resolved are dropped and
								// never saved locally.
								if ((book_name != null) && (!book_name.equals("")))
								{
									// Example: book name "John", chapter_id "3" and verse_id "16"
									// give the key "John 3:16".
									String location = book_name + " " + chapter_id + ":" + verse_id;
									
									// Make sure we have downloaded this dam
									if (!LB_DBStore.hasBookId(this, dam_id, book_id))
									{
										VersionsActivity.retrieveBookInfo(this, dam_id);
									}
									
									m_remote_highlights.put(location, highlight);
								}
							}
						}
					}
				}
				
				JSONObject notes_block = (JSONObject) remote_content.get("note");
				if (notes_block != null)
				{
					m_n_remote_notes = notes_block.containsKey("total") ? Integer.parseInt(notes_block.getString("total")) : -1;
					if (notes_block.containsKey("data"))
					{
						JSONArray data = (JSONArray) notes_block.get("data");
						if (data != null)
						{
							for (int i = 0; i < data.size(); i++)
							{
								JSONObject note_obj = (JSONObject) data.get(i);
								String dam_id = note_obj.getString("dam_id");
								String book_id = note_obj.getString("book_id");
								String chapter_id = note_obj.getString("chapter_id");
								String verse_id = note_obj.getString("verse_id");
								String book_name = "";
								String book_order = "";
								if (m_dbt_data != null)
								{
									// Unlike the highlight lookup, there are no null checks here.
									// A missing level throws NullPointerException, which is caught
									// below, leaving book_name empty and the note skipped.
									try
									{
										JSONObject d_obj = (JSONObject) m_dbt_data.get(dam_id);
										JSONObject b_obj = (JSONObject) d_obj.get(book_id);
										JSONObject c_obj = (JSONObject) b_obj.get(chapter_id);
										JSONArray v_arr = (JSONArray) c_obj.get(verse_id);
										JSONObject verse_data = (JSONObject) v_arr.get(0);
										book_name = verse_data.getString("book_name");
										book_order = verse_data.getString("book_order");
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								
								if ((book_name != null) && (!book_name.equals("")))
								{
									String note_text = note_obj.getString("note");
									String location = book_name + " " + chapter_id + ":" + verse_id;
									// The timestamp stays at the epoch when "updated" is missing
									// or does not match the GMT pattern.
									Date timestamp = new Date(0);
									try {
										timestamp = m_sdf.parse(note_obj.getString("updated"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									Verse note = new Verse();
									note.damId = dam_id;
									note.bookName = book_name;
									note.bookId = book_id;
									// book_order and chapter_id must be numeric, and nothing here
									// catches a NumberFormatException from them.
									note.bookNumber = Integer.parseInt(book_order);
									note.chapterNumber = Integer.parseInt(chapter_id);
									note.verseNumber = Integer.parseInt(verse_id);
									note.verse = note_text;
									note.timeStamp = timestamp;
									
									// Make sure we have downloaded this dam
									if (!LB_DBStore.hasBookId(this, dam_id, book_id))
									{
										VersionsActivity.retrieveBookInfo(this, dam_id);
									}
									
									// Only notes that pass Verse.validate are kept.
									if ((note != null) && note.validate())
										m_remote_notes.put(location, note);
								}
							}
						}
					}
				}
				
				JSONObject bookmarks_block = (JSONObject) remote_content.get("bookmark");
				if (bookmarks_block != null)
				{
					m_n_remote_bookmarks = bookmarks_block.containsKey("total") ? Integer.parseInt(bookmarks_block.getString("total")) : -1;
					if (bookmarks_block.containsKey("data"))
					{
						JSONArray data = (JSONArray) bookmarks_block.get("data");
						if (data != null)
						{
							// Reaching a non-null bookmark data array is what makes the whole
							// remote fetch count as a success, even if every bookmark in it is
							// then skipped.
							success = true;
							for (int i = 0; i < data.size(); i++)
							{
								Object obj_i = data.get(i);
								// Entries that are not JSON objects are skipped without failing
								// the fetch.
								if ((obj_i != null) && (obj_i instanceof JSONObject)) {
									JSONObject bookmark_obj = (JSONObject) obj_i;
									String dam_id = bookmark_obj.getString("dam_id");
									String book_id = bookmark_obj.getString("book_id");
									String chapter_id = bookmark_obj.getString("chapter_id");
									String verse_id = bookmark_obj.getString("verse_id");
									if (dam_id == null || book_id == null || chapter_id == null || verse_id == null) {
										continue;
									}
									String book_name = "";
									String book_order = "";
									String verse_text = "";
									// Set the verse_text, book_name, and book_order
									if (m_dbt_data != null) {
										try {
											JSONObject d_obj = (JSONObject)m_dbt_data.get(dam_id);
											// A missing level gives null for the levels below it,
											// and the bookmark is skipped by the null check on the
											// next lines. Any other error aborts the whole remote
											// fetch with false.
											JSONObject b_obj = d_obj == null ? null : (JSONObject)d_obj.get(book_id);
											JSONObject c_obj = b_obj == null ? null : (JSONObject)b_obj.get(chapter_id);
											JSONArray v_arr = c_obj == null ? null : (JSONArray)c_obj.get(verse_id);
											
											if (d_obj != null && b_obj != null && c_obj != null && v_arr != null) {									
												JSONObject verse_data = (JSONObject)v_arr.get(0);
												verse_text = verse_data.getString("verse_text");
												book_name = verse_data.getString("book_name");
												book_order = verse_data.getString("book_order");
											}
										} catch (Exception e) {
											// Returning here leaves the highlight and note maps
											// already filled but reports failure, so
											// doInBackground runs none of the sync steps.
											e.printStackTrace();
											// failed to get 'dbt_data' from response
											return false;
										}
									}								
									// A bookmark also needs non-empty verse text from dbt_data,
									// because that text is stored as the bookmark's verse.
									if ((book_name != null) && (!book_name.equals("")) && verse_text != null && !verse_text.equals(""))
									{
										String location = book_name + " " + chapter_id + ":" + verse_id;
										Date timestamp = new Date(0);
										try {
											timestamp = m_sdf.parse(bookmark_obj.getString("updated"));
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										Verse bookmark = new Verse();
										bookmark.damId = dam_id;
										bookmark.bookName = book_name;
										bookmark.bookId = book_id;
										bookmark.bookNumber = Integer.parseInt(book_order);
										bookmark.chapterNumber = Integer.parseInt(chapter_id);
										bookmark.verseNumber = Integer.parseInt(verse_id);
										bookmark.verse = verse_text;
										bookmark.timeStamp = timestamp;
										
										// Make sure we have downloaded this dam
										if (!LB_DBStore.hasBookId(this, dam_id, book_id))
										{
											VersionsActivity.retrieveBookInfo(this, dam_id);
										}
										
										if ((bookmark != null) && bookmark.validate())
											m_remote_bookmarks.put(location, bookmark);
									}
								}
							}
						}
					}
				}
			} // if result.size
		} // if user_id
		
		return success;
	}
	
	/**
	 * Sync bookmarks.
	 * @return true if operation was delivered to the network successfully.
	 */
	private boolean syncBookmarks()
	{
		boolean success = true;
		Iterator iterator;
		Map<String,Verse> local_bookmarks;
		
		/* Upload new bookmarks to remote */
		for (iterator = m_local_bookmarks.keySet().iterator(); iterator.hasNext(); )
		{
			String location = (String) iterator.next();
			Verse bookmark = m_local_bookmarks.get(location);
			// The upload is called before the && so every bookmark is attempted even after an
			// earlier failure. The counter rises on each attempt whatever the outcome. Example: a
			// remote total of 5 and 2 local uploads give an expected count of 7.
			success = uploadBookmark(SyncAPIService.this, bookmark) && success;
			m_n_remote_bookmarks++;
		}

		/* Save any remote bookmarks locally */
		for (iterator = m_remote_bookmarks.values().iterator(); iterator.hasNext(); )
		{
			Verse bookmark = (Verse) iterator.next();
			try {
				// A NullPointerException while saving stops the remaining saves and fails the
				// step, which also skips the reconciliation below.
				saveBookmark(bookmark);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				success = false;
				break;
			}
		}
		
		/* Clean up remote bookmarks if there is a mismatch of total bookmarks */
		local_bookmarks = LB_DBStore.getBookmarksMap(SyncAPIService.this);
		if (success && (m_n_remote_bookmarks != local_bookmarks.size()))
		{
			String[] paramNames = { "user_id" };
			String[] paramVals = { BibleIs.getLoginID(this) };
			JSONArray result = RestClient.CallFunction(this, true, false, "annotations/bookmark", 
					paramNames, paramVals);
			
			// The reply must be exactly one JSON object, otherwise the step fails. A reply with no
			// "bookmarks" array is treated as an empty list.
			if (result.size() == 1 && result.get(0) instanceof JSONObject) {
				JSONObject remote_bookmarks = (JSONObject) result.get(0);
				JSONArray array = (JSONArray) remote_bookmarks.get("bookmarks");
				if (array == null)
				{
					array = new JSONArray();
				}
				
				// Fewer remote than local: every local bookmark whose location appears remotely is
				// struck from the map, and the remainder is deleted locally. Example: expected 7
				// against 9 local, where all 7 server entries match, leaves 2 to delete.
				if (m_n_remote_bookmarks < local_bookmarks.size())
				{
					for (iterator = array.iterator(); iterator.hasNext(); )
					{
						Object obj = iterator.next();
						JSONObject bookmark = (JSONObject) obj;
						String dam_id = bookmark.getString("dam_id");
						String book_id = bookmark.getString("book_id");
						int chapter_number = bookmark.getInt("chapter_id");
						int verse_number = bookmark.getInt("verse_id");
						
						String book_name = LB_DBStore.getBookName(this, dam_id, book_id);
						// Matching depends on this string equalling the key format of the local
						// map returned by getBookmarksMap.
						String location = book_name + " " + String.valueOf(chapter_number) + ":" + String.valueOf(verse_number);
						
						if (local_bookmarks.containsKey(location))
						{
							local_bookmarks.remove(location);
						}
					}
					
					for (iterator = local_bookmarks.values().iterator(); iterator.hasNext(); )
					{
						Verse bm = (Verse) iterator.next();
						LB_DBStore.deleteBookmark(this, bm);
					}
				}
				else
				{
					// Otherwise (more remote than local, including a -1 total): each remote
					// bookmark with no local location is deleted on the server. An empty array
					// deletes nothing.
					for (iterator = array.iterator(); iterator.hasNext(); )
					{
						Object obj = iterator.next();
						JSONObject bookmark = (JSONObject) obj;
						String dam_id = bookmark.getString("dam_id");
						String book_id = bookmark.getString("book_id");
						int chapter_number = bookmark.getInt("chapter_id");
						int verse_number = bookmark.getInt("verse_id");
						
						// Is this bookmark in the local content?
						int book_number = LB_DBStore.getBookNumber(this, dam_id, book_id);
						String book_name = LB_DBStore.getBookName(this, dam_id, book_id);
						String location = book_name + " " + String.valueOf(chapter_number) + ":" + String.valueOf(verse_number);
						
						if (!local_bookmarks.containsKey(location))
						{
							Verse bm = new Verse();
							bm.damId = dam_id;
							bm.bookId = book_id;
							bm.bookNumber = book_number;
							bm.verseNumber = verse_number;
							bm.chapterNumber = chapter_number;
							
							deleteRemoteAnnotation(this, bm, "bookmark");
						}
					}
						
				}
			} else {
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * @return false if there was a problem syncing the notes.
	 */
	private boolean syncNotes()
	{
		boolean success = true;
		Iterator iterator;
		Map<String,Verse> local_notes;

		for (iterator = m_local_notes.keySet().iterator(); iterator.hasNext(); )
		{
			String location = (String) iterator.next();
			Verse note = m_local_notes.get(location);
			// As with bookmarks, every note is attempted and each attempt adds one to the expected
			// count, success or not.
			success = uploadNote(this, note) && success;
			m_n_remote_notes++;
		}

		for (iterator = m_remote_notes.values().iterator(); iterator.hasNext(); )
		{
			Verse note = (Verse) iterator.next();
			// Unlike saveBookmark, exceptions from saveNote are not caught here.
			saveNote(note);
		}

		local_notes = LB_DBStore.getNotesMap(this);
		// Unlike the bookmark step, this reconciliation runs even after an upload failure.
		if (m_n_remote_notes != local_notes.size())
		{
			String[] paramNames = { "user_id" };
			String[] paramVals = { BibleIs.getLoginID(this) };
			JSONArray result = RestClient.CallFunction(this, true, false, "annotations/note", 
					paramNames, paramVals);
			
			// An empty result or one without a "notes" array (an error reply, for example) fails
			// the step, but a non-JSONObject is not checked here the way it is for bookmarks.
			if (result.size() == 0 || ((JSONObject) result.get(0)).get("notes") == null) {
				success = false;
			} else {
				JSONObject remote_notes = (JSONObject) result.get(0);
				JSONArray array = (JSONArray) remote_notes.get("notes");

				// Same rule as for bookmarks: fewer remote than local deletes unmatched local
				// notes, and otherwise unmatched remote notes are deleted on the server.
				if (m_n_remote_notes < local_notes.size())
				{
					for (iterator = array.iterator(); iterator.hasNext(); )
					{
						Object obj = iterator.next();
						JSONObject note = (JSONObject) obj;
						String dam_id = note.getString("dam_id");
						String book_id = note.getString("book_id");
						int chapter_number = note.getInt("chapter_id");
						int verse_number = note.getInt("verse_id");
						
						String book_name = LB_DBStore.getBookName(this, dam_id, book_id);
						String location = book_name + " " + String.valueOf(chapter_number) + ":" + String.valueOf(verse_number);
						
						if (local_notes.containsKey(location))
						{
							local_notes.remove(location);
						}
					}
					
					for (iterator = local_notes.values().iterator(); iterator.hasNext(); )
					{
						Verse note = (Verse) iterator.next();
						LB_DBStore.deleteNote(this, note);
					}
				}
				else
				{
					for (iterator = array.iterator(); iterator.hasNext(); )
					{
						Object obj = iterator.next();
						JSONObject note = (JSONObject) obj;
						String dam_id = note.getString("dam_id");
						String book_id = note.getString("book_id");
						int chapter_number = note.getInt("chapter_id");
						int verse_number = note.getInt("verse_id");
						
						// Is this note in the local content?
						int book_number = LB_DBStore.getBookNumber(this, dam_id, book_id);
						String book_name = LB_DBStore.getBookName(this, dam_id, book_id);
						String location = book_name + " " + String.valueOf(chapter_number) + ":" + String.valueOf(verse_number);
						
						if (!local_notes.containsKey(location))
						{
							Verse bm = new Verse();
							bm.damId = dam_id;
							bm.bookId = book_id;
							bm.bookNumber = book_number;
							bm.verseNumber = verse_number;
							bm.chapterNumber = chapter_number;
							
							deleteRemoteAnnotation(this, bm, "note");
						}
					}						
				}
			}
		}
		
		return success;
	}
	

	/**
	 * Uploads local highlights, saves remote ones through saveHighlight, then reconciles by count
	 * the same way as bookmarks and notes. Returns false if any upload fails or the highlight list
	 * cannot be fetched.
	 */
	private boolean syncHighlights()
	{
		boolean success = true;
		Iterator iterator;
		Map<String,JSONObject> local_highlights;
		for (iterator = m_local_highlights.keySet().iterator(); iterator.hasNext(); )
		{
			String location = (String) iterator.next();
			JSONObject highlight = m_local_highlights.get(location);
			String dam_id = highlight.getString("dam_id");
			String book_id = highlight.getString("book_id");
			String chapter_id = highlight.getString("chapter_id");
			String verse_id = highlight.getString("verse_id");
			String color = highlight.getString("color");
			
			// Only sync if the color is highlighted
			if (!color.equals(BibleIs.mapColorRGBToName("#FFFFFF")))
			{
				Verse verse = new Verse();
				verse.damId = dam_id;
				verse.bookId = book_id;
				verse.chapterNumber = Integer.parseInt(chapter_id);
				verse.verseNumber = Integer.parseInt(verse_id);
				
				// success is checked before the call, so after the first failed upload the later
				// highlights are not sent at all, though each still adds one to the expected
				// count.
				if (success && uploadHighlight(SyncAPIService.this, verse, color))
				{
					success = true;
				}
				else
				{
					success = false;
				}
				m_n_remote_highlights++;
			}
		}
		
		for (iterator = m_remote_highlights.values().iterator(); iterator.hasNext(); )
		{
			JSONObject highlight = (JSONObject) iterator.next();
			// saveHighlight catches its own exceptions, so a bad remote highlight never fails this
			// step.
			saveHighlight(highlight);
		}
		
		// Again, only if there is a mismatch of numbers
		local_highlights = LB_DBStore.getHighlights(this);
		// No success check here: the reconciliation runs even after an upload failure.
		if (m_n_remote_highlights != local_highlights.size())
		{
			String[] paramNames = { "user_id" };
			String[] paramVals = { BibleIs.getLoginID(this) };
			JSONArray result = RestClient.CallFunction(this, true, false, "annotations/highlight", 
					paramNames, paramVals);
			
			// As for notes, a reply without a "highlights" array fails the step.
			if (result.size() == 0 || ((JSONObject) result.get(0)).get("highlights") == null) {
				success = false;
			} else {
				JSONObject remote_highlights = (JSONObject)result.get(0);
				JSONArray array = (JSONArray) remote_highlights.get("highlights");
				
				if (m_n_remote_highlights < local_highlights.size())
				{
					for (iterator = array.iterator(); iterator.hasNext(); )
					{
						Object obj = iterator.next();
						JSONObject highlight = (JSONObject) obj;
						String dam_id = highlight.getString("dam_id");
						String book_id = highlight.getString("book_id");
						int chapter_number = highlight.getInt("chapter_id");
						int verse_number = highlight.getInt("verse_id");
						
						String book_name = LB_DBStore.getBookName(this, dam_id, book_id);
						String location = book_name + " " + String.valueOf(chapter_number) + ":" + String.valueOf(verse_number);
						
						if (local_highlights.containsKey(location))
						{
							local_highlights.remove(location);
						}
					}
					
					for (iterator = local_highlights.values().iterator(); iterator.hasNext(); )
					{
						JSONObject highlight = (JSONObject) iterator.next();
						Verse v = new Verse();
						v.damId = highlight.getString("dam_id");
						// Local deletion is by dam id, book number, chapter and verse, so the book
						// number is looked up from the book id.
						v.bookNumber = LB_DBStore.getBookNumber(this, v.damId, highlight.getString("book_id"));
						v.chapterNumber = highlight.getInt("chapter_id");
						v.verseNumber = highlight.getInt("verse_id");
						
						LB_DBStore.deleteHighlight(this, v);
					}
				}
				else
				{
					for (iterator = array.iterator(); iterator.hasNext(); )
					{
						Object obj = iterator.next();
						// A null entry marks the step as failed but does not stop the remaining
						// entries from being checked.
						if (obj == null) {
							success = false;
							continue;
						}
						JSONObject highlight = (JSONObject) obj;
						String dam_id = highlight.getString("dam_id");
						String book_id = highlight.getString("book_id");
						int chapter_number = highlight.getInt("chapter_id");
						int verse_number = highlight.getInt("verse_id");
						
						// Is this highlight in the local content?
						int book_number = LB_DBStore.getBookNumber(this, dam_id, book_id);
						String book_name = LB_DBStore.getBookName(this, dam_id, book_id);
						String location = book_name + " " + String.valueOf(chapter_number) + ":" + String.valueOf(verse_number);
						
						if (!local_highlights.containsKey(location))
						{
							Verse bm = new Verse();
							bm.damId = dam_id;
							bm.bookId = book_id;
							bm.bookNumber = book_number;
							bm.verseNumber = verse_number;
							bm.chapterNumber = chapter_number;
							
							deleteRemoteAnnotation(this, bm, "highlight");
						}
					}						
				}
			}
		}
		return success;
	}
	
	/**
	 * @param context
	 * @param verse
	 * @return false if there was a problem adding
	 */
	public static boolean uploadBookmark(Context context, Verse verse)
	{
		// Add to remote content
		String user_id = BibleIs.getLoginID(context);
		boolean success = false;
		if ((user_id != null) && (!user_id.equals("")))
		{
			verse.damId = BibleIs.getDamIdFromRoot(context, verse.damId, true);
			String book_id = LB_DBStore.getBookId(context, verse.damId, verse.bookNumber);
			String[] paramNames = { "user_id", "dam_id", "book_id", "chapter_id", "verse_id" };
			String[] paramVals = { user_id, verse.damId, book_id, String.valueOf(verse.chapterNumber), String.valueOf(verse.verseNumber) };
			JSONArray array = RestClient.CallFunction(context, true, true, "annotations/bookmark", 
					paramNames, paramVals);
			try
			{
				int id = Integer.parseInt((String) ((JSONObject) array.get(0)).get("id"));
				if (id >= 0)
				{
					success = true;
				}
				else
				{
					success = false;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return success;
	}
	/**
	 * @param verse
	 */
	private void saveBookmark(Verse verse)
	{
		LB_DBStore.storeBookmark(this, verse);
	}
	
	/**
	 * @param context
	 * @param verse
	 * @return false if there was a problem adding
	 */
	public static boolean uploadNote(Context context, Verse verse)
	{
		// Add to remote content
		String user_id = BibleIs.getLoginID(context);
		boolean success = false;
		if ((user_id != null) && (!user_id.equals("")))
		{
			verse.damId = BibleIs.getDamIdFromRoot(context, verse.damId, true);
			String book_id = LB_DBStore.getBookId(context, verse.damId, verse.bookNumber);
			String[] paramNames = { "user_id", "dam_id", "book_id", "chapter_id", "verse_id", "note" };
			String[] paramVals = { user_id, verse.damId, book_id, String.valueOf(verse.chapterNumber), 
					String.valueOf(verse.verseNumber), verse.verse };
			JSONArray array = RestClient.CallFunction(context, true, true, 
					"annotations/note", paramNames, paramVals);
			
			try
			{
				int id = Integer.parseInt((String) ((JSONObject) array.get(0)).get("id"));
				if (id >= 0)
				{
					success = true;
				}
				else
				{
					success = false;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return success;
	}
	/**
	 * @param verse
	 */
	private void saveNote(Verse verse)
	{
		Map<Integer,String> local_highlights = LB_DBStore.getNoteColors(SyncAPIService.this, verse.damId, verse.bookNumber, verse.chapterNumber);
		String color = "";
		if (local_highlights.containsKey(verse.verseNumber))
			color = local_highlights.get(verse.verseNumber);
		String note = verse.verse;
		LB_DBStore.storeNote(SyncAPIService.this, verse, note, color);
	}
	
	/**
	 * @param context
	 * @param verse
	 * @return false if there was a problem adding
	 */
	public static boolean uploadHighlight(Context context, Verse verse, String color)
	{
		// Add to remote content
		String user_id = BibleIs.getLoginID(context);
		boolean success = false;
		if ((user_id != null) && (!user_id.equals("")))
		{
			verse.damId = BibleIs.getDamIdFromRoot(context, verse.damId, true);
			String[] paramNames = { "user_id", "dam_id", "book_id", "chapter_id", "verse_id", "color" };
			String[] paramVals = { user_id, verse.damId, verse.bookId, String.valueOf(verse.chapterNumber), String.valueOf(verse.verseNumber), color };
			JSONArray array = RestClient.CallFunction(context, true, true, "annotations/highlight", 
					paramNames, paramVals);
			
			try
			{
				int id = Integer.parseInt((String) ((JSONObject) array.get(0)).get("id"));
				if (id >= 0)
				{
					success = true;
				}
				else
				{
					success = false;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * @param highlight
	 */
	private void saveHighlight(JSONObject highlight)
	{
		/*
		 * Make sure that the refresh signal is broadcast
		 * at the end of the sync task.
		 */
		m_refresh_view = true;
		try
		{
			String damId = BibleIs.getDamIdFromRoot(SyncAPIService.this, highlight.getString("dam_id"), true);
			String bookName = highlight.getString("book_name");
			int book = highlight.getInt("book_order");
			int chapter = Integer.parseInt(highlight.getString("chapter_id"));
			int verse = Integer.parseInt(highlight.getString("verse_id"));
			
			Verse v = new Verse();
			v.damId = damId;
			v.bookName = bookName;
			v.bookNumber = book;
			v.chapterNumber = chapter;
			v.verseNumber = verse;
			
			String note = LB_DBStore.getNote(SyncAPIService.this, damId, book, chapter, verse);
			String color = BibleIs.mapColorNameToRGB(highlight.getString("color"));
			if (color != null)
				LB_DBStore.storeNote(SyncAPIService.this, v, note, color);
		} catch (Exception e)
		{
			e.printStackTrace();
		} // catch
	}
	
	/**
	 * Makes two requests: one to find the record for the verse, then a delete of the first record
	 * returned, sent as "_method" = "delete" with its id. Success requires the delete reply's
	 * "Status" to be "Done". An unknown type, a missing login or an empty record list returns
	 * false, and a missing book id or dam id is logged.
	 */
	public static boolean deleteRemoteAnnotation(Context context, Verse verse, String type)
	{
		int chapter_id = verse.chapterNumber;
		int verse_id = verse.verseNumber;
		boolean success = false;
		String book_id = LB_DBStore.getBookId(context, verse.damId, verse.bookNumber);
		String dam_id = BibleIs.getDamIdFromRoot(context, verse.damId, true);

		if ((book_id != null) && (dam_id != null))
		{
			String method_name = "";
			if (type.equals("bookmark"))
				method_name = "annotations/bookmark";
			else
				if (type.equals("highlight"))
					method_name = "annotations/highlight";
				else
					if (type.equals("note"))
						method_name = "annotations/note";
			
			if (!method_name.equals(""))
			{
				String user_id = BibleIs.getLoginID(context);
				if ((user_id != null) && (!user_id.equals("")))
				{
					String[] paramNames = { "user_id", "dam_id", "book_id", "chapter_id", "verse_id" };
					String[] paramVals = { user_id, dam_id, book_id, String.valueOf(chapter_id), String.valueOf(verse_id) };

					/* 
					 * Get the record id before we request to delete it
					 */	
					JSONArray result = RestClient.CallFunction(context, true, false, method_name, paramNames, paramVals);

					try
					{
						JSONObject obj = (JSONObject) result.get(0);
						String name = "";
						if (type.equals("bookmark"))
							name = "bookmarks";
						else
							if (type.equals("highlight"))
								name = "highlights";
							else
								if (type.equals("note"))
									name = "notes";
						
						if (!name.equals("")) 
						{
							JSONArray array = (JSONArray) obj.get(name);
							// Only the first matching record is deleted, even when several records
							// share the verse.
							if (array.size() > 0)
							{
								JSONObject record = (JSONObject) array.get(0);
								int id = Integer.parseInt((String) record.get("id"));
								
								String[] deleteParamNames = { "_method", "id" };
								String[] deleteParamVals = { "delete", String.valueOf(id) };
								
								result = RestClient.CallFunction(context, true, true, method_name, deleteParamNames, deleteParamVals);
								try
								{
									String status = ((JSONObject) result.get(0)).getString("Status");
									if (status.equals("Done"))
									{
										success = true;
									}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else {
			Log.e(LOG_TAG, "ERROR in deleteRemoteAnnotation(): Unable to retrieve book id or dam id.");
			Log.e(LOG_TAG, "verse = " + verse.toString());
			Log.e(LOG_TAG, "book_id = " + book_id);
			Log.e(LOG_TAG, "dam_id = " + dam_id);
			Log.e(LOG_TAG, "type = " + type);
			success = false;
		}
	
		return success;
	}

	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private final ISyncAPIService.Stub mBinder = new ISyncAPIService.Stub()
	{
		@Override
		public void sync()
		{
			SyncAPIService.this.sync();
		}

		@Override
		public void registerCallback(ISyncServiceCallback cb) throws RemoteException
		{
			mCallback = cb;
		}

		@Override
		public void unregisterCallback() throws RemoteException {
			mCallback = null;
		}

		@Override
		public boolean isSyncRunning() throws RemoteException
		{
			return SyncAPIService.this.isSyncRunning();
		}
		
	};

	/**
	 * Performs one full sync run off the main thread. It returns {first_sync, success} so that
	 * onPostExecute can show a notice on the first successful sync.
	 */
	private class StartSyncTask extends AsyncTask<Void,Void,Boolean[]>
	{

		@Override
		protected Boolean[] doInBackground(Void... arg0)
		{
			SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
			// Read before the run, because a successful run overwrites "last_sync".
			boolean first_sync = sp.getLong("last_sync", 0) == 0;
			boolean success = false;
			
				SharedPreferences.Editor editor = sp.edit();
				String user_id = BibleIs.getLoginID(SyncAPIService.this);
				if ((user_id != null) && (!user_id.equals("")))
				{
					Log.d(LOG_TAG, BibleIs.getDateTime() + ": Starting sync");
					
					startSyncNotification();
					
					getLocalContent();
					// A failed remote fetch skips all three steps. The notification is still taken
					// down and "last_sync" stays unchanged.
					success = getRemoteContent();

					/* Sync details
					 * 
					 * Bookmarks... Upload new local to remote, download new remote to local
					 * Delete from remote if removed locally, delete from local if removed remotely
					 * Do same for highlights and notes
					 * 
					 */

					if (success)
						success = syncBookmarks();
					if (success)
						success = syncHighlights();
					if (success)
						success = syncNotes();

					/* Clean up 
					 * Take down the sync notification and broadcast
					 * a refresh of the verses
					 */					
					endSyncNotification();
					
					if (success)
					{
						SyncAPIService.this.sendBroadcast(new Intent("com.mitemex.android.in.bibleis.REFRESH_VERSES"));
						
						// Only count this as the last sync if it was successful
						editor.putLong("last_sync", new Date().getTime());
						editor.commit();
						
						Log.d(LOG_TAG, BibleIs.getDateTime() + ": Finished sync");
					}
				}
			
			// Sent whenever highlights were saved, even on failure. After a successful run this
			// can mean a second REFRESH_VERSES broadcast.
			if (m_refresh_view)
			{
				SyncAPIService.this.sendBroadcast(new Intent("com.mitemex.android.in.bibleis.REFRESH_VERSES"));
				m_refresh_view = false;
			}
			
			// Stops the service at the end of every run. A client that is still bound keeps it
			// alive until it unbinds.
			stopSelf();
			return new Boolean[] { first_sync, success };
		}
		
		@Override
		protected void onPostExecute(Boolean[] result) {
			// The toast appears only when this was the first sync and it succeeded.
			if ((result.length > 1) && (result[0] && result[1])) 
			{
				try
				{
					Toast.makeText(SyncAPIService.this, 
							ArabicUtilities.reshape(getString(R.string.msg_annotations_synced)), Toast.LENGTH_LONG).show();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
	};

	protected boolean isSyncRunning() {
		return m_sync_running;
	}
	
	
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d(LOG_TAG, "Unbind.");
		if (!isSyncRunning())
			stopSelf();
		
		return super.onUnbind(intent);
	}
	
}
