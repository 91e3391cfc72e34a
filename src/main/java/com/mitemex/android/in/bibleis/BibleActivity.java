/*
 * Shows one Bible chapter as verse HTML in a WebView, or cover art when the version has no text,
 * and drives audio playback through a bound BibleService over
 * IBibleService/IBibleActivityCallback. onCreate restores the saved dam id, book and chapter into
 * the intent and binds the service. The service then calls back loadVerses, which syncs the
 * current position from the service, persists it and starts LoadVersesTask. That task fetches
 * verses from the local store, the REST API or the first downloaded chapter, and hands them to
 * populateWebView and updateUI on the UI thread. Callbacks from the service arrive off the UI
 * thread, so most of them become mHandler messages. Playback commands run in PlayStateTask, which
 * waits until mLoadingVerses is false before starting audio.
 */
package com.mitemex.android.in.bibleis;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.Book;
import com.mitemex.android.in.bibleis.utility.Chapter;
import com.mitemex.android.in.bibleis.utility.Composition;
import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;
import com.mitemex.android.in.bibleis.utility.SimpleGestureFilter;
import com.mitemex.android.in.bibleis.utility.Tooltip;
import com.mitemex.android.in.bibleis.utility.TooltipParser;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Acts as the player control (every MediaPlayerControl query is forwarded to mBibleService and
 * falls back to 0 or false while unbound), as the swipe listener that changes chapters, and as the
 * seek bar listener that keeps the time labels in step with playback.
 */
