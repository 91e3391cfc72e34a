/*
 * Plays Bible chapter audio in an Android service that keeps running apart from the reading
 * screen. Start intents from the notification or widget buttons drive it, and so does a bound AIDL
 * interface. Each entry point works out the dam id, language, book and chapter from the stored
 * intent, shared preferences and the local database. Any change releases the MediaPlayer, so the
 * next start() reloads audio from a local file or from a list of remote URLs. Book, chapter and
 * position are saved to "bibleis_preferences" so later button presses resume there, and a
 * registered activity callback gets verse, buffering and progress updates.
 */
package com.mitemex.android.in.bibleis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.Book;
import com.mitemex.android.in.bibleis.utility.Composition;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BibleService extends BibleIsService
{
	/**
	 * One fixed id is used for both startForeground and NotificationManager.notify, so each new
	 * notification replaces the old one and stopForeground(true) removes it.
	 */
	private final static int PLAYER_NOTIFICATION_ID = 281;
	/**
	 * At most one callback is held, set through the binder. Every use checks for null because no
	 * activity may be registered.
	 */
	private IBibleActivityCallback mBibleActivityCallback = null;
	/**
	 * Set only by init on the reading-plan path and advanced by changeComposition.
	 * getCurrentComposition returns "" while it is null.
	 */
	private Composition mComp = null;
	private Language mLanguage;
	/**
	 * The first eight characters serve as the root when volumes are compared. Character index 6
	 * chooses between the OT and NT audio flags in hasAudio, and characters 3 to 5 lead the widget
	 * text.
	 */
	private String   mDamId;
	private int      mBookNumber;
	private String   mBookId;
	private int      mChapterNumber;
	/**
	 * Created lazily by initMediaPlayer and set back to null by destroyMediaPlayer. Null means
	 * start() has to load audio again, and this is how a change of book, chapter or volume forces
	 * a reload.
	 */
	private MediaPlayer mPlayer;
	/**
	 * The last value from the buffering listener, kept so getBufferPercentage can answer without
	 * the player.
	 */
	private int      mBufferPercentage;
	/**
	 * Set when playback starts. Cleared once pause or stop has tracked the listening time, so the
	 * same span is never counted twice.
	 */
	private Date     mTimeStartListen = null;
	/**
	 * Written by loadAudio just before prepare and read once by onPrepared, which then clears it.
	 */
	private boolean  mShouldAutoPlay = false;
	private boolean  mFromProgram = false;
	/**
	 * Refreshed only at the start of init. While it is false, no remote volume lookup is made and
	 * no remote audio URLs are tried.
	 */
	private boolean  mHasNetworkConn = true;
	/**
	 * True between onBind and onUnbind. Pause, stop and the language task stop the service only
	 * when it is false.
	 */
	private boolean  mBound = false;
	/**
	 * These flags make registerReceivers and unregisterReceivers safe to call repeatedly.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean  mIsPhoneStateReceiverRegistered = false;
	private boolean  mIsAudioStateReceiverRegistered = false;
	private boolean  mIsWiFiStateReceiverRegistered = false;
	private boolean  mIsDestroyed = false;
	/**
	 * The working record of the book_id, book_number, chapter_number, dam_id and program extras.
	 * It is replaced by start commands, onBind and setIntent, read by init and rewritten by the
	 * chapter-change methods.
	 */
	private Intent   mIntent = null;
	private PhoneStateReceiver  mPhoneStateReceiver = null;
	private AudioStateReceiver  mAudioStateReceiver = null;
	private WiFiStateReceiver   mWiFiStateReceiver = null;
	/**
	 * Kept so isUpdatingLanguages can report on the most recently started task.
	 */
	private StoreLanguagesTask  m_store_languages_task = null;
	/**
	 * Null means no progress ticks are scheduled. A non-null timer blocks a second one from being
	 * created.
	 */
	private Timer    mProgressUpdateTimer = null;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The flag is set before the player is released, so a prepare that finishes afterwards
		// releases the player instead of starting playback.
		mIsDestroyed = true;
		unregisterReceivers();
		destroyMediaPlayer();
		Log.d(LOG_TAG, "Destroyed.");
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.w(LOG_TAG, "Low Memory; stopping audio player."); 
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		Log.d(LOG_TAG, "Rebind.");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// The base class's value is returned only when the intent is null. Every other intent
		// overrides it with START_REDELIVER_INTENT.
		int rval = super.onStartCommand(intent, flags, startId);
		// LOG_TAG is inherited and set here, so every later log line from this service carries
		// this tag.
		LOG_TAG = "BibleService";
		// Keep the service running until it is explicitly stopped, and have the last intent redelivered if it is killed.
		if (intent == null) {
			// With no intent there is nothing to play, so the service stops itself.
			stopSelf();
		} else {
			// Carry over the current book and chapter when opened from the player notification.
			boolean from_player_notification = intent.getBooleanExtra("from_player_notification", false);
			// The notification's intent carries only the flag. The book and chapter are therefore
			// copied from the previous mIntent before that intent is replaced below.
			if (from_player_notification) {
				if ((mIntent != null) && (mIntent.hasExtra("book_id"))) {
					intent.putExtra("book_id", mIntent.getStringExtra("book_id"));
				} 
				if ((mIntent != null) && (mIntent.hasExtra("chapter_number"))) {
					intent.putExtra("chapter_number", mIntent.getIntExtra("chapter_number", 1));
				}
			}
			// This is to start the language download task again
			String action = intent.getAction();
			if ((action != null) && (action.equals("com.mitemex.android.in.bibleis.UPDATE_LANGUAGE_LIST"))) {
				Log.d(LOG_TAG, "action = com.mitemex.android.in.bibleis.UPDATE_LANGUAGE_LIST");
				// A new task is created for each request. isUpdatingLanguages then looks only at
				// this newest one.
				m_store_languages_task = new StoreLanguagesTask();
				m_store_languages_task.execute();
			}
			// This is to play/pause
			mIntent = intent;
			if (intent.getBooleanExtra("play_button_pressed", false)) {
				// The play button toggles: a playing player is paused, and otherwise the saved
				// chapter is loaded and started.
				if (isPlaying()) {
					pause();
				} else {
					// The resume target comes from preferences, which setBookChapter and
					// changeChapter keep current. A saved chapter of 0 means none was stored, and
					// the intent's own value is left in place.
					SharedPreferences sp = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
					String book_id = sp.getString("book_id", null);
					if (book_id != null) {
						mIntent.putExtra("book_id", book_id);
					}
					Integer chapter = sp.getInt("chapter_number", 0);
					if (chapter > 0) {
						mIntent.putExtra("chapter_number", chapter);
					}
					// init releases the player if the book, chapter or dam id differs from what is
					// loaded. start() then either resumes the existing player at the saved
					// position or loads fresh audio.
					init();
					start();
				}
			} else if (intent.getBooleanExtra("forward_button_pressed", false)) {
				SharedPreferences sp = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
				String book_id = sp.getString("book_id", null);
				if (book_id != null) {
					mIntent.putExtra("book_id", book_id);
				}
				Integer chapter = sp.getInt("chapter_number", 0);
				if (chapter > 0) {
					mIntent.putExtra("chapter_number", chapter);
				}

				// Captured before anything can release the player, so the next chapter autoplays
				// only if audio was already playing. When playing, the fields already describe the
				// current chapter, so init is skipped.
				boolean is_playing = isPlaying();
				if (!is_playing) {
					init();
				}
				changeChapter(true, is_playing);
			} else if (intent.getBooleanExtra("back_button_pressed", false)) {
				SharedPreferences sp = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
				String book_id = sp.getString("book_id", null);
				if (book_id != null) {
					mIntent.putExtra("book_id", book_id);
				}
				Integer chapter = sp.getInt("chapter_number", 0);
				if (chapter > 0) {
					mIntent.putExtra("chapter_number", chapter);
				}

				// Mirrors the forward branch but steps back one chapter.
				boolean is_playing = isPlaying();
				if (!is_playing) {
					init();
				}
				changeChapter(false, is_playing);
			}
			// Runs on every start command. The registration flags turn repeat calls into no-ops.
			registerReceivers();
			rval = START_REDELIVER_INTENT;
		}
		return rval;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d(LOG_TAG, "Unbind.");
		mBound = false;
		// The service outlives its clients only while audio is playing, and keeps its receivers
		// then, so a call or a pause/stop broadcast still reaches the playback.
		if (!isPlaying()) {
			unregisterReceivers();
			stopSelf();
		}
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Carry over the current book and chapter when opened from the player notification.
		boolean from_player_notification = intent.getBooleanExtra("from_player_notification", false);
		if (from_player_notification) {
			if ((mIntent != null) && (mIntent.hasExtra("book_id"))) {
				intent.putExtra("book_id", mIntent.getStringExtra("book_id"));
			} 
			if ((mIntent != null) && (mIntent.hasExtra("chapter_number"))) {
				intent.putExtra("chapter_number", mIntent.getIntExtra("chapter_number", 1));
			}
		}
		// Binding replaces the working intent, so the binding activity's extras decide what the
		// next init loads.
		mIntent = intent;
		mBound = true;
        return mBinder;
    }
	
	private void registerReceivers()
	{
		if (!mIsPhoneStateReceiverRegistered) {
			mPhoneStateReceiver = new PhoneStateReceiver();
			IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
			registerReceiver(mPhoneStateReceiver, filter);
			mIsPhoneStateReceiverRegistered = true;
		}
		if (!mIsAudioStateReceiverRegistered) {
			mAudioStateReceiver = new AudioStateReceiver();
			// These custom actions let other components, such as the widget, pause or stop
			// playback without binding.
			IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.PAUSE_AUDIO");
			filter.addAction("com.mitemex.android.in.bibleis.STOP_AUDIO");
			registerReceiver(mAudioStateReceiver, filter);
			mIsAudioStateReceiverRegistered = true;
		}
		if (!mIsWiFiStateReceiverRegistered) {
			mWiFiStateReceiver = new WiFiStateReceiver();
			IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// The Wi-Fi receiver is also registered for STOP_AUDIO, but its onReceive acts only on
			// network state changes.
			filter.addAction("com.mitemex.android.in.bibleis.STOP_AUDIO");
			registerReceiver(mWiFiStateReceiver, filter);
			mIsWiFiStateReceiverRegistered = true;
		}
	}
	
	private void unregisterReceivers()
	{
		if (mIsPhoneStateReceiverRegistered) {
			unregisterReceiver(mPhoneStateReceiver);
			mPhoneStateReceiver = null;
			mIsPhoneStateReceiverRegistered = false;
		}
		if (mIsAudioStateReceiverRegistered) {
			unregisterReceiver(mAudioStateReceiver);
			mAudioStateReceiver = null;
			mIsAudioStateReceiverRegistered = false;
		}
		if (mIsWiFiStateReceiverRegistered) {
			unregisterReceiver(mWiFiStateReceiver);
			mWiFiStateReceiver = null;
			mIsWiFiStateReceiverRegistered = false;
		}
	}

	private void initMediaPlayer()
	{
		// The player is reused while it exists. The listeners attached here send buffering,
		// prepare, error and completion events to this service.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			// Output goes to the music stream, so the media volume controls it.
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnBufferingUpdateListener(mBuffList);
			mPlayer.setOnPreparedListener(mPrepList);
			mPlayer.setOnErrorListener(mErrorList);
			mPlayer.setOnCompletionListener(mCompletionListener);
		}
	}

	private void destroyMediaPlayer()
	{
		// The default form also takes the service out of the foreground and removes the
		// notification.
		destroyMediaPlayer(true);
	}
	
	/**
	 * Passing false keeps the foreground notification while changeChapter swaps chapters during
	 * playback. The service then stays in the foreground until start() posts the updated
	 * notification.
	 */
	private void destroyMediaPlayer(boolean destroy_notification)
	{
		// Progress ticks are stopped first. After release, getCurrentPosition and getDuration
		// would report 0 anyway because mPlayer is null.
		stopProgressTimer();
		if (destroy_notification) stopForeground(true);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			// Null tells start() to load audio again rather than resume.
			mPlayer = null;
		}
	}

	/**
	 * Works out the dam id, language, book and chapter from mIntent, or from the reading-plan
	 * composition, and releases the player if any of them differs from the current fields. It
	 * always returns true, because any exception is only printed.
	 */
	private boolean init()
	{
		try {
			mHasNetworkConn = BibleIs.checkForNetworkConnectivity(this);
			
			// Get properties for this journey.
			mFromProgram = mIntent.getBooleanExtra("from_program_composition", false);
			// If this journey is from program (reading plan), then override some variables.
			if (mFromProgram) {
				// The composition arrives as a JSON string extra and is parsed into book, chapter,
				// program and day numbers.
				mComp = new Composition(mIntent.getStringExtra("program_composition"));
				// The player is kept only if the current dam id starts with "ENGESV" and the book
				// and chapter match the composition. Otherwise it is released so start() loads the
				// plan's chapter. The null checks run before substring.
				if ( (mDamId == null) || (!mDamId.substring(0, 6).equals("ENGESV")) || (mBookId == null) || (! mComp.bookId.equals(mBookId)) || (mComp.chapterNumber != mChapterNumber) ) {
					destroyMediaPlayer();
				}
				// Plan audio uses one of two fixed ids. The second is chosen once the
				// composition's book number reaches the number that the first id gives for "Matt".
				mDamId = "ENGESVO2ET";
				if (mComp.bookNumber >= LB_DBStore.getBookNumber(BibleService.this, mDamId, "Matt")) {
					mDamId = "ENGESVN2ET";
				}
				mLanguage = LB_DBStore.getLanguageInformationByDamId(BibleService.this, mDamId);
				// The day's chapter is marked completed as soon as it is loaded, not when playback
				// finishes.
				LB_DBStore.updateCompositionCompleted(BibleService.this, mComp.programId, mComp.dayNumber, mComp.chapterNumber, true);
				mBookNumber = mComp.bookNumber;
				mBookId = mComp.bookId;
				mChapterNumber = mComp.chapterNumber;
				// Written back into the intent so the button paths and later init calls see the
				// plan's chapter.
				mIntent.putExtra("book_number", mBookNumber);
				mIntent.putExtra("book_id", mBookId);
				mIntent.putExtra("chapter_number", mChapterNumber);
				mIntent.putExtra("dam_id", mDamId);
			} 
			// For normal BibleActivity usage, continue:
			else {
				// First, check to see if the DamId has changed.  If so, destroy the media player and start over.
				String newDamId = null;
				// The intent's extra takes priority. Failing that the saved preference is used,
				// and then a built-in default id.
				if (mIntent != null) newDamId = mIntent.getStringExtra("dam_id");
				if (null == newDamId) {
					SharedPreferences sp = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
					newDamId = sp.getString("dam_id", "INZNTVO2ET");
				}
				// A different dam id makes the loaded audio stale, so the player is released.
				if ((mDamId == null) || (!newDamId.equals(mDamId))) {
					mDamId = newDamId;
					destroyMediaPlayer();
				}
				
				// Get other properties and set local variable values
				mLanguage = LB_DBStore.getLanguageInformationByDamId(BibleService.this, mDamId);
				// A language row without a damId means the volume is missing from the local
				// database. If online, the six-character root is fetched from library/volume,
				// stored, and the lookup repeated. The length check keeps substring(0, 6) in
				// range.
				if ( (mLanguage.damId == null) && (mDamId != null) && (mDamId.length() >= 6) && (mHasNetworkConn) ) {
					// Try looking up the volumes.
					String dam_id_root = mDamId.substring(0, 6);
					JSONArray volume_list = RestClient.CallFunction(this, "library/volume",
							new String[] { "delivery", "dam_id" },
							new String[] { "mobile", dam_id_root });
					LB_DBStore.storeVolumes(this, volume_list, true);
					mLanguage = LB_DBStore.getLanguageInformationByDamId(this, mDamId);
				}
				
				// Get the book number (default to Genesis if the language has some OT content:
				int minBookNumber;
				// The fallback book is Gen when the language has any OT text or audio, and Matt
				// otherwise. It is used only when the intent has no book_number.
				if ( (mLanguage.hasOTScripture) || (mLanguage.hasOTAudio) ) {
					minBookNumber = LB_DBStore.getBookNumber(BibleService.this, mLanguage.damId, "Gen");
				} else {
					minBookNumber = LB_DBStore.getBookNumber(BibleService.this, mLanguage.damId, "Matt");
				}
				mBookNumber = mIntent.getIntExtra("book_number", minBookNumber);
				int newChapterNumber = mIntent.getIntExtra("chapter_number", 1);
				String newBookId;
				// A book_id extra, when present, overrides book_number by looking up its number.
				// Otherwise the id is derived from the number.
				if (mIntent.hasExtra("book_id")) {
					newBookId = mIntent.getStringExtra("book_id");
					mBookNumber = LB_DBStore.getBookNumber(this, mDamId, newBookId);
				} else {
					newBookId = LB_DBStore.getBookId(BibleService.this, mDamId, mBookNumber);
				}
				
				// Any change of book or chapter releases the player. Unchanged values keep it, so
				// a resumed chapter continues where it was.
				if ( (mBookId == null) || (!newBookId.equals(mBookId)) || (newChapterNumber != mChapterNumber) ) {
					mBookId = newBookId;
					mChapterNumber = newChapterNumber;
					destroyMediaPlayer();
				}
			}
			// Trigger the activity to load the verses.
			if (mBibleActivityCallback != null) {
				mBibleActivityCallback.loadVerses();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return true;
	}
	
	private OnBufferingUpdateListener mBuffList = new OnBufferingUpdateListener()
	{
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			// Cached before being forwarded. A RemoteException from the callback is only printed,
			// so buffering continues.
			mBufferPercentage = percent;
			if (mBibleActivityCallback != null) {
				try { mBibleActivityCallback.updateBuffering(percent); } catch (RemoteException e) { e.printStackTrace(); }
			}
		}
	};
	
	private OnPreparedListener mPrepList = new OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp) {
			// A prepare that finishes after onDestroy only releases the player. Otherwise playback
			// starts if loadAudio asked for autoplay.
			if (mIsDestroyed) {
				destroyMediaPlayer();
			} else if (mShouldAutoPlay) {
				start();
			}
			// Cleared in every case, so a later prepare does not autoplay unless loadAudio sets
			// the flag again.
			mShouldAutoPlay = false;
		}
	};

	private OnErrorListener mErrorList = new OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// For UNKNOWN code:
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				Log.e(LOG_TAG, "MediaPlayerError: " + what + ", " + extra);
			}
			// Returning true marks the error as handled. Under MediaPlayer's contract the
			// completion listener then does not fire, so an error does not advance to the next
			// chapter.
			return true;
		}
	};
	
	private OnCompletionListener mCompletionListener = new OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Reaching the end of a chapter moves on to the next one and keeps playing.
			audioComplete();
		};
	};

	
	/**
	 * Returns "OK" or a localized error message. start() treats any other string as a failure and
	 * tries its next URL with the message kept for the toast.
	 */
	private String loadAudio(String url, boolean shouldAutoPlay)
	{
		String result = "OK";
		// Only test builds log the URL and the autoplay flag.
		if (BibleIs.getBuildType(this) == BibleIs.BuildType.TEST_BUILD) {
			Log.d(LOG_TAG, "loadAudio(\"" + url + "\", " + String.valueOf(shouldAutoPlay) + ")");
		}
		try {
			// hasAudio reads mDamId, mBookId and mChapterNumber, so those must be set before any
			// load.
			if (!hasAudio()) {
				result = getString(R.string.msg_no_audio_available);
			} else {
				initMediaPlayer();
				// A reused player may still be playing. Stopping it and then calling reset returns
				// it to the idle state that setDataSource requires.
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				// Set before prepare, because onPrepared reads it.
				mShouldAutoPlay = shouldAutoPlay;
				mPlayer.reset();
				try {
					// An IOException here is recorded but prepare is still attempted. Without a
					// data source, prepare throws IllegalStateException, which is ignored, so the
					// earlier message stands.
					mPlayer.setDataSource(url);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.msg_unable_load_audio);
				}
				try {
					// This prepare is synchronous and blocks until the source is ready. onPrepared
					// then starts playback when mShouldAutoPlay is set.
					mPlayer.prepare();
				} catch (IllegalStateException e) {
					// Ignored.
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.msg_failed_media_player);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = getString(R.string.msg_error_illegal_argument);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = getString(R.string.msg_error_illegal_media_player_state);
		}
		return result;
	}

	/**
	 * Keeps the current book and dam id and changes only the chapter.
	 */
	public void setBookChapter(Integer chapterNumber, boolean shouldPlay)
	{
		setBookChapter(mBookNumber, chapterNumber, shouldPlay);
	}
	
	/**
	 * Keeps the current dam id.
	 */
	public void setBookChapter(Integer bookNumber, Integer chapterNumber, boolean shouldPlay)
	{
		setBookChapter(bookNumber, chapterNumber, mDamId, shouldPlay);
	}
	
	public void setBookChapter(Integer bookNumber, Integer chapterNumber, String dam_id, boolean shouldPlay)
	{
		try {
			// First, check to see if this the chapter has changed.
			String dam_id_root = (dam_id != null) && (dam_id.length() > 7) ? dam_id.substring(0, 8) : dam_id;
			String current_dam_id_root = (mDamId != null) && (mDamId.length() > 7) ? mDamId.substring(0, 8) : mDamId;
			// bookNumber and chapterNumber are Integer objects, so != against the int fields
			// unboxes them and compares values, not references.
			boolean has_changed =    (! dam_id_root.equals(current_dam_id_root)) 
								  || (bookNumber != mBookNumber) 
								  || (chapterNumber != mChapterNumber);
			if (has_changed) {
				// Shift some parameters from within IntentExtras to local vars.
				mLanguage = LB_DBStore.getLanguageInformationByDamId(BibleService.this, dam_id);
				mDamId = dam_id;
				int first_nt_book_number = LB_DBStore.getBookNumber(BibleService.this, dam_id, "Matt");
				// Books numbered below Matt count as OT. For example, with Matt at 40 and no OT
				// content, a request for book 3 becomes 40. With OT content the floor is 1.
				int minBookNumber = ( (mLanguage.hasOTScripture) || (mLanguage.hasOTAudio) ) ? 1 : first_nt_book_number;
				mBookNumber = bookNumber < minBookNumber ? minBookNumber : bookNumber;
				// Picks the OT or NT text flag according to where the clamped book falls.
				boolean hasNewScripture = (mBookNumber < first_nt_book_number ? mLanguage.hasOTScripture : mLanguage.hasNTScripture);
				mBookId = LB_DBStore.getBookId(BibleService.this, mDamId, mBookNumber);
				mChapterNumber = chapterNumber;
				
				// Get the audio dam id and initialize.
				Book book = LB_DBStore.getBook(BibleService.this, mDamId, mBookNumber);
				dam_id_root = book.dam_id;
				// The book's own dam_id root, together with whether that testament has text, gives
				// the final id. mDamId can therefore differ from the dam_id argument.
				mDamId = BibleIs.getDamIdFromRoot(BibleService.this, dam_id_root, hasNewScripture);

				// Reset intent extras
				mIntent.putExtra("book_number", mBookNumber);
				mIntent.putExtra("book_id", mBookId);
				mIntent.putExtra("chapter_number", mChapterNumber);
				mIntent.putExtra("dam_id", mDamId);
				
				trackEvent("User", "LoadBookChap", String.valueOf(mBookNumber) + " " + String.valueOf(mChapterNumber), 1);
				// Released so the next start() loads the new chapter's audio.
				destroyMediaPlayer();
				SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit();
				// The saved position belongs to the old chapter. Left in place, it would make
				// start() seek the new chapter to that point.
				sp_edit.remove("current_audio_position");
				
				sp_edit.putString("book_id", mBookId);
				sp_edit.putString("dam_id", mDamId);
				sp_edit.putInt("chapter_number", mChapterNumber);
				// commit writes synchronously, so a button press right after this reads the new
				// book and chapter.
				sp_edit.commit();
				// update the widget
				setWidgetText(mDamId.substring(3,6) + " " + LB_DBStore.getBookName(BibleService.this, mDamId, mBookId) + " " + String.valueOf(mChapterNumber));
				
				// Without shouldPlay the chapter is only prepared as state, and audio loads on the
				// next start().
				if (shouldPlay) {
					start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Change the current audio composition to the next or previous available one, and update the composition progress table entries.
	 * @param forward Determines whether to get the next or the previous composition.
	 * @return True if the composition changed
	 */
	private boolean changeComposition(boolean forward)
	{
		// Starts as true and is cleared only when no different neighbouring composition exists.
		boolean composition_changed = true;
		// Calculate the new composition details from the database and verify that it's different.
		Composition new_comp;
		if (forward)
			new_comp = LB_DBStore.getNextComposition(this, mComp);
		else
			new_comp = LB_DBStore.getPrevComposition(this, mComp);
		// A null result means there is no neighbour, and an equal one is the same entry. Both
		// leave all state unchanged and return false.
		if ( (null != new_comp) && (!new_comp.equals(mComp)) ) {
			// Set the new intent and variables
			mComp = new_comp;
			mIntent.putExtra("program_composition", mComp.toJSONString());
			mBookNumber = mComp.bookNumber;
			// The book is looked up with the current mDamId, and mDamId is then replaced by that
			// book's own dam_id, so the volume follows the book.
			Book book = LB_DBStore.getBook(this, mDamId, mBookNumber);
			mBookId = book.book_id;
			mDamId = book.dam_id;
			mChapterNumber = mComp.chapterNumber;
			mIntent.putExtra("book_number", mBookNumber);
			mIntent.putExtra("book_id", mBookId);
			mIntent.putExtra("chapter_number", mChapterNumber);
			mIntent.putExtra("dam_id", mDamId);
			// Update the completion status
			LB_DBStore.updateCompositionCompleted(BibleService.this, mComp.programId, mComp.dayNumber, mComp.chapterNumber, true);
		} else {
			composition_changed = false;
		}
		return composition_changed;
	}

	/**
	 * Change the chapter for the currently loaded book and chapter, and play or pause the player as necessary.
	 * @param forward Indicates whether to get the previous or the next chapter.
	 * @param shouldPlay Indicates whether to auto-play the audio after loading it.
	 */
	private void changeChapter(boolean forward, boolean shouldPlay)
	{
		try {
			// Get parameters
			boolean composition_changed = false;
			if (mFromProgram) { // If this is within the context of a program audio, then attempt to switch compositions (days of week).
				composition_changed = changeComposition(forward);
				if ( (!shouldPlay) || (!composition_changed) ) {
					// Only auto-play if it was requested and a new composition was found.
					shouldPlay = false;
				} else {
					shouldPlay = true;
				}
			} else { // Do the standard change chapter
				// Expects a two-element result of a String book id and an Integer chapter. Any
				// other shape leaves the fields as they were, and the steps below still run for
				// the unchanged chapter.
				Object[] chapter_info = BibleActivity.changeChapter(BibleService.this, mDamId, mBookId, mChapterNumber, forward);
				if ( (chapter_info.length == 2) && (chapter_info[0] instanceof String) && (chapter_info[1] instanceof Integer) ) {
					mBookId = (String)chapter_info[0];
					mChapterNumber = (Integer)chapter_info[1];
					Book book = LB_DBStore.getBook(this, mDamId, mBookId);
					mBookNumber = book.number;
					String dam_id_root = book.dam_id;
					// The new book's root is cut to seven characters and the current id's tail
					// from index 7 is appended. For example, root "ABCDEFOX" with current id
					// "ABCDEFNY2ET" gives "ABCDEFO" plus "Y2ET", which is "ABCDEFOY2ET", so
					// character 6 now follows the new book.
					if (dam_id_root.length() > 7) dam_id_root = dam_id_root.substring(0, 7);
					mDamId = dam_id_root + mDamId.substring(7);
				}
			}
			// Regardless, continue here to reset the page and destroy the media player.
			trackEvent("User", "LoadBookChap", String.valueOf(mBookNumber) + " " + String.valueOf(mChapterNumber), 1);
			mIntent.putExtra("book_number", mBookNumber);
			mIntent.putExtra("book_id", mBookId);
			mIntent.putExtra("chapter_number", mChapterNumber);
			mIntent.putExtra("dam_id", mDamId);
			if (mBibleActivityCallback != null) {
				// The activity reloads verses from the updated intent before audio is touched.
				mBibleActivityCallback.loadVerses();
			}
			// When the next chapter will autoplay, the notification is kept so the service stays
			// in the foreground through the swap.
			destroyMediaPlayer(!shouldPlay);
 			SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit();
 			// The old chapter's saved position is dropped so the new chapter starts from 0.
 			sp_edit.remove("current_audio_position");
			sp_edit.putString("book_id", mBookId);
			sp_edit.putInt("chapter_number", mChapterNumber);
			sp_edit.commit();
			// Update the widget
			setWidgetText(mDamId.substring(3,6) + " " + LB_DBStore.getBookName(BibleService.this, mDamId, mBookId) + " " + String.valueOf(mChapterNumber));
			// Auto play if we should.
			if (shouldPlay) {
				start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start the audio playback progress interval timer.
	 */
	private void startProgressTimer()
	{
		// The guard stops repeated starts from stacking timers. The first tick runs at once and
		// then every 1000 ms, on the Timer's own background thread.
		if (mProgressUpdateTimer == null) {
			mProgressUpdateTimer = new Timer("progress_update_task");
			mProgressUpdateTimer.schedule(new ProgressUpdateTask(), 0, 1000);
		}
	}
	
	/**
	 * Stop the audio playback progress interval timer.
	 */
	private void stopProgressTimer()
	{
		if (mProgressUpdateTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is nulled and
			// startProgressTimer creates a new one.
			mProgressUpdateTimer.cancel();
			mProgressUpdateTimer.purge();
			mProgressUpdateTimer = null;
		}
	}

	/**
	 * Show the notification that there is an audio bible playing, and display the current version, book and chapter.
	 */
	private void showPlayerNotification()
	{
		CharSequence tickerText = ArabicUtilities.reshape(getString(R.string.msg_playing_audio_bible));
		Notification playerNotification = new Notification(R.drawable.status_audio_icon, tickerText, System.currentTimeMillis());
		Intent i = new Intent(this, BibleActivity.class);
		// This flag makes onStartCommand and onBind carry the playing book and chapter over into
		// the opened activity.
		i.putExtra("from_player_notification", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent notifyActivity = PendingIntent.getActivity(this, 0, i, 0);
		playerNotification.contentIntent = notifyActivity;
		RemoteViews nView = new RemoteViews(getPackageName(), R.layout.player_notification_layout);
		nView.setTextViewText(R.id.playerNotificationInfo, ArabicUtilities.reshape(mLanguage.versionName + "\n" + LB_DBStore.getBookName(this, mDamId, mBookNumber) + " " + BibleIs.getTranslatedNumber(this, mChapterNumber)));
		playerNotification.contentView = nView;
		playerNotification.flags = Notification.FLAG_ONGOING_EVENT;
		// startForeground keeps the service in the foreground while audio plays. pause removes the
		// notification directly, and stop and destroyMediaPlayer remove it through
		// stopForeground(true).
		startForeground(PLAYER_NOTIFICATION_ID, playerNotification);
		NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(PLAYER_NOTIFICATION_ID, playerNotification);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Define the interface that other classes use to interact with this Service
	/////////////////////////////////////////////////////////////////////////
	
	public int getBufferPercentage() { return mBufferPercentage; }

	/**
	 * Returns 0 when there is no player or the call throws, for example after release during a
	 * progress tick.
	 */
	public int getCurrentPosition() { 
		int i = 0;
		try {
			if (mPlayer != null) 
				i = mPlayer.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public int getChapterNumber() { 
		return mChapterNumber;
	}

	public String getDamId() {
		return mDamId;
	}

	public String getCurrentComposition() {
		return mComp == null ? "" : mComp.toJSONString();
	}

	public String getLanguageName() { 
		return mLanguage == null ? "" : mLanguage.languageName;
	}
	
	/**
	 * Returns 0 under the same conditions as getCurrentPosition.
	 */
	public int getDuration() { 
		int i = 0;
		try {
			if (mPlayer != null) 
				i = mPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * False when there is no player or the player is in a state where isPlaying throws.
	 */
	public boolean isPlaying() { 
		boolean playing = false;
		try {
			if (mPlayer != null)
				playing = mPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playing; 
	}

	public boolean isProgram()
	{
		return mFromProgram;
	}
	
	public boolean isUpdatingLanguages() {
		// Only a task in the RUNNING state counts. A pending or finished task reports false.
		return m_store_languages_task != null && m_store_languages_task.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * True when the database lists a non-empty local file. Otherwise it needs a network connection
	 * and the language's audio flag for the testament chosen by character 6 of mDamId: 'O' selects
	 * the OT flag, and anything else the NT flag.
	 */
	public boolean hasAudio() { 
		String filename = LB_DBStore.getAudioFile(this, mDamId, mBookId, mChapterNumber);
		return 	   ( (filename != null) && (!filename.equals("")) )
				|| (mHasNetworkConn && ( (mDamId.charAt(6) == 'O') ? mLanguage.hasOTAudio : mLanguage.hasNTAudio ) ) ;
	}

	public boolean hasNetworkConnection() { return mHasNetworkConn; }
	
	/**
	 * Same as the full form, outside a reading plan.
	 */
	public static Map<String,String> getAudioURLs(Context context, String dam_id, String book_id, Integer chapter_number)
	{
		return getAudioURLs(context, dam_id, book_id, chapter_number, false);
	}
	
	/**
	 * Returns candidate MP3 URLs as keys and "book chapter" labels as values. The dam id is
	 * normalised first, then the audio/path endpoint is asked for file paths, and each path is
	 * prefixed with every configured root.
	 */
	public static Map<String,String> getAudioURLs(Context context, String dam_id, String book_id, Integer chapter_number, boolean from_program)
	{
		Map<String,String> urls = new LinkedHashMap<String,String>();
		// Ids ending in 'A' are sent as given, and all others are rewritten first.
		if (dam_id.charAt(dam_id.length()-1) != 'A') {
			if (from_program) {
				// Plan audio uses a fixed prefix, character 6 of the given id, and a fixed suffix.
				dam_id = "ENGESV" + dam_id.charAt(6) + "2DA";
			} else {
				// Reduce to the 8 char DamId root if necessary
				if (dam_id.length() > 7) {
					dam_id = dam_id.substring(0, 8); // Just use the root individually for this bible.
				}
				// Check if this is an OT or NT request and get the appropriate Dam Id
				if (book_id != null) {
					// With a book id, the root is turned into the id for that book's testament.
					dam_id = BibleIs.getDamIdFromRoot(context, dam_id, book_id, false);
				}
			}
			// Check to see if it's in the audio db, and use that filename root preferentially if it is
			if (dam_id.length() == 8) {
				ArrayList<String> dam_ids = LB_DBStore.getAudioDamId(context, dam_id);
				if ((dam_ids != null) && (dam_ids.size() > 0)) dam_id = dam_ids.get(0);
			}
		}
		ArrayList<String> paramNames = new ArrayList<String>();
		ArrayList<String> paramVals = new ArrayList<String>();
		paramNames.add("dam_id"); paramVals.add(dam_id);
		if (book_id != null) { paramNames.add("book_id"); paramVals.add(book_id); }
		if ( (chapter_number != null) && (chapter_number >= 0) ) { paramNames.add("chapter_id"); paramVals.add(String.valueOf(chapter_number)); }
		JSONArray chapter_info_arr = RestClient.CallFunction(context, "audio/path", paramNames.toArray(new String[0]), paramVals.toArray(new String[0]));
		// Create the list of possible URLs of chapter audio MP3s
		TreeMap<Integer,String> root_urls = BibleIs.getAudioRootURLs(context);
		for (int i=0; i<chapter_info_arr.size(); i++) {
			JSONObject chapter_info = (JSONObject)chapter_info_arr.get(i);
			String mp3_path    = chapter_info.getString("path");
			String this_book_id = chapter_info.getString("book_id");
			String this_chapter_id = chapter_info.getString("chapter_id");
			// Entries without a book id or chapter id are skipped.
			if ( (this_book_id != null) && (this_chapter_id != null) ) {
				String chapter_name = this_book_id + " " + this_chapter_id;
				if (root_urls != null) {
					// Iteration follows the TreeMap's priority order, which the LinkedHashMap keeps
					// for callers.
					for (Integer priority : root_urls.keySet()) {
						// For example, roots {1: "r1", 2: "r2"} and path "p.mp3" give keys
						// "r1/p.mp3" and then "r2/p.mp3". start() tries them in that order.
						urls.put(root_urls.get(priority) + "/" + mp3_path, chapter_name);
					}
				}
			}
		}
		
		return urls;
	}

	
	public void stop()
	{
		try {
			// Releases the player and the notification but keeps the saved position, so a later
			// start resumes there after reloading.
			destroyMediaPlayer();
			setWidgetPlayMode(false);
			
			if (mTimeStartListen != null) {
				Date timeEndListen = new Date();
				// Elapsed milliseconds are divided by 1000.0 and rounded. For example, 90,600 ms
				// becomes 90.6 and then 91 seconds. Values above Integer.MAX_VALUE are not
				// tracked.
				long timeListening = Math.round((timeEndListen.getTime() - mTimeStartListen.getTime())/1000.0); // Round time to seconds
				if (timeListening <= Integer.MAX_VALUE) {
					trackEvent("User", "Listen", "Time", (int)timeListening);
				}
				mTimeStartListen = null;
			}
			// While no activity is bound, nothing else keeps the service alive, so it stops.
			if (!mBound) stopSelf();
		} catch (Exception e) {
			Log.e(LOG_TAG, "pause(): " + e.getClass().getCanonicalName() + " - " + e.getLocalizedMessage());
			StackTraceElement[] stackTrace = e.getStackTrace();
			for (int i=0;i<stackTrace.length;i++) {
				Log.e(LOG_TAG, "\t" + stackTrace[i].toString());
			}
		}
	}

	public void pause()
	{
		try {
			// The foreground notification is removed even when there is no player.
			stopForeground(true);
			if (mPlayer != null) {
				mPlayer.pause();
				setWidgetPlayMode(false);
				stopProgressTimer();
				// Saved so the next start() seeks back to this point, including after a reload.
				int current_position = mPlayer.getCurrentPosition();
 				SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit();
 				sp_edit.putInt("current_audio_position", current_position);
 				sp_edit.commit();
				if (mTimeStartListen != null) {
					Date timeEndListen = new Date();
					long timeListening = Math.round((timeEndListen.getTime() - mTimeStartListen.getTime())/1000.0); // Round time to seconds
					if (timeListening <= Integer.MAX_VALUE) {
						trackEvent("User", "Listen", "Time", (int)timeListening);
					}
					// Cleared so a later stop does not count the same time, and the pause, again.
					mTimeStartListen = null;
				}
			}
			// Stops the service only when no activity is bound.
			if (!mBound) stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void seekTo(int time)
	{
		try {
			if (mPlayer != null) {
				// The saved position is updated too, so a reload after this resumes at the new
				// point.
				mPlayer.seekTo(time);
				SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit();
				sp_edit.putInt("current_audio_position", time);
				sp_edit.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean canPause() { return true; }
	
 	/**
 	 * Has two paths. With a player, it seeks to the saved position and plays. Without one, it
 	 * loads audio with autoplay on, and onPrepared calls start() again, which then takes the first
 	 * path.
 	 */
 	public void start()
	{
		try {
			if (mPlayer != null) {
				setWidgetText(mDamId.substring(3,6) + " " + LB_DBStore.getBookName(BibleService.this, mDamId, mBookId) + " " + String.valueOf(mChapterNumber));
				
				// With no saved position, playback starts at 0.
				int current_position = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).getInt("current_audio_position", 0);
				mPlayer.seekTo(current_position);
				
				mPlayer.start();
				setWidgetPlayMode(true);
				showPlayerNotification();
				startProgressTimer();
				// Starts the listening span that pause and stop later track.
				mTimeStartListen = new Date();
			} else {
				boolean loaded = false;
				// A local file in the app directory's "Audio/" folder is preferred over remote
				// URLs.
				String filename = LB_DBStore.getAudioFile(this, mDamId, mBookId, mChapterNumber);
				if ( !((filename == null) || (filename.equals(""))) ) {
					loadAudio(BibleIs.GetAppDir() + "Audio/" + filename, true);
				} else {
					if (mHasNetworkConn) {
						String err_msg = getString(R.string.msg_unable_load_audio);
						Map<String,String> audio_urls_map = getAudioURLs(this, mDamId, mBookId, mChapterNumber, mFromProgram);
						if (audio_urls_map != null) {
							// URLs are tried in map order, and the first "OK" from loadAudio ends
							// the loop. If none loads, the last failure message is toasted and the
							// UI refreshed.
							String[] audio_urls = audio_urls_map.keySet().toArray(new String[0]);
							for (String path : audio_urls) {
								String result = loadAudio(path, true);
								if (result.equals("OK")) {
									loaded = true;
									break;
								} else {
									err_msg = result;
								}
							}
							if (!loaded) {
								Log.e(LOG_TAG, "Unable to load audio");
								if (mBibleActivityCallback != null) {
									mBibleActivityCallback.toastNotification(err_msg, Toast.LENGTH_LONG);
									mBibleActivityCallback.updateUI();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception releases the player, so the next start() begins from a fresh load.
			destroyMediaPlayer();
			e.printStackTrace();
		}
	}

	/**
	 * Function to set the progress on the external audio controller widget
	 * @param progress Gives the current audio playback position
	 * @param max Gives the total duration of the chapter
	 */
	private void setWidgetProgress(int progress, int max)
	{
		// Only the first installed widget is updated, and nothing happens when no widget exists.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName cn = new ComponentName(this, BibleAudioWidgetProvider.class);
		int[] widget_ids = appWidgetManager.getAppWidgetIds(cn);
		if (widget_ids.length > 0) {	
			int widget_id = widget_ids[0];
			BibleAudioWidgetProvider.setWidgetProgress(getApplicationContext(), widget_id, progress, max);
		}
	}

	/**
	 * Function to set the text on the external audio controller widget
	 * @param text Gives the text to put in the player widget
	 */
	private void setWidgetText(String text)
	{
		// Only the first widget gets the text.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName cn = new ComponentName(this, BibleAudioWidgetProvider.class);
		int[] widget_ids = appWidgetManager.getAppWidgetIds(cn);
		if (widget_ids.length > 0) {	
			int widget_id = widget_ids[0];
			BibleAudioWidgetProvider.setWidgetText(getApplicationContext(), widget_id, text);
		}
	}
	
	/**
	 * Set the play icon to play/pause mode
	 * @param play_mode Indicates whether to set to play (true) or pause (false)
	 */
	private void setWidgetPlayMode(boolean play_mode)
	{
		// Only the first widget's play button changes.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName cn = new ComponentName(this, BibleAudioWidgetProvider.class);
		int[] widget_ids = appWidgetManager.getAppWidgetIds(cn);
		if (widget_ids.length > 0) {	
			int widget_id = widget_ids[0];
			BibleAudioWidgetProvider.setPlayButtonMode(getApplicationContext(), widget_id, play_mode);
		}
	}
	
	/**
	 * Clears program mode in both the field and the intent, so the next init takes the normal
	 * path.
	 */
	public void endProgram() {
		mIntent.putExtra("from_program_composition", false);
		mFromProgram = false;
	}

	/////////////////////////////////////////////////////////////////////////
	// Handle audio playback in between different instances of the Activity
	/////////////////////////////////////////////////////////////////////////
	private final IBibleService.Stub mBinder = new IBibleService.Stub()
	{
		@Override
		public boolean init() {
			return BibleService.this.init();
		}

		@Override
		public void setBookChapter(int bookNumber, int chapterNumber, String dam_id, 
				boolean shouldPlay) {
			BibleService.this.setBookChapter(bookNumber, chapterNumber, dam_id, shouldPlay);
		}

		@Override
		public void changeChapter(boolean forward, boolean shouldPlay) {
			BibleService.this.changeChapter(forward, shouldPlay);
		}

		@Override
		public void pause() {
			BibleService.this.pause();
		}

		@Override
		public void stop() {
			BibleService.this.stop();
		}

		@Override
		public void seekTo(int val) {
			BibleService.this.seekTo(val);
		}

		@Override
		public void endProgram() throws RemoteException {
			BibleService.this.endProgram();
		}

		@Override
		public int getBufferPercentage() {
			return BibleService.this.getBufferPercentage();
		}

		@Override
		public int getCurrentPosition() {
			return BibleService.this.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return BibleService.this.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return BibleService.this.isPlaying();
		}

		@Override
		public void start() {
			BibleService.this.start();
		}

		@Override
		public int getBookNumber() throws RemoteException {
			return mBookNumber;
		}

		@Override
		public int getChapterNumber() throws RemoteException {
			return BibleService.this.getChapterNumber();
		}

		@Override
		public String getLanguageName() throws RemoteException {
			return BibleService.this.getLanguageName();
		}

		@Override
		public String getDamId() throws RemoteException {
			return BibleService.this.getDamId();
		}

		@Override
		public String getBookId() throws RemoteException {
			return mBookId;
		}

		@Override
		public String getCurrentComposition() throws RemoteException {
			return BibleService.this.getCurrentComposition();
		}
		
		@Override
		public boolean isProgram() throws RemoteException {
			return BibleService.this.isProgram();
		}

		@Override
		public boolean hasAudio() throws RemoteException {
			return BibleService.this.hasAudio();
		}

		@Override
		public boolean hasNetworkConnection() throws RemoteException {
			return BibleService.this.hasNetworkConnection();
		}
		
		@Override
		public void registerCallback(IBibleActivityCallback cb) throws RemoteException {
			// A null callback is ignored and the previous one kept. unregisterCallback is the only
			// way to clear it.
			if (cb != null) mBibleActivityCallback = cb;
		}

		@Override
		public void unregisterCallback() throws RemoteException {
			mBibleActivityCallback = null;
		}

		@Override
		public boolean isUpdatingLanguages() throws RemoteException {
			return BibleService.this.isUpdatingLanguages();
		}

		@Override
		public void setIntent(Intent intent) throws RemoteException {
			// Replaces the working intent without running init. The new extras take effect on the
			// next init.
			mIntent = intent;
		}
		
	};

	/**
	 * Method that runs when the currently loaded audio is complete
	 */
	private void audioComplete() {
		Log.d(LOG_TAG, "ON COMPLETE FROM BIBLE ACTIVITY.");
		// Passing true keeps the notification and plays the next chapter. In a reading plan this
		// happens only if a next composition exists.
		changeChapter(true, true);
	}
	
	/////////////////////////////////////////////////////////////
	// Phone state receiver class to automatically pause 
	/////////////////////////////////////////////////////////////
	public class PhoneStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				if (isPlaying()) {
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// Playback pauses when the phone rings or a call is active. Nothing here
					// resumes it afterwards.
					int state = tm.getCallState();
					if ( (state == TelephonyManager.CALL_STATE_RINGING) || (state == TelephonyManager.CALL_STATE_OFFHOOK) ) {
						pause();
					}
				}
			}
		}
	};
	
	public class AudioStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each action takes effect only while audio is playing.
			if (intent.getAction().equals("com.mitemex.android.in.bibleis.PAUSE_AUDIO")) {
				if (isPlaying()) {
					pause();
				}
			} else if (intent.getAction().equals("com.mitemex.android.in.bibleis.STOP_AUDIO")) {
				if (isPlaying()) {
					stop();
				}
			}
		}
	};

	public class WiFiStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// mHasNetworkConn is not updated here, since only init refreshes it.
				if (!BibleIs.checkForNetworkConnectivity(BibleService.this)) {
					// Nothing is done when the connection is lost.
				}
			}
		}
	};

	/**
	 * Private class to execute the call of the language table database update function, and send a broadcast when done. 
	 */
	private class StoreLanguagesTask extends AsyncTask<Void, Object, Void>
	{
	    @Override
	    protected void onPreExecute() {
	    }
	    
	    @Override
	    protected Void doInBackground(Void... params) {
			// Runs on a background thread so the language table update stays off the main thread.
			BibleIs.updateLanguageTable(BibleService.this);
			return null;
	    }

	    @Override
	    protected void onPostExecute(final Void result) {
			// onPostExecute runs after the update, and this broadcast tells listeners that the
			// language list is ready.
			Intent intent = new Intent("com.mitemex.android.in.bibleis.COMPLETED_UPDATE_LANGUAGE_LIST");
			sendBroadcast(intent);
			// An unbound service started only for the update stops itself once the update is done.
			if (!mBound) stopSelf();
	    }
	};
	
	/**
	 * Runnable class to update the progress UI elements at set intervals
	 */
	private class ProgressUpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs once a second on the timer thread. It pushes position and duration to the
			// widget and asks the activity to redraw its progress bar.
			setWidgetProgress(getCurrentPosition(), getDuration());
			if (mBibleActivityCallback != null) {
				try {
					mBibleActivityCallback.updateProgressBar();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