public class BibleActivity extends BibleIsActivity implements MediaController.MediaPlayerControl, View.OnClickListener,
                                                               SimpleGestureFilter.SimpleGestureListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * The 'what' codes for messages posted to mHandler. The PROGRESS_* and UPDATE_INFO_BAR values
	 * are also used as progress values of LoadVersesTask and never reach the handler, so all of
	 * them must stay distinct from each other.
	 */
	private final static int  LOAD_VERSES                            = 354;
	private final static int  UPDATE_BUFFERING                       = 355;
	private final static int  SHOW_ALERT_DIALOG                      = 412;
	private final static int  SHOW_BANDWITH_ALERT_DIALOG             = 413;
	private final static int  SHOW_PROGRESS_DIALOG                   = 415;
	private final static int  HIDE_PROGRESS_DIALOG                   = 416;
	private final static int  START_BOOK_CHAPTER_ACTIVITY            = 521;
	private final static int  SHOW_TOAST_NOTIFICATION                = 532;
	private final static int  UPDATE_UI                              = 533;
	private final static int  PROGRESS_LOADING_CHAPTERS              = 603;
	private final static int  PROGRESS_FINISHED_LOADING_CHAPTERS     = 604;
	private final static int  UPDATE_INFO_BAR                        = 615;
	
	/**
	 * Current position. loadVerses copies it from the service, getVerses may switch it to the
	 * first downloaded chapter, and checkIfProgram sets mDamId from a program composition.
	 */
	private String            mBookId;
	private int               mChapterNumber;
	private String            mDamId;
	
	/**
	 * True when the language has NT or OT text. It decides whether the WebView or the cover art /
	 * no-text message is shown.
	 */
	private boolean           mHasScripture;
	private boolean           mIsTextDownloaded;
	private boolean           mIsRightToLeft;
	
	/**
	 * Eight HTML fragments, set in onCreate, that populateWebView interleaves with font size,
	 * colour and verse number to build one span per verse.
	 */
	private String[]          mVerseTemplate;
	/**
	 * The raw base page split at its {HTML} marker: index 0 comes before the verse markup, index 1
	 * after it. Rebuilt by getBaseHtml before every verse load.
	 */
	private String[]          mBaseBibleHtml;
	private Bitmap            mCoverArtBitmap;
	/**
	 * Maps verse number to highlight colour for the shown chapter. Reloaded by populateWebView and
	 * read by showVerse, so a verse tap only works after the page has been built.
	 */
	Map<Integer,String>       mHighlights;

	private TooltipParser     m_tooltip_parser;

	/**
	 * Day and composition counters of the current program. Refreshed in populateBibleInfoBar and
	 * used by changeChapter for the day-complete check.
	 */
	private BibleIs.CompDayStats mDayStats    = new BibleIs.CompDayStats();
	
	/**
	 * Scroll position as a fraction of the content height, applied by MyPictureListener whenever
	 * it is non-null. A negative value scrolls to the top.
	 */
	private Float             mScrollPercentage = null;
	/**
	 * Start of the current reading session. Set when a non-program chapter's info bar is filled,
	 * and turned into elapsed seconds in onPause.
	 */
	private Date              mTimeStartRead = null;

	private Language          mLanguage = null;

	private IBibleService     mBibleService;
	private SimpleGestureFilter mDetector;
	private boolean           mIsSlidingAudio = false;
	private boolean           mIsTooltipVisible = false;

	/**
	 * True from LoadVersesTask.onPreExecute until the task finishes. PlayStateTask polls it so
	 * audio never starts while verses are still being replaced.
	 */
	private boolean           mLoadingVerses = false;
	private boolean           mIsSyncReceiverRegistered = false;
	private boolean           mIsDownloadCompleteReceiverRegistered = false;

	/**
	 * Verses keyed by number. A TreeMap iterates keys in ascending order, so the page lists verses
	 * in order whatever order the source returned them in.
	 */
	private TreeMap<Integer,JSONObject> mVerses = null;
	private SyncReceiver      mSyncReceiver = null;
	private DownloadCompleteReceiver mDownloadCompleteReceiver = null;

	/**
	 * Only installed when the intent asks for a verse above 1. Once the page loads, injected
	 * JavaScript adds up offsetLeft/offsetTop along the offsetParent chain of the element with id
	 * 'verse'+N and scrolls the window to that point.
	 */
	private WebViewClient wvClient = new WebViewClient()
	{
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	         // Read from the intent at page-finish time. onStop and changeChapter remove this
	         // extra so a later reload does not jump again.
	         int verseNumber = getIntent().getIntExtra("verse_number",1);
	         if(verseNumber > 1)
	         {
	             String loadUrl = "javascript:(function() {\n"+
	            		 "var elem = document.getElementById('verse"+verseNumber+"');\n"+
	            		 "var x = 0;\n"+
	            		 "var y = 0;\n"+
	            		 "while (elem != null) {\n"+
	            		 "    x += elem.offsetLeft;\n"+
	            		 "    y += elem.offsetTop;\n"+
	            		 "    elem = elem.offsetParent;\n"+
	            		 "}\n"+
	            		 "window.scrollTo(x, y);\n"+
					 "})()\n";

	             view.loadUrl(loadUrl);
	         }
	    }
	};

	/**
	 * Completes the binding started by init(). Everything that needs the service is deferred until
	 * it connects here.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			Log.d(BibleIsActivity.LOG_TAG, "Attempting to bind BibleService.");
			mBibleService = IBibleService.Stub.asInterface(service);
			if(mBibleService != null)
			{
				try 
				{
					// Order matters: the service gets the current intent extras and the callback
					// first, checkIfProgram then sets the program's book and chapter or ends any
					// program, and only after that does init run with that state.
					mBibleService.setIntent(BibleActivity.this.getIntent());
					mBibleService.registerCallback(mBibleActivityCallback);
					checkIfProgram();
					mBibleService.init();
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}
				Log.d(BibleIsActivity.LOG_TAG, "Successful Binding of BibleService.");
			}
		}
		public void onServiceDisconnected(ComponentName className) 
		{
			mBibleService = null;
		}
	};
	
	/**
	 * Exposed to the page as "mJsInterface" when the keyboard is enabled. The page passes the
	 * span's vn attribute, a translated number string, and getOriginalNumber maps it back to a
	 * numeric verse using the version's language code.
	 */
	private Object mJsInterface = new Object()
	{
		public void onVerseClicked(String verseNumber)
		{
	        Language lang_info = LB_DBStore.getLanguageInformationByDamId(BibleActivity.this, mDamId);
			String lang_code = lang_info.languageISO;
	        Integer originalVerseNumber = LB_DBStore.getOriginalNumber(BibleActivity.this, verseNumber, lang_code);
	        showVerse(originalVerseNumber);
		}
	};

	/**
	 * Service-to-activity callbacks. They run on binder threads, so UI work is posted to mHandler
	 * rather than done here.
	 */
	private IBibleActivityCallback mBibleActivityCallback = new IBibleActivityCallback.Stub()
	{
		@Override
		public void loadVerses() throws RemoteException
		{
			mHandler.sendEmptyMessage(LOAD_VERSES);
		}
		@Override
		public void alertDialog(String title, String alert)
		{
			try
			{
				// Title and text travel in a Bundle, and mHandler shows the dialog on the UI
				// thread.
				showDialog(SHOW_ALERT_DIALOG, title, alert);
			}
			catch(Exception e)
			{
			    // The dialog request's failure is only logged, one stack frame per line, so a
			    // broken callback never throws back into the service.
			    Log.e(BibleIsActivity.LOG_TAG, "Exception in mBibleActivityCallback.alertDialog():\n");
				Log.e(BibleIsActivity.LOG_TAG, e.getClass().toString());
				StackTraceElement[] stackTrace = e.getStackTrace();
				for(int i=0; i < stackTrace.length; i++)
				{
				    Log.e(BibleIsActivity.LOG_TAG, stackTrace[i].toString()+"\n");
				}
			}
		}
		@Override
		public void updateBuffering(int percent)
		{
			try
			{
				BibleActivity.this.updateBuffering(percent);
			}
			catch(Exception e)
			{
			    Log.e(BibleIsActivity.LOG_TAG, "Exception in mBibleActivityCallback.alertDialog():\n");
				Log.e(BibleIsActivity.LOG_TAG, e.getClass().toString());
				StackTraceElement[] stackTrace = e.getStackTrace();
				for(int i=0; i < stackTrace.length; i++)
				{
				    Log.e(BibleIsActivity.LOG_TAG, stackTrace[i].toString()+"\n");
				}
			}
		}		
		@Override
		public void progressDialog(String title, String alert) 
		{
			try
			{
				showDialog(SHOW_PROGRESS_DIALOG, title, alert);
			}
			catch(Exception e)
			{
			    Log.e(BibleIsActivity.LOG_TAG, "Exception in mBibleActivityCallback.progressDialog():\n");
				Log.e(BibleIsActivity.LOG_TAG, e.getClass().toString());
				StackTraceElement[] stackTrace = e.getStackTrace();
				for(int i=0; i < stackTrace.length; i++)
				{
				    Log.e(BibleIsActivity.LOG_TAG, stackTrace[i].toString()+"\n");
				}
			}
		}
		@Override
		public void hideProgressDialog() 
		{
			try
			{
				BibleActivity.this.hideProgressDialog();
			}
			catch(Exception e)
			{
			    Log.e(BibleIsActivity.LOG_TAG, "Exception in mBibleActivityCallback.progressDialog():\n");
				Log.e(BibleIsActivity.LOG_TAG, e.getClass().toString());
				StackTraceElement[] stackTrace = e.getStackTrace();
				for(int i=0; i < stackTrace.length; i++)
				{
				    Log.e(BibleIsActivity.LOG_TAG, stackTrace[i].toString()+"\n");
				}
			}
		}
		@Override
		public void startBookChapterActivity(boolean fromProgram, int bookNumber, int chapterNumber) throws RemoteException
		{
			// Book and chapter are packed into the message, but the START_BOOK_CHAPTER_ACTIVITY
			// handler builds its intent from the activity's own current fields.
			Bundle data = new Bundle();
			data.putBoolean("fromProgram", fromProgram);
			data.putInt("bookNumber", bookNumber);
			data.putInt("chapterNumber", chapterNumber);
			
			Message msg = Message.obtain();
			msg.what = START_BOOK_CHAPTER_ACTIVITY;
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
		@Override
		public void toastNotification(String message, int length) throws RemoteException
		{
			Bundle data = new Bundle();
			// The toast text is reshaped here and again in the handler before it is shown.
			data.putString("toast_message", ArabicUtilities.reshape(message));
			data.putInt("toast_length", length);

			Message msg = Message.obtain();
			msg.what = SHOW_TOAST_NOTIFICATION;
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
		@Override
		public void updateProgressBar() throws RemoteException
		{
			BibleActivity.this.updateProgressBar();
		}
		@Override
		public void updateUI() throws RemoteException
		{
			Message msg = Message.obtain();
			msg.what = UPDATE_UI;
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle data;
			switch(msg.what)
			{
				
				case LOAD_VERSES:
					loadVerses();
					break;
				
				case UPDATE_BUFFERING:
					data = msg.getData();
					if(data != null)
					{
						int percent = data.getInt("percent");
						SeekBar prg_bar = (SeekBar)findViewById(R.id.player_progress_slider);
						if(prg_bar != null)
						{
							// Scales the buffered percentage to the slider range. For example,
							// percent 50 with max 120000 ms gives a secondary progress of 60000.
							int secondary_progress = (int)Math.round((((double)percent/100d) * (double)prg_bar.getMax()));
							prg_bar.setSecondaryProgress(secondary_progress);
						}
					}
					break;
				
				case SHOW_ALERT_DIALOG:
					data = msg.getData();
					if(data != null)
					{
					    try
					    {
						// If the activity's window is already gone, showing the dialog throws
						// BadTokenException, and the alert is then dropped without a trace.
						LB_AlertDialog.showSimpleAlertDialog(BibleActivity.this,
															 data.getString("title"),
															 data.getString("alert"),
															 getString(R.string.lbl_ok));
					    }
					    catch (WindowManager.BadTokenException e)
					    {
					    }
					}
					break;
				
				case SHOW_BANDWITH_ALERT_DIALOG:
					// The user must confirm the bandwidth warning before playback starts. Pressing
					// OK starts a PLAY task.
					LB_AlertDialog.showSimpleAlertDialogWithCallback
						(BibleActivity.this,
						 getString(R.string.ttl_warning_exclamation),
						 getString(R.string.msg_bandwidth_warning),
						 getString(R.string.lbl_ok),
						 new DialogInterface.OnClickListener()
						 {
							 @Override
							 public void onClick(DialogInterface dialog, int which)
							 {
								 new PlayStateTask().execute(PlayState.PLAY);
							 }
						 });
					break;
				
				case SHOW_PROGRESS_DIALOG:
					data = msg.getData();
					if(data != null)
					{
						LB_AlertDialog.showProgressDialog(BibleActivity.this, data.getString("title"), data.getString("alert"));
					}
					break;
				
				case HIDE_PROGRESS_DIALOG:
					LB_AlertDialog.hideProgressDialog();
					break;
				
				case START_BOOK_CHAPTER_ACTIVITY:
					data = msg.getData();
						
					// Opens the book/chapter picker for the current position, passing the dam id
					// upper-cased and the current scripture and network flags.
					BibleActivity.this.startActivity(new Intent(BibleActivity.this, BookChapterActivity.class)
																.putExtra("book_id",BibleActivity.this.mBookId)
																.putExtra("chapter_number",BibleActivity.this.mChapterNumber)
																.putExtra("has_scripture",BibleActivity.this.mHasScripture)
																.putExtra("dam_id",BibleActivity.this.mDamId.toUpperCase())
																.putExtra("has_network_connectivity", BibleActivity.this.mHasNetworkConn)
														);
					break;
				
				case SHOW_TOAST_NOTIFICATION:
					data = msg.getData();
					// Length is the int passed by the service callback, handed straight to
					// Toast.makeText.
					Toast.makeText(BibleActivity.this,
								   ArabicUtilities.reshape(data.getString("toast_message")),
								   data.getInt("toast_length")
								  ).show();
					break;

				case UPDATE_UI:
					BibleActivity.this.updateUI();
					break;
			}
		}
	};
		
	/**
	 * Requested or resulting player state. STOP doubles as the result when a request fails or the
	 * service is not bound.
	 */
	enum PlayState { PLAY, PAUSE, STOP };
			
	/**
	 * Sends play, pause or stop to the service off the UI thread. While it runs, the play button
	 * is hidden and a waiting indicator replaces it, and onPostExecute restores the controls and
	 * sets the play/pause icon from the result.
	 */
	private class PlayStateTask extends AsyncTask<PlayState,PlayState,PlayState>
	{
		@Override
		protected PlayState doInBackground(PlayState... params)
		{
			// Stays STOP when no state was given, the service is unbound, the remote call fails,
			// or STOP itself was requested, so the icon then shows "play".
			PlayState result = PlayState.STOP;
			
			if(params.length > 0)
			{
				if(mBibleService != null)
				{
					if(params[0] == PlayState.PLAY)
					{
						// Wait for loadVerses task to finish
						while(mLoadingVerses) BibleIs.sleep(200L);
						try
						{
							// Starting the service as well as being bound to it keeps playback
							// alive independently of this binding. The activity's extras go along
							// so the service knows the current version and chapter.
							Intent i = new Intent(BibleActivity.this, BibleService.class)
												.putExtras(BibleActivity.this.getIntent().getExtras());
							BibleActivity.this.startService(i);
							mBibleService.start();
							result = params[0];
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
					else if(params[0] == PlayState.PAUSE)
					{
						try
						{
							mBibleService.pause();
							result = params[0];
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
					else if(params[0] == PlayState.STOP)
					{
						try
						{
							mBibleService.stop();
							// Clearing the progress bar touches views, so it is pushed to
							// onProgressUpdate on the UI thread. The returned result stays STOP.
							publishProgress(params[0]);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			return result;
		}
		@Override
		protected void onPreExecute()
		{
			// Views are looked up by id each time. If any of the four is missing, the controls are
			// left unchanged.
			ImageButton player_btn_play 			    = (ImageButton)findViewById(R.id.player_btn_play);
			ImageButton player_btn_prev 			    = (ImageButton)findViewById(R.id.player_btn_prev);
			ImageButton player_btn_next 			    = (ImageButton)findViewById(R.id.player_btn_next);
			LinearLayout player_btn_prev_waiting 	    = (LinearLayout)findViewById(R.id.player_btn_prev_waiting);
			
			if(player_btn_play != null &&
			   player_btn_prev != null &&
			   player_btn_next != null &&
			   player_btn_prev_waiting != null)
			{
				player_btn_play.setVisibility(ImageButton.INVISIBLE);
				player_btn_play.setEnabled(false);
				
				player_btn_prev_waiting.setVisibility(LinearLayout.VISIBLE);
				player_btn_prev.setEnabled(false);
				player_btn_next.setEnabled(false);
			}
		}
		@Override
		protected void onProgressUpdate(PlayState... progress)
		{
			if(progress.length > 0)
			{
				if(progress[0] == PlayState.STOP)
				{
					// Resets the labels to 0:00 / -0:00 and sets the slider max, progress and
					// buffer to zero.
					clearProgressBar();
				}
			}
			super.onProgressUpdate(progress);
		}
		@Override
		protected void onPostExecute(PlayState result) 
		{
			ImageButton player_btn_play 			    = (ImageButton)findViewById(R.id.player_btn_play);
			ImageButton player_btn_prev 			    = (ImageButton)findViewById(R.id.player_btn_prev);
			ImageButton player_btn_next 			    = (ImageButton)findViewById(R.id.player_btn_next);
			LinearLayout player_btn_prev_waiting 	    = (LinearLayout)findViewById(R.id.player_btn_prev_waiting);
			
			if(player_btn_play != null &&
			   player_btn_prev != null &&
			   player_btn_next != null &&
			   player_btn_prev_waiting != null)
			{
				player_btn_play.setVisibility(ImageButton.VISIBLE);
				player_btn_play.setEnabled(true);
				
				player_btn_prev_waiting.setVisibility(LinearLayout.INVISIBLE);
				player_btn_prev.setEnabled(true);
				player_btn_next.setEnabled(true);
			}
			// Applies the icon even when the views were missing, because setPlayState checks its
			// own view.
			setPlayState(result);
		}
	}
	
	/**
	 * Loads the current chapter in the background. onPreExecute resets the player bar, raises
	 * mLoadingVerses and rebuilds the base HTML. doInBackground fills mVerses or mCoverArtBitmap,
	 * and progress updates swap the loading message for the WebView and refresh the info bar.
	 */
	private class LoadVersesTask extends AsyncTask<Language,Integer,Boolean>
	{
		/**
		 * getVerses
		 * returns a JSONArray of verses
		 * checks local database for Text
		 * if not found and there is network it will attempt to download text from Bible.is servers,
		 * otherwise it falls back to the first downloaded chapter
		 */
		private JSONArray getVerses(Language lang) throws RemoteException
		{
			JSONArray verses  = LB_DBStore.getVerses(BibleActivity.this,
										             BibleActivity.this.mDamId,
										             BibleActivity.this.mBookId,
										             BibleActivity.this.mChapterNumber);
			// A null or empty local result means the chapter text is not stored for this dam id.
			if(verses == null || verses.isEmpty())
			{
				if(BibleActivity.this.mHasNetworkConn)
				{
                    // The first seven characters of the language's dam id are sent as a root,
                    // together with the book id, to pick the dam id used for the text request. The
                    // language dam id must therefore be at least seven characters long.
                    String dam_id = BibleIs.getDamIdFromRoot(BibleActivity.this, lang.damId.substring(0, 7),
                                                             BibleActivity.this.mBookId, true); 
				    verses = RestClient.CallFunction(BibleActivity.this, "text/verse",
									new String[] {"dam_id", "book_id", "chapter_id" },
									new String[] {dam_id, BibleActivity.this.mBookId,
											String.valueOf(BibleActivity.this.mChapterNumber)});
					
				}
				else
				{
					// Offline fallback. The current book and chapter are moved to the first
					// downloaded chapter, its verses are read locally, the service is moved there
					// too, the info bar is refreshed and the new position is saved. If validate()
					// fails, the empty result is returned as is.
					Chapter first_downloaded_chapter = LB_DBStore.getFirstDownloadChapter(BibleActivity.this, BibleActivity.this.mDamId);
                    
					if(first_downloaded_chapter.validate())
					{
						BibleActivity.this.mBookId  		= first_downloaded_chapter.book_id;

						BibleActivity.this.mChapterNumber  	= first_downloaded_chapter.chapter_id;
						verses  = LB_DBStore.getVerses(BibleActivity.this,
											 		   BibleActivity.this.mDamId,
											 		   BibleActivity.this.mBookId,
											 		   BibleActivity.this.mChapterNumber);
						BibleActivity.this.mBibleService.setBookChapter(LB_DBStore.getBookNumber(BibleActivity.this, BibleActivity.this.mDamId, BibleActivity.this.mBookId),
																		BibleActivity.this.mChapterNumber,
																		BibleIs.getDamIdFromRoot(BibleActivity.this, BibleActivity.this.mDamId, BibleActivity.this.mBookId, true), false);
						publishProgress(UPDATE_INFO_BAR);
						
						SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
						SharedPreferences.Editor sp_edit = sp.edit();
						
						// A program's dam id is never saved as the user's version; only book and
						// chapter are. loadVerses follows the same rule.
						if(!BibleActivity.this.mBibleService.isProgram())
							sp_edit.putString("dam_id", BibleActivity.this.mDamId);

						sp_edit.putString("book_id", BibleActivity.this.mBookId);
						sp_edit.putInt("chapter_number", BibleActivity.this.mChapterNumber);
						sp_edit.commit();
					}
				}
			}
			return verses;
		}
		
		@Override
		protected Boolean doInBackground(Language... params)
		{
			try
			{
				// Cleared first so that updateUI cannot show art left over from a previous
				// chapter.
				BibleActivity.this.mCoverArtBitmap = null;
				
				publishProgress(PROGRESS_LOADING_CHAPTERS);
				
				if(params.length > 0)
				{					
					// Book ids are fetched from the API only until the store holds all of them.
					if(!LB_DBStore.hasAllBookIds(BibleActivity.this))
					{
						Map<Integer,String> book_ids = BibleIs.getBookIdsFromAPI(BibleActivity.this);
						LB_DBStore.storeBookIds(BibleActivity.this, book_ids);
					}
	
					// Sent before the verses load so the title shows the new book and chapter
					// early.
					publishProgress(UPDATE_INFO_BAR);
					
					if(BibleActivity.this.mHasScripture)
					{
						JSONArray verses = getVerses(params[0]);
						
						if(BibleActivity.this.mVerses == null)
							BibleActivity.this.mVerses = new TreeMap<Integer, JSONObject>();
						
						// A fresh map replaces the old one, so no verses from the previous
						// chapter remain; it is locked while it is filled, as its readers lock it.
						BibleActivity.this.mVerses = new TreeMap<Integer, JSONObject>();
						synchronized(BibleActivity.this.mVerses)
						{
							for(int x=0; x < verses.size(); x++)
							{
								Object obj = verses.get(x);
								if((obj instanceof JSONObject))
								{
									JSONObject v = (JSONObject)obj;
									
									try
									{
										Integer vn = v.getInt("verse_id");
										// Entries with the same verse_id are merged in array
										// order. For example, two rows for verse 5 with texts "In
										// the" and " beginning" become one verse "In the
										// beginning".
										if(vn != null && BibleActivity.this.mVerses.containsKey(vn))
										{
											JSONObject v2 = BibleActivity.this.mVerses.get(vn);
											String verse = v2.getString("verse_text")+
														   v.getString("verse_text");
											v2.put("verse_text", verse);
											BibleActivity.this.mVerses.put(vn, v2);
										}
										else
										{
											BibleActivity.this.mVerses.put(vn, v);
										}
									}
									catch(NumberFormatException e)
									{
										// Only the malformed entry is skipped; the other verses
										// still load.
										e.printStackTrace();
									}
								}
							}
						}
					}
					else
					{
						// Without scripture, cover art is shown. It is downloaded only when online
						// and a URL exists, and the bundled media_no_cover_art image is used when
						// download or decoding yields nothing.
						String cover_art_url = null;
						
						if(BibleActivity.this.mHasNetworkConn)
							cover_art_url = BibleIs.getCoverArtURL(BibleActivity.this, BibleActivity.this.mDamId);
						
						String art_uri = null;
						
						if(cover_art_url != null) art_uri = BibleIs.downloadCoverArt(BibleActivity.this, cover_art_url);
						if(art_uri != null)
							BibleActivity.this.mCoverArtBitmap = BitmapFactory.decodeFile(art_uri);
						
						if(BibleActivity.this.mCoverArtBitmap == null)
							BibleActivity.this.mCoverArtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.media_no_cover_art);
					}
				}
				
				// The page is built here from onProgressUpdate and built again in onPostExecute.
				publishProgress(PROGRESS_FINISHED_LOADING_CHAPTERS);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
			
			// Cleared on the worker thread as soon as loading ends, which lets a waiting PLAY task
			// go ahead.
			BibleActivity.this.mLoadingVerses = false;
			return true;
		}

		@Override
		protected void onPreExecute()
		{	
			SeekBar prg_bar = (SeekBar)findViewById(R.id.player_progress_slider);
			// Detaching the listener keeps these resets from rewriting the time labels. updateUI
			// attaches it again.
			prg_bar.setOnSeekBarChangeListener(null);
			prg_bar.setSecondaryProgress(0);
			
			BibleActivity.this.updateProgressBarValues(0, 0);
			BibleActivity.this.mLoadingVerses = true;
			
			// Runs on the UI thread before loading. It reads mIsRightToLeft and mLanguage, which
			// loadVerses sets before starting this task.
			getBaseHtml();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			super.onProgressUpdate(progress);
			
			if(progress.length > 0)
			{
				Integer loading_display = progress[0];
				// Progress values are the activity's PROGRESS_* and UPDATE_INFO_BAR codes, not
				// percentages.
				if(loading_display == PROGRESS_LOADING_CHAPTERS)
				{
					((LinearLayout)findViewById(R.id.verses_loading_message)).setVisibility(LinearLayout.VISIBLE);
					((WebView)findViewById(R.id.bible_webview)).setVisibility(WebView.GONE);
				}
				else if(loading_display == PROGRESS_FINISHED_LOADING_CHAPTERS)
				{
					((LinearLayout)findViewById(R.id.verses_loading_message)).setVisibility(LinearLayout.GONE);
					((WebView)findViewById(R.id.bible_webview)).setVisibility(WebView.VISIBLE);
					populateWebView();
				}
				else if(loading_display == UPDATE_INFO_BAR)
				{
					BibleActivity.this.populateBibleInfoBar();
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Set again here in case doInBackground did not reach its own reset.
			BibleActivity.this.mLoadingVerses = false;
			try
			{
				BibleActivity.this.populateWebView();
				// updateUI switches between the WebView, the cover art and the no-text message and
				// reattaches the seek bar listener.
				BibleActivity.this.updateUI();
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Restores a saved scroll position each time the WebView draws new content, once the content
	 * height is known.
	 */
	private class MyPictureListener implements WebView.PictureListener
	{
		@Override
		public void onNewPicture(WebView view, Picture picture)
		{
			int height = view.getContentHeight();
			if(BibleActivity.this.mScrollPercentage != null && height > 0)
			{
				// The fraction is multiplied by the content height. For example, 0.25 of a
				// 2000-pixel page scrolls to y = 500.
				view.scrollTo(0, (BibleActivity.this.mScrollPercentage < 0 ? 0 : (int)Math.round((double)BibleActivity.this.mScrollPercentage*height)));
			}
		}
	}
	
	/**
	 * Reacts to finished audio downloads. The download button is updated only when the broadcast
	 * names the chapter now shown.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	try 
        	{
                String action = intent.getAction();
                if (action != null && action.equals("com.mitemex.android.in.bibleis.AUDIO_DOWNLOAD_COMPLETE")) 
                {
                    String dam_id = intent.getStringExtra("dam_id");
                    String book_id = intent.getStringExtra("book_id");
                    int chapter = intent.getIntExtra("chapter_number", -1); 
                    				
                    if(dam_id.equals(BibleActivity.this.mDamId) &&
                       book_id.equals(BibleActivity.this.mBookId) &&
                       chapter == BibleActivity.this.mChapterNumber)
                        
                       ((ImageButton)BibleActivity.this.findViewById(R.id.btn_download)).setVisibility( (isChapterDownloaded() || !BibleActivity.this.mHasNetworkConn) ? ImageButton.INVISIBLE : ImageButton.VISIBLE);
                }
        	}
        	catch(NullPointerException e) { }   // incomplete or missing intent data
        }
    }

	/**
	 * A REFRESH_VERSES broadcast forces a full reload even when the position has not changed.
	 */
	public class SyncReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.mitemex.android.in.bibleis.REFRESH_VERSES"))
			{
				BibleActivity.this.loadVerses(true);
			}
		}
	}
	
	/**
	 * Asks the user to rate the app. The message text depends on BibleIs.AMAZON_BUILD, and each of
	 * the three buttons dismisses the dialog.
	 */
	public class MarketDialog extends Dialog implements View.OnClickListener
	{
		public MarketDialog(Context context) 
		{
			super(context);
			setContentView(R.layout.market_dialog);
			
			TextView txt_rate_msg = (TextView)findViewById(R.id.txt_rate_msg);
			if(txt_rate_msg != null)
			{
				if(BibleIs.AMAZON_BUILD) txt_rate_msg.setText(R.string.msg_rate_app_amazon);
				else                     txt_rate_msg.setText(R.string.msg_rate_app_google);
			}
			
			setTitle(ArabicUtilities.reshape(BibleActivity.this.getString(R.string.ttl_help_spread_word)));
			((Button)findViewById(R.id.btn_rate_app)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_remind_later)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_no_thanks)).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.btn_rate_app:
						try 
						{
						      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BibleIs.getMarketURI())));
						} 
						catch (ActivityNotFoundException e) 
						{
						    LB_AlertDialog.showSimpleAlertDialog(BibleActivity.this,
								 							 	 ArabicUtilities.reshape(BibleActivity.this.getString(R.string.ttl_error)),
				                                          		 ArabicUtilities.reshape(BibleActivity.this.getString(R.string.msg_no_market)),
						                                  		 ArabicUtilities.reshape(BibleActivity.this.getString(R.string.lbl_ok)));
						}
						
						MarketDialog.this.dismiss();
						break;
						
				case R.id.btn_remind_later:
						SharedPreferences sp = BibleActivity.this.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor sp_edit = sp.edit();
						// Resetting launch_count to zero restarts the count of launches kept under
						// this key.
						sp_edit.putInt("launch_count", 0);
						sp_edit.commit();
						// falls through to dismiss the dialog
						
				case R.id.btn_no_thanks:
						MarketDialog.this.dismiss();
						break;					
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // The load event is tracked with a value of 1.
	    trackEvent("User", "LoadApp", "Loaded", 1);
		mDetector = new SimpleGestureFilter(this,this);		
		// Fragments in order: font-size, background colour, vn attribute, element id, the click
		// handler plus the bold number span's background, its text, and the closing tags.
		// populateWebView depends on exactly this order.
		ArrayList<String> vt = new ArrayList<String>();
		
		vt.add("<span style=\"font-size:");
		vt.add("; background-color:");
		vt.add("\" vn=\"");
		vt.add("\" id=\"verse");
		vt.add("\" onclick=\"sendVerseInfo(this);\" class=\"verse_span\"> <span style=\"font-weight:bold; background-color:");
		vt.add("\"> ");
		vt.add("</span> ");
		vt.add("</span>");
		mVerseTemplate = new String[0];
		mVerseTemplate = vt.toArray(mVerseTemplate);
		
		// Receivers are registered before the content view exists. Their handlers look views up
		// only when a broadcast arrives.
		registerReceivers();
		
		setContentView(R.layout.bible);
		ImageButton search_button =(ImageButton)findViewById(R.id.search_button);
		if (search_button!=null) {
			// With the keyboard disabled, the search button is removed from the layout.
			search_button.setVisibility(BibleIs.DISABLE_KEYBOARD?View.GONE:View.VISIBLE);
		}
		WebView web_view  = (WebView)findViewById(R.id.bible_webview);
		
		web_view.setPictureListener(new MyPictureListener());
		// Resumes the WebView's JavaScript timers.
		web_view.resumeTimers();
		
		mHasNetworkConn = BibleIs.checkForNetworkConnectivity(this);
		
		Button bible_info_text = (Button)findViewById(R.id.bible_info_text);
		if(bible_info_text != null)
		{
			bible_info_text.setEnabled(false);
            // An empty title hides the info button, and it stays disabled until loading finishes.
            bible_info_text.setVisibility(bible_info_text.getText().equals("") ? Button.INVISIBLE : Button.VISIBLE);
		}

		SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
		
		// The last saved position always replaces these three intent extras, with defaults "Gen"
		// and chapter 1 when nothing was saved.
		getIntent().putExtra("dam_id", sp.getString("dam_id","INZNTVO2ET"));
		getIntent().putExtra("book_id", sp.getString("book_id","Gen"));
		getIntent().putExtra("chapter_number", sp.getInt("chapter_number",1));
		
		if(mHasNetworkConn)
		{
			if(getIntent().getBooleanExtra("start_sync", false))
			{
				Intent i = new Intent(BibleActivity.this, SyncAPIService.class);
				i.putExtras(getIntent().getExtras());
				startService(i);
				// The flag is consumed, so later reads of this intent do not start another sync.
				getIntent().removeExtra("start_sync");
			}
		}

		String dam_id = getIntent().getStringExtra("dam_id");
		String book_id = getIntent().getStringExtra("book_id");
		
		if(book_id == null) book_id = "Gen";
		
		// Falls back to 1 when the book is unknown, and to 55 when Matt is not found, so the
		// testament test below always has numbers to compare.
		int book_number = LB_DBStore.getBookNumber(this, dam_id, book_id);
		if(book_number <= 0) book_number = 1;

		int nt_first_book_number = LB_DBStore.getBookNumber(this, dam_id, "Matt");
		if(nt_first_book_number <= 0) nt_first_book_number = 55;
		
		if(dam_id != null)
		{
			if(dam_id.length() > 6)
			{
				// Index 6 of the dam id carries the testament letter. For example, with book
				// number 60 and NT starting at 55, an 'O' at index 6 becomes 'N', and the
				// corrected id is written to the intent and preferences.
				char testament_letter = dam_id.charAt(6);
				int expected_letter = (book_number < nt_first_book_number) ? 'O' : 'N';
				if(testament_letter != expected_letter)
				{
					// Make the testament letter of the dam id match the current book
					dam_id = dam_id.substring(0,6)+(char)expected_letter+dam_id.substring(7);
					getIntent().putExtra("dam_id", dam_id);
					
					SharedPreferences.Editor sp_edit = sp.edit();
					sp_edit.putString("dam_id", dam_id);
					sp_edit.commit();
				}
			}
		}
		
		// On a fresh create the service is not bound yet, so binding starts here. The else branch
		// repeats the setup onServiceConnected would do.
		if(mBibleService == null)
			init();
		else
		{
			try
			{
				mBibleService.registerCallback(mBibleActivityCallback);
				checkIfProgram();
				mBibleService.init();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Nothing is synced until the service has connected; onServiceConnected covers that case.
		if(mBibleService != null)
		{
			try 
			{
				mBibleService.registerCallback(mBibleActivityCallback);
				String dam_id = mBibleService.getDamId();
				// Only the first eight characters are compared, so two ids that share that root
				// count as the same version.
				if(dam_id.length() > 8) dam_id = dam_id.substring(0, 8);
				
				String current_dam_id = mDamId;
				if(current_dam_id != null)
				{
					if(current_dam_id.length() > 8) current_dam_id = current_dam_id.substring(0, 8);
					
					String book_id = mBibleService.getBookId();
					Integer chapter = mBibleService.getChapterNumber();
		
					// The service is re-initialised only when its version root, book or chapter
					// differs from what this activity shows.
					if(!dam_id.equals(current_dam_id) || !book_id.equals(mBookId) || chapter != mChapterNumber)
					{
						mBibleService.init();
					}
				}
				// The icon is refreshed from the service's real playing state.
				setPlayState(this.readPlayState());
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}

			((ImageButton)findViewById(R.id.btn_download)).setVisibility( (!isChapterDownloaded() && mHasNetworkConn) ? ImageButton.VISIBLE : ImageButton.INVISIBLE);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);

        // Horizontal padding of the player control buttons depends on the orientation
        RelativeLayout player_control_buttons = (RelativeLayout)findViewById(R.id.player_control_buttons);

        if (player_control_buttons != null) 
        {
            float scale = this.getResources().getDisplayMetrics().density;
            // Padding is given in dp and converted with the screen density. For example, at
            // density 2.0 landscape gives 60 px and portrait gives 20 px.
            float padding_scale = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 30.0f : 10.0f;
            int padding = Math.round(padding_scale * scale);

            player_control_buttons.setPadding(padding, 0, padding, 0);
        }
    }
	
	@Override
    protected void onStop() 
    {
        super.onStop();
        
        // Dropping the target verse means the page will not jump to it again when the activity
        // comes back.
        getIntent().removeExtra("verse_number");
    }
	    
	@Override
	protected void onDestroy()
	{
		unregisterReceivers();
		
		// Any failure is ignored, including the NullPointerException when the service never
		// connected and the exception unbindService throws when not bound; the unbind is tried
		// either way.
		try
		{
			mBibleService.endProgram();
		}
		catch(Exception e) { }
		try
		{
			unbindService(mConnection);
		}
		catch(Exception e) { }
		
		mBibleService = null;
		
        super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{	
        super.onPause();

        long current_time = (new Date()).getTime();
        // Without a start time the difference is zero, so nothing is tracked.
        long start_time = (mTimeStartRead == null) ? current_time : mTimeStartRead.getTime();
        // Rounded to whole seconds. For example, 90400 ms becomes 90.
        long time_reading = Math.round((current_time-start_time)/1000d);

        if(time_reading > 0 && time_reading <= Integer.MAX_VALUE)
            trackEvent("User", "Read", "Time", (int)time_reading);

		if(mBibleService != null)
		{
			try
			{
				// Pairs with registerCallback in onResume, so a paused activity gets no service
				// callbacks.
				mBibleService.unregisterCallback();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * registerReceivers
	 * Register intent broadcast receivers
	 */
	private void registerReceivers()
	{
		if(!mIsSyncReceiverRegistered)
		{
			mSyncReceiver = new SyncReceiver();
			IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.REFRESH_VERSES");
			
			registerReceiver(mSyncReceiver, filter);
			mIsSyncReceiverRegistered = true;
		}
		
		if(!mIsDownloadCompleteReceiverRegistered)
		{
			mDownloadCompleteReceiver = new DownloadCompleteReceiver();
			IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.AUDIO_DOWNLOAD_COMPLETE");
			
			registerReceiver(mDownloadCompleteReceiver, filter);
			mIsDownloadCompleteReceiverRegistered = true;
		}
	}
	
	/**
	 * Receivers are unregistered only when their flag is set, and each flag is cleared afterwards
	 * so both methods can be called repeatedly.
	 */
	private void unregisterReceivers()
	{
		if(mIsSyncReceiverRegistered)
		{
			unregisterReceiver(mSyncReceiver);
			mSyncReceiver = null;
			mIsSyncReceiverRegistered = false;
		}
		if(mIsDownloadCompleteReceiverRegistered)
		{
			unregisterReceiver(mDownloadCompleteReceiver);
			mDownloadCompleteReceiver = null;
			mIsDownloadCompleteReceiverRegistered = false;
		}
	}

	/**
	 * init()
	 * Binds to the BibleService
	 */
	private void init()
	{		
		Intent i = new Intent(this, BibleService.class)
						  .putExtras(BibleActivity.this.getIntent().getExtras());
		
		bindService(i, mConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * Reports PLAY only when the bound service says it is playing. Any other case, including an
	 * unbound service or a failed call, gives STOP.
	 */
	private PlayState readPlayState()
	{
		PlayState state = PlayState.STOP;
		
		try
		{
			if(mBibleService != null)
			{
				if(mBibleService.isPlaying())
				{
					state = PlayState.PLAY;
				}
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		
		return state;
	}

	private void setPlayState(PlayState result)
	{
		// The pause icon is shown only when PLAY was requested and the service also reports
		// playing. A start that did not take effect therefore still shows "play".
		boolean play_mode = (result == PlayState.PLAY && isPlaying());

		ImageButton player_btn_play = (ImageButton)findViewById(R.id.player_btn_play);
		
		if(player_btn_play != null)
			player_btn_play.setBackgroundResource(play_mode ? R.drawable.player_btn_pause : R.drawable.player_btn_play);
	}

	private void updateProgressBar()
	{
		SeekBar prg_bar = (SeekBar)findViewById(R.id.player_progress_slider);
		// Both values are in the service's time units (milliseconds, going by the label math).
		// Setting progress fires onProgressChanged with fromUser false, which refreshes the
		// labels.
		prg_bar.setMax(getDuration());
		prg_bar.setProgress(getCurrentPosition());
	}
	
	private void updateProgressBarValues(int progress, int max)
	{
		TextView prg_time_elapsed = (TextView)findViewById(R.id.player_progress_time_elapsed);
		TextView prg_time_remaining = (TextView)findViewById(R.id.player_progress_time_remaining);
		// For example, progress 65400 and max 185000 give 65 s elapsed, shown as "1:05", and
		// 119600 ms remaining, which rounds to 120 s and shows as "-2:00".
		int time_remaining_ms = max-progress;

		int[] time_elapsed = { 0, 0 };
		int[] time_remaining = { 0, 0 };
		
		NumberFormat seconds_format = new DecimalFormat("00");
		NumberFormat minutes_format = new DecimalFormat("0");
		
		int time_elapsed_s = (int)Math.round(progress/1000d);
		// Whole minutes are taken first, and the seconds are what is left over.
		time_elapsed[0] = time_elapsed_s / 60;
		time_elapsed[1] = time_elapsed_s - (time_elapsed[0] * 60);
		String time_elapsed_str = minutes_format.format(time_elapsed[0]) + ":" + seconds_format.format(time_elapsed[1]);
		
		int time_remaining_s = (int)Math.round(time_remaining_ms/1000d);
		time_remaining[0] = time_remaining_s / 60;
		time_remaining[1] = time_remaining_s - (time_remaining[0] * 60);
		String time_remaining_str = "-" + minutes_format.format(time_remaining[0]) + ":" + seconds_format.format(time_remaining[1]);
		
		prg_time_elapsed.setText(time_elapsed_str);
		prg_time_remaining.setText(time_remaining_str);
	}
	
	/**
	 * Zeroes the labels and the slider, used after a stop. The primary, buffered and maximum
	 * values are all reset.
	 */
	private void clearProgressBar()
	{
		TextView prg_time_elapsed = (TextView)findViewById(R.id.player_progress_time_elapsed);
		TextView prg_time_remaining = (TextView)findViewById(R.id.player_progress_time_remaining);
		SeekBar prg_bar = (SeekBar)findViewById(R.id.player_progress_slider);
		
		NumberFormat seconds_format = new DecimalFormat("00");
		NumberFormat minutes_format = new DecimalFormat("0");
		
		String time_elapsed_str = minutes_format.format(0) + ":" + seconds_format.format(0);
		String time_remaining_str = "-" + minutes_format.format(0) + ":" + seconds_format.format(0);
		prg_time_elapsed.setText(time_elapsed_str);
		prg_time_remaining.setText(time_remaining_str);
		
		prg_bar.setMax(0);
		prg_bar.setProgress(0);
		prg_bar.setSecondaryProgress(0);
	}
	
	/**
	 * A tooltip and its obscuring layer are shown or hidden together. The top or bottom pair is
	 * chosen by the flag.
	 */
	private void tooltipVisible(boolean top, boolean visible)
	{
		RelativeLayout bible_tooltip = (RelativeLayout)findViewById(top ? R.id.bible_tooltip_top : R.id.bible_tooltip_bottom);
		RelativeLayout obscure_layer = (RelativeLayout)findViewById(top ? R.id.bible_tooltip_top_obscure : R.id.bible_tooltip_bottom_obscure);
		
		if(bible_tooltip != null) bible_tooltip.setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
		if(obscure_layer != null) obscure_layer.setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
	}
	
	/**
	 * Fills the chosen tooltip. With tip and ntips set, it shows "tip of n" using translated
	 * digits, shows Back only after the first tip, and turns Next into Done on the last tip.
	 * Without them, the counter and both buttons are hidden.
	 */
	private void tooltipText(boolean top, String text, Integer tip, Integer ntips)
	{
		RelativeLayout bible_tooltip = (RelativeLayout)findViewById(top ? R.id.bible_tooltip_top : R.id.bible_tooltip_bottom);

		if(bible_tooltip != null)
		{
			TextView tooltip_text        = (TextView)bible_tooltip.findViewById(R.id.tooltip_text);
			if(tooltip_text != null)	if(text != null) tooltip_text.setText(text);
			((ImageButton)bible_tooltip.findViewById(R.id.tooltip_button_close)).setOnClickListener(this);
			
			TextView tooltip_number_text = (TextView)bible_tooltip.findViewById(R.id.tooltip_number_text);
			TextView tooltip_button_back = (TextView)bible_tooltip.findViewById(R.id.tooltip_button_back);
			TextView tooltip_button_next = (TextView)bible_tooltip.findViewById(R.id.tooltip_button_next);
			Drawable right_arrow = null;

			if(tooltip_number_text != null)
			{	
				if(tip != null && ntips != null)
				{	
					tooltip_number_text.setVisibility(TextView.VISIBLE);
					String lang_code  			= BibleIs.getCurrentLanguageCode(this);
					String txt_of     			= getString(R.string.txt_of);
					String tip_number    		= getTranslatedNumber(tip, lang_code);
					String n_tips 				= getTranslatedNumber(ntips, lang_code);
					// The {REPL1} and {REPL2} placeholders in the string resource are replaced by
					// the tip number and the tip count.
					txt_of 						= txt_of.replace("{REPL1}", tip_number).replace("{REPL2}", n_tips);
					ArabicUtilities.reshape(txt_of);
					tooltip_number_text.setText(txt_of);
					
					if(tooltip_button_back != null)
					{
						tooltip_button_back.setOnClickListener(this);
						tooltip_button_back.setVisibility((tip > 1 ? TextView.VISIBLE : TextView.INVISIBLE));
					}
					
					if(tooltip_button_next != null)
					{
						tooltip_button_next.setOnClickListener(this);
						tooltip_button_next.setVisibility(TextView.VISIBLE);
						if(tip == ntips)
						{
							tooltip_button_next.setText(R.string.txt_done);
							tooltip_button_next.setCompoundDrawablesWithIntrinsicBounds(null, null, right_arrow, null);
							// The tag tells onClick whether Next advances ("next") or closes the
							// tooltips ("done").
							tooltip_button_next.setTag("done");
						}
						else
						{
							tooltip_button_next.setText(R.string.txt_next);
							right_arrow = getResources().getDrawable(R.drawable.tips_btn_arrow_right);
							tooltip_button_next.setCompoundDrawablesWithIntrinsicBounds(null, null, right_arrow, null);
							tooltip_button_next.setTag("next");
						}
					}
				}
				else
				{
					tooltip_number_text.setText("");
					tooltip_number_text.setVisibility(TextView.INVISIBLE);
					
					if(tooltip_button_back != null)
					{
						tooltip_button_back.setVisibility(TextView.INVISIBLE);
					}
					if(tooltip_button_next != null)
					{
						tooltip_button_next.setVisibility(TextView.INVISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Fills the title bar with the book name and translated chapter number. In a program it shows
	 * the day and composition navigation; otherwise it makes the title open the chapter picker. It
	 * then updates the film button, shows first-run tooltips and tracks a page view.
	 */
	private void populateBibleInfoBar()
	{
	    try
	    {
	    	if(mBibleService != null)
	    	{
	    		String bookName = LB_DBStore.getBookName(this, mDamId, mBookId);
	    		Button title_text_button = (Button)findViewById(R.id.bible_info_text);
	    		// The chapter number comes from the service, not from mChapterNumber, and
	    		// mLanguage must already be set by loadVerses.
	    		String title_btn_text = ArabicUtilities.reshape(bookName)+" "+getTranslatedNumber(mBibleService.getChapterNumber(), mLanguage.languageISO);
	    		title_btn_text = title_btn_text.trim();
	    		if(title_text_button!=null)
	    		{
	    			title_text_button.setEnabled(false);
	    			title_text_button.setVisibility(title_btn_text.equals("") ? Button.INVISIBLE : Button.VISIBLE);
	    			title_text_button.setText(title_btn_text);
	    		}

	    		Composition comp = null;

	    		// Only programs have a composition. Outside a program, comp stays null and the
	    		// plain title branch runs.
	    		if(mBibleService.isProgram())
	    		{
	    			comp = getCurrentComposition();
	    		}

	    		if(comp != null)
	    		{
	    			mDayStats = LB_DBStore.getCompDayStats(this, comp);
	    			String lang_code = BibleIs.getCurrentLanguageCode(this);
	    			title_text_button.setEnabled(false);

	    			((LinearLayout)findViewById(R.id.prog_comp_nav_bar)).setVisibility(LinearLayout.VISIBLE);
	    			((ImageView)findViewById(R.id.prog_comp_nav_bar_shadow)).setVisibility(ImageView.VISIBLE);
	    			((TextView)findViewById(R.id.composition_day_label)).setText(ArabicUtilities.reshape(getString(R.string.txt_day))+" "+
	    					getTranslatedNumber(mDayStats.day, lang_code));
	    			// The "x of y" label uses the same {REPL1}/{REPL2} template as the tooltips,
	    			// filled with the composition number and the count.
	    			String comp_number  = getTranslatedNumber(mDayStats.comp, lang_code);
	    			String n_comps    = getTranslatedNumber(mDayStats.nComps, lang_code);
	    			String txt_of     = getString(R.string.txt_of);
	    			txt_of = txt_of.replace("{REPL1}", comp_number);
	    			txt_of = txt_of.replace("{REPL2}", n_comps);
	    			((TextView)findViewById(R.id.composition_location_label)).setText(ArabicUtilities.reshape(txt_of));

	    			Button btn_comp_back = (Button)findViewById(R.id.btn_bibleview_composition_day_back);
	    			Button btn_comp_next = (Button)findViewById(R.id.btn_bibleview_composition_day_next);

	    			btn_comp_back.setOnClickListener(this);
	    			// Back is disabled only on the first composition of day 1.
	    			btn_comp_back.setEnabled(mDayStats.day > 1 || mDayStats.comp > 1);

	    			btn_comp_next.setOnClickListener(this);
	    		}
	    		else
	    		{
	    			title_text_button.setEnabled(true);
	    			title_text_button.setOnClickListener(this);

	    			((LinearLayout)findViewById(R.id.prog_comp_nav_bar)).setVisibility(LinearLayout.GONE);
	    			((ImageView)findViewById(R.id.prog_comp_nav_bar_shadow)).setVisibility(ImageView.GONE);
	    		}

	    		checkForFilm();
	    		
	    		SharedPreferences prefs = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
	    		boolean tooltip_viewed = prefs.getBoolean("tooltip_viewed_reading_view", false);
	    		
	    		// Tooltips start from the first one until closeTooltip stores
	    		// tooltip_viewed_reading_view.
	    		if(!tooltip_viewed)
	    		{
	    			m_tooltip_parser = new TooltipParser(this, getLocalClassName());
	    			showTooltip(m_tooltip_parser.getFirstTooltip());
	    		}
	    		
	    		String stats;

	    		if(comp != null)
	    		{
	    			// Program reads are tracked with chapter, book, day and program id. Only plain
	    			// reading sets the session start time.
	    			stats = "program_read?chapter_id="+String.valueOf(comp.chapterNumber)+"&book_id="+comp.bookId+"&day="+String.valueOf(comp.dayNumber)+"&program_id="+String.valueOf(comp.programId);
	    		}
	    		else 
	    		{
	    			stats = "reading_view?version="+mDamId;
	    			trackEvent("User", "DAMLoad", mDamId, 1);
	                mTimeStartRead = new Date();
	    		}

	    		trackPageView(stats);
	    	}
	    }
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows one tooltip in the top or bottom slot and hides the other slot. The top slot gets a
	 * left or mid background; any other horizontal value keeps its current background.
	 */
	private void showTooltip(Tooltip tooltip)
	{
		// Swipes stay blocked while this flag is set.
		mIsTooltipVisible = true;
		if(tooltip != null)
		{
			boolean top = tooltip.vertical.equals("top");
			
			tooltipVisible(top, true);
			tooltipVisible(!top, false);
			tooltipText(top, tooltip.tip, tooltip.number, tooltip.ntips);
			
			if(top)
			{
				RelativeLayout bible_tooltip = (RelativeLayout)findViewById(R.id.bible_tooltip_top);
				if(tooltip.horizontal.equals("left"))
				{
					bible_tooltip.setBackgroundResource(R.drawable.tips_bg_top_left);
				}
				else if(tooltip.horizontal.equals("mid"))
				{
					bible_tooltip.setBackgroundResource(R.drawable.tips_bg_top_mid);
				}
			}
			else
			{
				RelativeLayout bible_tooltip = (RelativeLayout)findViewById(R.id.bible_tooltip_bottom);
				bible_tooltip.setBackgroundResource(R.drawable.tips_bg_bottom_left);
			}
		}
	}
	
	/**
	 * Hides both slots and saves the viewed flag, so the tooltips do not appear on later loads.
	 */
	private void closeTooltip()
	{
		mIsTooltipVisible = false;
		tooltipVisible(true, false);
		tooltipVisible(false, false);
		
		SharedPreferences prefs = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
		SharedPreferences.Editor prefs_editor = prefs.edit();
		prefs_editor.putBoolean("tooltip_viewed_reading_view", true);
		prefs_editor.commit();
	}
	
	private void checkForFilm()
	{	
	    ImageButton film_button = (ImageButton)findViewById(R.id.btn_jesus_film);
	    
	    if(film_button != null)
	    {
	        // The film button needs both a network connection and a matching film in the local
	        // store.
	        film_button.setVisibility( (mHasNetworkConn && checkLocallyForFilm() ? ImageButton.VISIBLE : ImageButton.INVISIBLE) );
	    }
	}
	
	/**
	 * Asks the video API for mp4 films of the current chapter. The dam id is the first three
	 * characters of the current one followed by a fixed suffix, and the result is true for any
	 * non-empty answer.
	 */
	private boolean checkRemotelyForFilm()
	{
        String[] pNames = { "dam_id", "encoding", "book_id", "chapter_id" };
        String[] pVals  = { mDamId.substring(0, 3)+"JFVS2DV", "mp4", mBookId, String.valueOf(mChapterNumber) };
        
        JSONArray films_arr = RestClient.CallFunction(this, "video/jesusfilm", pNames, pVals);
        return (films_arr != null && films_arr.size() > 0);
	}
	
	private boolean checkLocallyForFilm()
	{
        String language;
        
        // Films are looked up by language name, with "English" used when the language has none.
        if(mLanguage.languageName != null)
            language = mLanguage.languageName;
        else
            language = "English";
        
		Set<Integer> ids = LB_DBStore.getFilmsForChapter(this, mBookId, mChapterNumber, language);
        return (ids != null && ids.size() > 0);
	}
	
	public void loadVerses()
	{
		loadVerses(false);
	}

	/**
	 * Main refresh path, triggered by the service, by receivers and by results from other
	 * activities. It handles first-run selection and the market popup, adopts the service's
	 * position and language, saves them, and reloads verses only when the position changed or
	 * force_reload is set.
	 */
	public void loadVerses(boolean force_reload)
	{		
		try
		{
		    // on first launch with a network connection the user selects an initial bible
			SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
			// The preference defaults to true, so selection is required only when it was stored as
			// false and the device is online.
			boolean select_init_bible = !sp.getBoolean("init_bible_selected", true) && this.mHasNetworkConn;
			
			if(select_init_bible)
			{
				if("in".equals(""))
				{
                    trackEvent("User", "Install", "Install", 1);
                    
					LB_AlertDialog.showSimpleAlertDialogWithCallback
										(BibleActivity.this,
                                         getString(R.string.ttl_welcome_bible_is),
                                         getString(R.string.msg_select_bible),
                                         getString(R.string.lbl_ok),
                                         // code to start activity and select a bible
                                         new DialogInterface.OnClickListener() 
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					Intent i = new Intent(BibleActivity.this, VersionsActivity.class)
    				  		           .putExtra("has_network_connectivity", BibleActivity.this.mHasNetworkConn)
    				  		           .putExtra("init_bible_mode", true);

    				  		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				  		
    				  		BibleActivity.this.startActivity(i);
    				  		
    				  		BibleActivity.this.finish();
    				}
    			});
				}
				else
				{
					// The language record of the fixed default dam id is opened through
					// VersionsActivity.OpenVersionTask.
					Language li = LB_DBStore.getLanguageInformationByDamId(this, "INZNTVO2ET");
					(new VersionsActivity.OpenVersionTask(this)).execute(li, null, 1, false);
				}
			}
			else
			{
				if(this.mHasNetworkConn)
				{
					boolean show_market_popup = sp.getBoolean("show_market_popup", false);
					if(show_market_popup)
					{
						// The flag is removed before the dialog opens, so the popup appears once
						// per time it is set.
						SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", MODE_PRIVATE).edit();
						sp_edit.remove("show_market_popup");
						sp_edit.commit();
						
						new MarketDialog(this).show();
					}
				}
				Button bible_info_text = (Button)findViewById(R.id.bible_info_text);
				if(bible_info_text != null)
				{
					bible_info_text.setEnabled(false);
		            bible_info_text.setVisibility(bible_info_text.getText().equals("") ? Button.INVISIBLE : Button.VISIBLE);
				}
						
				// The service's dam id, upper-cased, becomes the new current id. Versions are
				// compared by their first eight characters.
				String dam_id = mBibleService.getDamId().toUpperCase();
				
				String dam_id_root = dam_id;
				if(dam_id != null && dam_id.length() > 7)
					dam_id_root = dam_id.substring(0, 8);
				
				String current_dam_id_root = mDamId;
				if(mDamId != null && mDamId.length() > 7)
					current_dam_id_root = mDamId.substring(0, 8);
				
				mLanguage = LB_DBStore.getLanguageInformationByDamId(this, dam_id);
				// The flags are read from the stored language record of the new dam id. They must
				// be fresh before LoadVersesTask and getBaseHtml run.
				mHasScripture = mLanguage.hasNTScripture || mLanguage.hasOTScripture;
				mIsTextDownloaded = mLanguage.isDownloaded;
				mIsRightToLeft = mLanguage.isRightToLeft;
				
				mHasNetworkConn = mBibleService.hasNetworkConnection();
	
				String book_id = mBibleService.getBookId();
				int chapter = mBibleService.getChapterNumber();
	
				boolean dam_id_changed = !dam_id_root.equals(current_dam_id_root);
				boolean has_changed = (dam_id_changed ||
									   !book_id.equals(mBookId) ||
									   chapter != mChapterNumber);

				// Reset together with the saved audio position whenever the version root changes.
				if(dam_id_changed)
					mTranslatedDigits = null;
	
				SharedPreferences.Editor sp_edit = sp.edit();

				if(dam_id_changed)
				{
					sp_edit.remove("current_audio_position");
					sp_edit.commit();
				}
	
				// The position is adopted from the service before it is persisted and before the
				// tasks below read it.
				mDamId = dam_id;
				mBookId = book_id;
				mChapterNumber = chapter;
				
				Runnable film_load_callback = new Runnable()
													{
														@Override
														public void run()
														{
													        checkForFilm();
														}
													};

				if(this.mHasNetworkConn)
				{
					// Film data is refreshed from the server only when the version changed. The
					// callback re-evaluates the film button when the task completes.
					FilmListActivity.UpdateFilmsTask update_films_task
						= new FilmListActivity.UpdateFilmsTask(this, mLanguage.languageName, film_load_callback);

					update_films_task.updateFromServer(dam_id_changed);

					update_films_task.execute();
				}


				if(!mBibleService.isProgram())
					sp_edit.putString("dam_id", mDamId);

				sp_edit.putString("book_id", mBookId);
				sp_edit.putInt("chapter_number", mChapterNumber);
				sp_edit.commit();
	
				// Offline with text that is not downloaded, the reader cannot show anything, so it
				// hands over to MainActivity and finishes.
				if(!this.mHasNetworkConn && this.mHasScripture && !this.mIsTextDownloaded)
				{
					Intent i = new Intent(this, MainActivity.class);
					startActivity(i);
					finish();
				}
				else
				{
					String language = mBibleService.getLanguageName();
					if(language != null)
						if(language.equals("Arabic") || language.equals("Thai"))
							if(this.mHasScripture && dam_id_changed)
								Toast.makeText(this, ArabicUtilities.reshape(getString(R.string.msg_language_fonts)), Toast.LENGTH_LONG).show();
					
				    // When nothing changed, the page is kept and only the title button is enabled
				    // again.
				    if(has_changed || force_reload)
				    {
				    	new LoadVersesTask().execute(mLanguage);
				    }
					else
					{
						if(bible_info_text != null)
						{
							bible_info_text.setEnabled(true);
							bible_info_text.setVisibility(bible_info_text.getText().equals("") ? Button.INVISIBLE : Button.VISIBLE);
						}
					}
				}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	private void populateWebView()
	{
		// Without scripture nothing is built, and updateUI shows cover art or the no-text message
		// instead.
		if(mHasScripture)
		{
			WebView web_view  = (WebView)findViewById(R.id.bible_webview);
			
			// Blanks the old page first so the previous chapter is not shown while the new one
			// loads.
			web_view.loadData("", "text/html", "utf-8");
			
			StringBuilder bibleHtml = new StringBuilder("<p>");
			int size                = getVerseLayout();
			// The markup opens with paragraph 1. A verse whose paragraph_number is higher than any
			// seen so far closes the current paragraph and opens a new one before it; a lower
			// number opens none.
			int oldP = 1;
			boolean newParagraph = false;
			
			// load the highlight colors of the chapter's verses
			int bookNumber = LB_DBStore.getBookNumber(this, mDamId, mBookId);
			mHighlights = LB_DBStore.getNoteColors(this, mDamId, bookNumber, mChapterNumber);
			
			synchronized(mVerses)
			{
				
			     for(Integer verse_number : mVerses.keySet())
			     {
			    	 if(verse_number != null)
			    	 {
					     JSONObject verse_obj = mVerses.get(verse_number);
					     if(verse_obj != null)
					     {
						     String verse = verse_obj.getString("verse_text").trim();
						     int paragraph = verse_obj.getInt("paragraph_number");
						     
						     if(verse != null)
						    	 if(!verse.equals("") && paragraph > 0)
						    	 {

						    		 int newP = paragraph;
						    		 if(newP > oldP) {
						    			 oldP = newP;
						    			 newParagraph = true;
						    		 }
						    		 try {
						    			 // strip all {...} markup from the verse text
						    		     while(verse.contains("{"))
						    		     {
						    		    	 // Each {...} run is cut out along with every
						    		    	 // identical copy in the verse. For example, "In
						    		    	 // {x}the beginning" becomes "In the beginning".
						    		    	 int loc = verse.indexOf("{");
						    		    	 int loc2 = verse.indexOf("}", loc)+1;
						    		    	 String str = verse.substring(loc, loc2);
						    		    	 verse = verse.replace(str,"");

						    		     }
						    		 } catch (StringIndexOutOfBoundsException e) {
						    			 e.printStackTrace();
						    		 }
						    		 if(newParagraph) {
						    			 bibleHtml.append("</p><p>");
						    			 newParagraph = false;
						    		 }
						        	 // Escaping with htmlEncode comes before adding <br> tags, so
						        	 // verse text cannot inject markup, while its newlines still
						        	 // become line breaks.
						        	 verse = ArabicUtilities.reshape(TextUtils.htmlEncode(verse).replace("\n", "<br>"));
						        	 // Verses without a stored highlight get a white background.
						        	 String bg_color = "#FFFFFF";
						        	 if(mHighlights.containsKey(verse_number))
						        	 {
						    			 bg_color = mHighlights.get(verse_number);
						    		 }
						        	 String vn_translated = getTranslatedNumber(verse_number, mLanguage.languageISO);
						        	 String vn = String.valueOf(verse_number);
						        	 ArabicUtilities.reshape(vn);
						        	 
						        	 // The vn attribute and the displayed number use the
						        	 // translated digits, which onVerseClicked converts back. The
						        	 // element id gets the plain number, which the scroll to a
						        	 // verse looks up.
						        	 StringBuilder verse_html = new StringBuilder(mVerseTemplate[0])
						        			 				.append(size)
						        			 				.append("px")
						        			 				.append(mVerseTemplate[1])
						        			 				.append(bg_color)
						        			 				.append(mVerseTemplate[2])
						        			 				.append(vn_translated)
						        			 				.append(mVerseTemplate[3])
						        			 				.append(vn)
						        			 				.append(mVerseTemplate[4])
						        			 				.append(bg_color)
						        			 				.append(mVerseTemplate[5])
						        			 				.append(vn_translated) 
						        			 				// verse text
						        			 				.append(mVerseTemplate[6])
						        			 				.append(verse)
						        			 				.append(mVerseTemplate[7]);
						        	 bibleHtml.append(verse_html);
						    	}
					    }
					}
			    }
			}
			bibleHtml.append("</p>");
			StringBuilder baseBibleHtml = new StringBuilder(mBaseBibleHtml[0])
											.append(bibleHtml)
											.append(mBaseBibleHtml[1]);

			// The scroll-to-verse client is attached only when a verse above 1 was requested.
			if(getIntent().getIntExtra("verse_number",1) > 1)
				web_view.setWebViewClient(wvClient);

	        web_view.getSettings().setJavaScriptEnabled(true);
	        
			if (BibleIs.DISABLE_KEYBOARD==false) {
				// The verse click bridge is attached under the same condition that shows the
				// search button.
				web_view.addJavascriptInterface(mJsInterface, "mJsInterface");
			}
			// With the asset base URL, the page can refer to files in the app's assets by relative
			// paths.
			web_view.loadDataWithBaseURL("file:///android_asset/", baseBibleHtml.toString(), "text/html", "utf-8", null);		
		}
	}
	
	/**
	 * Brings the controls in line with the loaded chapter. It sets button listeners and download
	 * visibility, syncs the slider from the service, chooses the WebView, cover art or no-text
	 * message, and shows the player only when the service reports audio.
	 */
	private void updateUI()
	{
		ScrollView bible_no_text_message  = (ScrollView)findViewById(R.id.bible_no_text_message);
		LinearLayout bible_cover_art_layout = (LinearLayout)findViewById(R.id.bible_cover_art_layout);
		WebView web_view  = (WebView)findViewById(R.id.bible_webview);
		
		try
		{
			((ImageButton)findViewById(R.id.player_btn_next)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.player_btn_prev)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.btn_jesus_film)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.search_button)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.btn_download)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.btn_download)).setVisibility( (!isChapterDownloaded() && mHasNetworkConn) ? ImageButton.VISIBLE : ImageButton.INVISIBLE);
		}
		catch(NullPointerException e)
		{
			// a missing view is ignored
		}
		
		SeekBar prg_bar = (SeekBar)findViewById(R.id.player_progress_slider);
		if(prg_bar != null)
		{
			// Reattaches the listener that LoadVersesTask detached, then loads the service's
			// duration and position.
			prg_bar.setOnSeekBarChangeListener(this);
			prg_bar.setMax(getDuration());
			prg_bar.setProgress(getCurrentPosition());
		}
		
		if(bible_no_text_message != null &&
		   bible_cover_art_layout != null &&
		   web_view != null)
		{
			if(mHasScripture)
			{
				bible_no_text_message.setVisibility(ScrollView.GONE);
				bible_cover_art_layout.setVisibility(LinearLayout.GONE);
				web_view.setVisibility(WebView.VISIBLE);
			}
			else
			{
				web_view.setVisibility(WebView.GONE);
				if(mCoverArtBitmap != null)
				{
					bible_no_text_message.setVisibility(ScrollView.GONE);
					bible_cover_art_layout.setVisibility(LinearLayout.VISIBLE);
					
					ImageView bible_cover_art = (ImageView)findViewById(R.id.bible_cover_art);
					bible_cover_art.setImageBitmap(mCoverArtBitmap);
				}
				else
				{
					// With no text and no art, the no-text message is the only content shown.
					bible_cover_art_layout.setVisibility(LinearLayout.GONE);
					bible_no_text_message.setVisibility(ScrollView.VISIBLE);
					web_view.setVisibility(WebView.GONE);
				}
			}
		}
		
		LinearLayout seek_bar_bg 			= (LinearLayout)findViewById(R.id.player_progress_slider_bg);
		ImageButton play_btn 				= (ImageButton)findViewById(R.id.player_btn_play);
		boolean hasAudio = false;
		try
		{
			hasAudio = (mBibleService != null && mBibleService.hasAudio() ? true : false);
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		
		if(seek_bar_bg != null && play_btn != null)
		{
			if(hasAudio)
		    {
				seek_bar_bg.setVisibility(LinearLayout.VISIBLE);
				play_btn.setVisibility(ImageButton.VISIBLE);
				play_btn.setOnClickListener(this);
				
				boolean is_playing = this.isPlaying();
				// The icon follows the service's actual state rather than the last request.
				play_btn.setBackgroundResource(is_playing ? R.drawable.player_btn_pause : R.drawable.player_btn_play);
		    }
		    else
		    {
		    	seek_bar_bg.setVisibility(LinearLayout.GONE);
		    	play_btn.setVisibility(ImageButton.INVISIBLE);
		    }
		}
	}
	
	/**
	 * A chapter counts as downloaded unless its testament has audio and no local file is recorded,
	 * or has text and no local verses. For example, an NT chapter with NT audio but an empty
	 * filename is not downloaded.
	 */
	private boolean isChapterDownloaded()
	{
        boolean downloaded = false;
        
        // Without a current version and book, the chapter is reported as not downloaded.
        if(mDamId == null || mBookId == null) return false;
        
        String filename  	 = LB_DBStore.getAudioFile(this, mDamId, mBookId, mChapterNumber);
		if(filename == null) filename = "";

		int n_local_verses  = LB_DBStore.getNVerses(this, mDamId, mBookId, mChapterNumber);
		int book_number     = LB_DBStore.getBookNumber(this, mDamId, mBookId);
		int nt_first_book_number = LB_DBStore.getBookNumber(this, mDamId, "Matt");
		
		// Books numbered at or above Matt's number are treated as NT, and the others as OT.
		boolean has_scripture = (book_number >= nt_first_book_number) ?  mLanguage.hasNTScripture : mLanguage.hasOTScripture;
		boolean has_audio     = (book_number >= nt_first_book_number) ?  mLanguage.hasNTAudio    : mLanguage.hasOTAudio;

        downloaded = !((has_audio && filename.equals("")) ||
                       (has_scripture && n_local_verses <= 0));
        
        return downloaded;
	}
	
	/**
	 * Loads the raw base_bible_html resource, fills its direction and font placeholders, and
	 * splits it at {HTML} into mBaseBibleHtml. The resource must contain {HTML}.
	 */
	public void getBaseHtml() 
	{
		InputStream is = this.getResources().openRawResource(R.raw.base_bible_html);
		
		mBaseBibleHtml = new String[2];

		String baseBibleHtml = "";
		
		if(is != null)
		{
			try 
			{
				StringBuilder sb = new StringBuilder();
				try 
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line;

					while ((line = reader.readLine()) != null) 
						sb.append(line).append("\n");
				} 
				finally 
				{
					// The finally block closes the resource stream even when reading fails.
					is.close();
				}

				baseBibleHtml = sb.toString();
				
				// {%LTR} becomes "rtl" or "ltr" according to the current language's direction
				// flag.
				baseBibleHtml = baseBibleHtml.replace("{%LTR}", mIsRightToLeft ? "rtl" : "ltr");
				
				String font_def = "";
				String font     = "";

				// Only Arabic gets the DejaVuSans.ttf font from the app files directory. The font
				// placeholders are emptied for every other language.
				if(mLanguage.languageName.equals("Arabic"))
				{
					String font_path = "file://"+this.getFilesDir().getAbsolutePath()+"/DejaVuSans.ttf";
					font_def = "@font-face {font-family: 'dejavu'; src: url('"+font_path+"');}";
					font     = "font-family: 'dejavu';";
				}
			
				baseBibleHtml = baseBibleHtml.replace("{%FONT_DEF}", font_def);
				baseBibleHtml = baseBibleHtml.replace("{%FONT}", font);
			}
			
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		mBaseBibleHtml[0] = baseBibleHtml.substring(0, baseBibleHtml.indexOf("{HTML}"));
		// 6 is the length of "{HTML}", so the second half starts right after the marker.
		mBaseBibleHtml[1] = baseBibleHtml.substring(baseBibleHtml.indexOf("{HTML}")+6);
	}

	/**
	 * Maps the text_size preference to a pixel size: "sml" 12, "lrg" 18, "xlg" 22, and 14 for
	 * "reg" or any other value.
	 */
	private int getVerseLayout() 
	{	
		int toRet = 14;
	    String textSize = PreferenceManager.getDefaultSharedPreferences(this).getString("text_size", "reg");
	    if (textSize.equals("sml")) {	    	
	        toRet = 12;
	    } else if (textSize.equals("lrg")) {
	    	toRet = 18;
	    } else if (textSize.equals("xlg")) {
	    	toRet = 22;
	    }
	    
	    return toRet;
	}
	
	/**
	 * Returns the id of the next or previous book of the version, wrapping at both ends. An
	 * unknown book id leaves i at the list size, so forward gives the first book and backward the
	 * last. With no books, get throws IndexOutOfBoundsException.
	 */
	public static String changeBook(Context context, String dam_id, String book_id, boolean forward)
	{	
		ArrayList<Book> books = new ArrayList<Book>(LB_DBStore.getBooks(context, dam_id));
		int i = 0;
		
		for(; i < books.size(); i++)
			if(books.get(i).book_id.equals(book_id)) break;
		
		if(forward)
		{
			i++;
		}
		else
		{
			i--;
		}

		if(i >= books.size())
		{
			i = 0;
		}
		else if(i < 0) 
		{
			i = books.size()-1;
		}
		
		Book book = books.get(i);
		
		return book.book_id;
	}
	
	/**
	 * Steps one chapter and crosses book boundaries. Going back from chapter 1 lands on the
	 * previous book's last chapter, and going past the last chapter lands on chapter 1 of the next
	 * book. The result is {book id, chapter number}.
	 */
	public static Object[] changeChapter(Context context, String dam_id, String book_id, int chapter_number, boolean forward)
	{
		int nChapters = LB_DBStore.getNChapters(context, dam_id, book_id);
		
		if(forward)
		{
			if(chapter_number < nChapters) 
				chapter_number++;
			else
			{
				book_id = changeBook(context, dam_id, book_id, forward);
				chapter_number = 1;
			}
		}
		else
		{
			if(chapter_number > 1) 
				chapter_number--;
			else
			{
				book_id = changeBook(context, dam_id, book_id, forward);
				chapter_number = LB_DBStore.getNChapters(context, dam_id, book_id);
			}
		}
		
		return new Object[] { book_id, chapter_number };
	}
	
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{		
		// The options menu is told whether tooltips have not been viewed yet, along with the
		// scripture and network flags.
		SharedPreferences prefs = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
		boolean tooltip_viewed = prefs.getBoolean("tooltip_viewed_reading_view", false);		
		MenuItemManager.onPrepareOptionsMenu(menu, mHasScripture, this, mHasNetworkConn, !tooltip_viewed);
		
        return super.onPrepareOptionsMenu(menu);  
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItemManager.onCreateOptionsMenu(BibleActivity.this, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try 
		{
			// Program status is read from the service each time an item is selected.
			MenuItemManager.onOptionsItemSelected(BibleActivity.this, mBibleService.isProgram(), item);
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public int getBufferPercentage()
	{
		int i = 0;
		try
		{
			// This and the other MediaPlayerControl getters return 0 or false while the service is
			// unbound or a remote call fails.
			i = (mBibleService != null ? mBibleService.getBufferPercentage() : 0);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Moves one chapter through the service and keeps playing if audio is playing. When going
	 * forward in a program, it first tells the user if the current day or the whole program is
	 * complete.
	 */
	private void changeChapter(boolean forward)
	{
		try
		{
			// The new chapter must not scroll to a verse chosen for the old one.
			getIntent().removeExtra("verse_number");
			if(forward && mBibleService.isProgram())
			{
				Composition comp = getCurrentComposition();

				if(comp != null)
				{
					// The state is checked for the day stored in mDayStats, which
					// populateBibleInfoBar last refreshed.
					BibleIs.ProgramCompletionState prog_complete = LB_DBStore.getProgramCompletionState(this, comp.programId, mDayStats.day);

					if(prog_complete == BibleIs.ProgramCompletionState.DAY_COMPLETE)
					{
						String lang_code = BibleIs.getCurrentLanguageCode(this);
						String msg_day_complete = getString(R.string.msg_day_complete);
						msg_day_complete = msg_day_complete.replace("{REPL}", getTranslatedNumber(mDayStats.day, lang_code));
						Toast.makeText(this, msg_day_complete, Toast.LENGTH_LONG).show();
					}
					else if(prog_complete == BibleIs.ProgramCompletionState.PROGRAM_COMPLETE)
					{
						LB_AlertDialog.showSimpleAlertDialog(this,
								 							 getString(R.string.ttl_prog_complete),
															 getString(R.string.msg_prog_complete)+" \""+getIntent().getStringExtra("program_title")+"\"",
						                             	 	 getString(R.string.lbl_ok));
					}
				}
			}
			boolean isPlaying = this.isPlaying();

			if(mBibleService != null)
			{
				// The service receives the playing flag and changes the chapter itself; the new
				// position comes back through its callbacks.
				mBibleService.changeChapter(forward, isPlaying);
			}

			if(mBibleService.isProgram())
			{
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getCurrentPosition()
	{
		int i = 0;
		try
		{
			i = (mBibleService != null ? mBibleService.getCurrentPosition() : 0);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return i;
	}

	@Override
	public int getDuration()
	{
		int i = 0;
		try
		{
			i = (mBibleService != null ? mBibleService.getDuration() : 0);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return i;
	}

	@Override
	public boolean isPlaying()
	{
		boolean b = false;
		try 
		{
			b = (mBibleService != null ? mBibleService.isPlaying() : false);
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		return b;
	}

	@Override
	public void pause()
	{
	    // Like start and stop, this only queues a PlayStateTask; the button icon changes when the
	    // task finishes.
	    new PlayStateTask().execute(PlayState.PAUSE);
	}

    public void stop()
    {
        new PlayStateTask().execute(PlayState.STOP);
    }
	
	@Override
	public void seekTo(int position)
	{
		try
		{
			if(mBibleService != null)
				mBibleService.seekTo(position);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void start()
	{
		new PlayStateTask().execute(PlayState.PLAY);
	}

	/**
	 * Pause is always allowed, while the MediaController's skip backward and forward buttons are
	 * reported as unavailable.
	 */
	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return false;
	}

	@Override
	public boolean canSeekForward()
	{
		return false;
	}

	public int getAudioSessionId()
	{
		return 0;
	}
	
	/**
	 * Wraps title and text into a handler message, so dialogs can be requested from any thread.
	 */
	private void showDialog(int what, String title, String alert)
	{
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("alert", alert);
		
		Message msg = Message.obtain();
		msg.what = what;
		msg.setData(data);
		
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Called from binder threads via the callback; the slider's secondary progress is updated by
	 * the UPDATE_BUFFERING case on the UI thread.
	 */
	protected void updateBuffering(int percent)
	{
		Bundle data = new Bundle();

		data.putInt("percent", percent);
		
		Message msg = Message.obtain();
		msg.what = UPDATE_BUFFERING;
		msg.setData(data);		
		
		mHandler.sendMessage(msg);
	}
	
	private void hideProgressDialog()
	{
		mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
	}
	
	/**
	 * Opens OverlayActivity for a tapped verse with its text, highlight colour and language data.
	 * Request code 4353 is matched in onActivityResult.
	 */
	private void showVerse(int verseNumber)
	{
		synchronized(mVerses)
		{
			// A number larger than the count of loaded verses is rejected with a toast. For
			// example, tapping verse 40 in a 31-verse chapter shows "invalid verse: 40".
			if(verseNumber > mVerses.size())
			{	
				String lang_code  = BibleIs.getCurrentLanguageCode(this);
				Toast.makeText(this, ArabicUtilities.reshape(getString(R.string.msg_invalid_verse)+": "+getTranslatedNumber(verseNumber, lang_code)), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Verse bm = new Verse();
				bm.damId = mDamId;
				bm.bookName = LB_DBStore.getBookName(this, mDamId, mBookId);
				bm.bookId = mBookId;
				bm.bookNumber = LB_DBStore.getBookNumber(this, mDamId, mBookId);
				bm.chapterNumber = mChapterNumber;
				bm.verseNumber = verseNumber;
				JSONObject verse_obj = mVerses.get(verseNumber);
				// When the number is in range but no entry exists for it, the verse text is left
				// empty.
				bm.verse = verse_obj == null ? "" : verse_obj.getString("verse_text");
				String highlight_color = "#FFFFFF";
				if (mHighlights.containsKey(verseNumber)) {
					highlight_color = mHighlights.get(verseNumber);
				}

				startActivityForResult(new Intent(this, OverlayActivity.class).putExtra("verse", bm)
																			  .putExtra("highlight_color", highlight_color)
																			  .putExtra("dam_id", mDamId)
																			  .putExtra("language", mLanguage.toJSONString())
																			  .putExtra("is_right_to_left", mIsRightToLeft)
																			  .putExtra("is_text_downloaded", mIsTextDownloaded),
							   				   4353);
			}
		}
	}
	
	/**
	 * Reads the program composition from the service when bound, and from the program_composition
	 * intent extra otherwise. It returns null when neither has one.
	 */
	private Composition getCurrentComposition()
	{
		Composition comp    = null;
		String comp_string  = null;
		
		try
		{
			if(mBibleService != null)
				comp_string = mBibleService.getCurrentComposition();
			else
				comp_string = getIntent().getStringExtra("program_composition");
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		
		if(comp_string != null)
			comp = new Composition(comp_string);
		
		return comp;
	}
	
	/**
	 * Starting from a program composition moves the service to that composition's book and chapter
	 * and version. Any other start ends a running program.
	 */
	private void checkIfProgram()
	{
		boolean from_program_comp = getIntent().getBooleanExtra("from_program_composition", false);
		
		if(from_program_comp)
		{
		    Composition comp = getCurrentComposition();

		    // When from_program_composition is set, a composition must be available from the
		    // service or the intent.
		    mDamId = comp.damId;
			try 
			{
				mBibleService.setBookChapter(comp.bookNumber, comp.chapterNumber, mDamId, false);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				mBibleService.endProgram();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private boolean controlsVisible()
	{
		RelativeLayout title_bar = (RelativeLayout)findViewById(R.id.bible_nav_bar);

        return title_bar.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Shows or hides the title bar, the player controls, the program bar (only in programs) and
	 * the progress slider (only when there is audio), all together.
	 */
	private void controlsVisible(boolean visible)
	{
		try 
		{
			boolean hasAudio = mBibleService != null && mBibleService.hasAudio();
			
			RelativeLayout title_bar = (RelativeLayout)findViewById(R.id.bible_nav_bar);
			LinearLayout prog_nav_bar = (LinearLayout)findViewById(R.id.prog_comp_nav_bar);
			LinearLayout player_progress = (LinearLayout)findViewById(R.id.player_progress_slider_bg);
			RelativeLayout player_controls = (RelativeLayout)findViewById(R.id.player_control_buttons);
			
			title_bar.setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
			prog_nav_bar.setVisibility(visible && mBibleService.isProgram() ? LinearLayout.VISIBLE : LinearLayout.GONE);
			player_progress.setVisibility(visible && hasAudio ? LinearLayout.VISIBLE : LinearLayout.GONE);
			player_controls.setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
			
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch(v.getId())
		{
			case R.id.bible_info_text:
			    intent = new Intent(BibleActivity.this, BookChapterActivity.class)
  		           .putExtra("book_id",BibleActivity.this.mBookId)
  		           .putExtra("chapter_number",BibleActivity.this.mChapterNumber)
  		           .putExtra("has_scripture",mHasScripture)
  		           .putExtra("dam_id", mDamId.toUpperCase())
  		           .putExtra("has_network_connectivity", BibleActivity.this.mHasNetworkConn);
			    BibleActivity.this.startActivity(intent);
				break;	
			
			case R.id.search_button:
				// Opens the platform search for this activity.
				this.onSearchRequested();
				break;
				
			// The composition day buttons move chapter by chapter, just like the player buttons.
			case R.id.btn_bibleview_composition_day_back:
				changeChapter(false);
				break;
				
			case R.id.btn_bibleview_composition_day_next:
				changeChapter(true);
				break;
				
			case R.id.btn_download:
				startActivity(new Intent(this, DownloadSegmentedActivity.class)
						  .putExtra("language", mLanguage.toJSONString())
						  .putExtra("book_id", mBookId));
				break;
				
			case R.id.player_btn_prev:
				changeChapter(false);
				break;
				
			case R.id.player_btn_play:
				// Toggles playback according to the service's current state.
				if(this.isPlaying()) this.pause(); 
				else this.start();
				break;
				
			case R.id.player_btn_next:
				changeChapter(true);
				break;
				
			case R.id.btn_jesus_film:
			    intent = new Intent(this, FilmListActivity.class); 
	            intent.putExtra("dam_id", mDamId);
	            intent.putExtra("book_id", mBookId);
	            // The chapter number is passed boxed as an Integer extra.
	            intent.putExtra("chapter_number", new Integer(mChapterNumber));
	            startActivity(intent);					
				break;
				
			case R.id.tooltip_button_back:
						showTooltip(m_tooltip_parser.getPreviousTooltip());
				break;
				
			case R.id.tooltip_button_next:
				if(v instanceof TextView)
				{
					Object tag = ((TextView)v).getTag();
					// Only a "next" tag advances. The "done" tag, or no tag at all, closes the
					// tooltips.
					if(tag != null && tag instanceof String && ((String)tag).equals("next"))
						showTooltip(m_tooltip_parser.getNextTooltip());
					else
						closeTooltip();
				}
				break;
				
			case R.id.tooltip_button_close:
				closeTooltip();
				break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
    {
        // Every touch goes to the gesture filter before normal dispatch, so swipes are seen even
        // over the WebView.
        this.mDetector.onTouchEvent(me);

		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction)
	{
		switch(direction)
		{
			case SimpleGestureFilter.SWIPE_LEFT: // next chapter
				// Chapter swipes are ignored while the user drags the audio slider or a tooltip is
				// open.
				if(!(mIsSlidingAudio || mIsTooltipVisible))
					changeChapter(true);
				break;
			case SimpleGestureFilter.SWIPE_RIGHT: // previous chapter
				if(!(mIsSlidingAudio || mIsTooltipVisible))
					changeChapter(false);
				break;
		}
	}
	@Override
	public void onDoubleTap()
	{
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Returning true reports the scroll gesture as handled by this listener.
		return true;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Labels follow playback updates only. While the user drags, they are left alone until
		// onStopTrackingTouch.
		if(!fromUser)
		{
			updateProgressBarValues(progress, seekBar.getMax());	
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Set so that swiping does not change chapters during a drag.
		mIsSlidingAudio = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		mIsSlidingAudio = false;
		int max = seekBar.getMax();
		int progress = seekBar.getProgress();
		// The service seeks to the dropped position, and the labels are updated right away for it.
		seekTo(progress);
		updateProgressBarValues(progress, max);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		switch(requestCode)
		{
			// Request code 4353 comes from showVerse. Result 315 forces a verse reload so new
			// highlights appear.
			case 4353: 
				switch(resultCode)
				{
					case 315:
							loadVerses(true);							
						break;
				}
				break;
			
			// Result 312 on request code 4354 also forces a full verse reload.
			case 4354:
				switch(resultCode)
				{
	                case 312:
	                    loadVerses(true);
	                    break;
				}
				break;
		}
	}	
}
