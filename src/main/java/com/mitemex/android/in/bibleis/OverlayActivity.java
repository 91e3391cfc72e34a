/*
 * Shows one verse passed in by the launching screen and lets the user bookmark it, attach a note,
 * pick a highlight color or share it. The state lives in mNoteColor, the bookmark toggle and the
 * note field, and every edit sets mHasChanged. updateView renders the verse as HTML into the
 * WebView with the chosen background. Leaving through Back or Done calls saveChanges, which writes
 * the bookmark, note and color to LB_DBStore (or an audio bookmark when opened from the listen
 * screen), shows a toast and starts a sync service, then returns result 315 if anything changed.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mitemex.android.in.bibleis.utility.AudioBookmark;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import org.amr.arabic.ArabicUtilities;

public class OverlayActivity extends BibleIsActivity implements View.OnClickListener {

	/**
	 * Request id passed to showDialog when the bookmark toggle is unchecked; onCreateDialog
	 * matches it to build the remove-bookmark confirmation.
	 */
	private final int DIALOG_CONFIRM_DELETE = 235;
	
	private Intent mIntent;
	private boolean mFromListenActivity;
	private boolean mHasNetworkConnection;
	
	/**
	 * Per-verse HTML snippet: updateView fills {FONT} with the pixel size from getVerseLayout,
	 * {BG} with mNoteColor, {VN} with the localized verse number and {V} with the cleaned verse
	 * text.
	 */
	private final String VERSE_NUMBER_SPAN_TMP = "<span style=\"font-size:{FONT}; background-color:{BG}\" class=\"verse_span\"><span style=\"font-weight:bold\">{VN}</span> {V}</span>";
	/**
	 * Current highlight color as a hex string, where empty means no highlight; it starts from the
	 * intent extra and is replaced by changeHighlight.
	 */
	private String  mNoteColor = "";
	private Language mLanguage = null;
	/**
	 * Held as Object and cast to Verse at each use; onCreate fills the view only when it is a
	 * Verse.
	 */
	private Object mVerse = null;
	
	/**
	 * Set by any note edit, highlight change or bookmark toggle; saveChanges writes nothing unless
	 * it is true.
	 */
	private boolean mHasChanged = false;
	private boolean mIsRightToLeft = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overlay);
		mHasNetworkConnection = BibleIs.checkForNetworkConnectivity(this);
		mIntent = getIntent();
		// When true, saveChanges stores the intent's audio bookmark instead of a verse bookmark
		// and note.
		mFromListenActivity = mIntent.getBooleanExtra("from_listen_activity", false);
		// With the keyboard disabled, the share button, note label and note field are hidden, so
		// only bookmarking and highlighting remain.
		if(BibleIs.DISABLE_KEYBOARD) {
			((ImageButton)findViewById(R.id.overlay_share_button)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtNotes)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.overlay_notetext)).setVisibility(View.GONE);
			
		}else {
			((ImageButton)findViewById(R.id.overlay_share_button)).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.overlay_share_button)).setOnClickListener(this);
			((TextView)findViewById(R.id.txtNotes)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.overlay_notetext)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.overlay_notetext)).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Touching the note field collapses the rendered verse and the color picker
					// and unchecks the annotate toggle, which leaves room to type.
					WebView webview = (WebView)findViewById(R.id.overlay_webview);
					LinearLayout popup = (LinearLayout)findViewById(R.id.highlight_popup_layout);
					ToggleButton note_btn = (ToggleButton)findViewById(R.id.overlay_annotate_button);
					webview.setVisibility(View.GONE);
					popup.setVisibility(View.GONE);
					note_btn.setChecked(false);
					// Returning false lets the EditText still handle the touch itself, so it takes
					// focus and places the cursor.
					return false;
				}
				
			});
		}
		((ToggleButton)findViewById(R.id.overlay_bookmark_button)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.overlay_share_button)).setEnabled(mHasNetworkConnection);
		((ImageButton)findViewById(R.id.button_highlight_blue)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.button_highlight_pink)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.button_highlight_green)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.button_highlight_orange)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.button_highlight_remove)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.button_highlight_yellow)).setOnClickListener(this);
		((ToggleButton)findViewById(R.id.overlay_annotate_button)).setOnClickListener(this);
		((Button)findViewById(R.id.overlay_done_button)).setOnClickListener(this);
		
		mVerse = (Verse)mIntent.getSerializableExtra("verse");
		mLanguage = new Language(mIntent.getStringExtra("language"));
		mIsRightToLeft = mIntent.getBooleanExtra("is_right_to_left", false);
		mNoteColor = mIntent.getStringExtra("highlight_color");
		
		if(mVerse != null && mVerse instanceof Verse)
    	{
    		// Chapter and verse are converted to the app's localized numerals before being joined
    		// as "Book C:V" for the header.
    		String chapter_number_str = BibleIs.getTranslatedNumber(this, ((Verse)mVerse).chapterNumber);
    		String verse_number_str = BibleIs.getTranslatedNumber(this, ((Verse)mVerse).verseNumber);
    		((TextView)findViewById(R.id.bible_info_text)).setText(ArabicUtilities.reshape(((Verse)mVerse).bookName) + " " + chapter_number_str+ ":" + verse_number_str);
    		
    		// setChecked below does not fire the click listener, so restoring the saved state
    		// opens no dialog and sets no change flag.
    		boolean isBookmarked = LB_DBStore.isBookmarked(this, ((Verse)mVerse).damId, ((Verse)mVerse).bookNumber, ((Verse)mVerse).chapterNumber, ((Verse)mVerse).verseNumber);
    		((ToggleButton)findViewById(R.id.overlay_bookmark_button)).setChecked(isBookmarked);

    		updateView();

    		EditText etNoteText = (EditText)findViewById(R.id.overlay_notetext);
    		String note = LB_DBStore.getNote(this, ((Verse)mVerse).damId, ((Verse)mVerse).bookNumber, ((Verse)mVerse).chapterNumber, ((Verse)mVerse).verseNumber);
    		// The saved note is loaded before the TextWatcher is attached, so filling the field
    		// does not count as a user change.
    		etNoteText.setText(ArabicUtilities.reshape(note));
    		etNoteText.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					// Typing any non-empty note turns on the bookmark. Any edit, clearing the
					// note included, marks the overlay changed.
					if(!s.toString().equals(""))
					{
						((ToggleButton)findViewById(R.id.overlay_bookmark_button)).setChecked(true);
					}
					mHasChanged = true;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
    			
    		});
    	}
	}

	@Override
	public void onBackPressed()
	{
		// The save runs before super.onBackPressed finishes the activity. setResult must also come
		// before that finish to reach the caller.
		saveChanges();
		if(mHasChanged) {
			// Result code 315 tells the caller that something changed. The Done button saves the
			// same way.
			setResult(315);
		}
		super.onBackPressed();
	}
	
	private void saveChanges()
	{
		String alertMsg;
		// Read once up front, because the toggle state decides between storing and deleting the
		// verse bookmark.
		boolean is_bookmark_checked = ((ToggleButton)findViewById(R.id.overlay_bookmark_button)).isChecked();
		if(mHasChanged)
    	{
			if(!mFromListenActivity)
			{
				String note = ((EditText)findViewById(R.id.overlay_notetext)).getText().toString();
				// When checked, every stored bookmark for the verse is deleted by looping until
				// isBookmarked reports none. Then one new bookmark and the note with the current
				// color are stored, so old entries are cleared first.
				if(is_bookmark_checked)
				{
					//Delete current bookmark
					while(LB_DBStore.isBookmarked(this, ((Verse)mVerse).damId, ((Verse)mVerse).bookNumber, ((Verse)mVerse).chapterNumber, ((Verse)mVerse).verseNumber)){
						LB_DBStore.deleteBookmark(this, mVerse);
					}
					
					alertMsg = getString(R.string.msg_bookmark_saved_for);
					// {REPL} in the localized message becomes "Book C:V". For example, chapter 1
					// verse 3 gives "Book 1:3" in localized numerals.
					alertMsg = alertMsg.replace("{REPL}", ((Verse)mVerse).bookName + " " + 
							BibleIs.getTranslatedNumber(this, ((Verse)mVerse).chapterNumber) + ":" +
							BibleIs.getTranslatedNumber(this, ((Verse)mVerse).verseNumber));
					// Now add new
					LB_DBStore.storeBookmark(this, (Verse)mVerse);
					LB_DBStore.storeNote(this,(Verse)mVerse, note, mNoteColor);
				} else {
					// When unchecked, both the bookmark and the note for the verse are removed,
					// and the message gets the same "Book C:V" fill.
					alertMsg = getString(R.string.msg_was_removed_from_bookmarks);
					alertMsg = alertMsg.replace("{REPL}", ((Verse)mVerse).bookName + " " + 
							BibleIs.getTranslatedNumber(this, ((Verse)mVerse).chapterNumber) + ":" +
							BibleIs.getTranslatedNumber(this, ((Verse)mVerse).verseNumber));

					LB_DBStore.deleteBookmark(this, mVerse);
					LB_DBStore.deleteNote(this, mVerse);
				}
			} else {								
				// From the listen screen the bookmark is an AudioBookmark passed in the intent.
				// Its time in milliseconds is shown through convertMillisToTime next to the book
				// and chapter.
				AudioBookmark ab = (AudioBookmark)mIntent.getSerializableExtra("audio_bookmark");
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(ab.time));

				alertMsg = ArabicUtilities.reshape(getString(R.string.msg_bookmark_saved_for)).replace("{REPL}",
						   ab.bookName + " " + ab.chapterNumber + " - " +
						   BibleIs.convertMillisToTime(ab.time)); 
				
				if(ab != null)
				{
					LB_DBStore.storeAudioBookmark(this, ab);
				}
			}
			if(alertMsg != null)
			{
				// Reshaped before display so Arabic glyphs join correctly in the toast.
				alertMsg = ArabicUtilities.reshape(alertMsg);
				Toast.makeText(this, alertMsg, Toast.LENGTH_SHORT).show();	
			}
			
			// Any saved change starts a background sync through SyncAPIService with the start_sync
			// flag.
			Intent i = new Intent(this, SyncAPIService.class);
			i.putExtra("start_sync", true);
			startService(i);
    	}
	}
	
	
	private void updateView()
	{
		// Each known highlight hex selects the matching annotate-button drawable. An empty color
		// gets the plain drawable, and any other value keeps the current one.
		ToggleButton annotate_btn = (ToggleButton)findViewById(R.id.overlay_annotate_button);
		if(mNoteColor.equals("#7ECEF2")) {
			annotate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.annotate_overlay_blue));
	    } else if (mNoteColor.equals("#CDEA69")) {
	    	annotate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.annotate_overlay_green));
	    } else if(mNoteColor.equals("#FCB96A")) {
	    	annotate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.annotate_overlay_orange));
	    } else if (mNoteColor.equals("#FEF75F")) {
	    	annotate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.annotate_overlay_yellow));
	    } else if(mNoteColor.equals("#F663A6")) {
	    	annotate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.annotate_overlay_pink));
	    } else if(mNoteColor.equals("")) {
	    	annotate_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.annotate_overlay));
	    }
		// The toggle shows checked only for a real highlight; empty and "#FFFFFF" both count as
		// none.
		annotate_btn.setChecked(!mNoteColor.equals("") && !mNoteColor.equals("#FFFFFF"));
		
		
		WebView webview = (WebView)findViewById(R.id.overlay_webview);
		webview.resumeTimers();
		int size = getVerseLayout();
		String baseBibleHtml = getBaseHtml();
		// Strips every brace-delimited segment from the verse text, so "In {x}the beginning"
		// becomes "In the beginning". replace removes every copy of each found segment, and the
		// stripped text is written back into the Verse.
		while(((Verse)mVerse).verse.contains("{")) {
			int loc = ((Verse)mVerse).verse.indexOf("{");
			int loc2 = ((Verse)mVerse).verse.indexOf("}", loc) + 1;
			String str = ((Verse)mVerse).verse.substring(loc, loc2);
			((Verse)mVerse).verse = ((Verse)mVerse).verse.replace(str, "");
		}
		// Everything from the last "P#" to the end of the verse is cut off.
		int p_pos = ((Verse)mVerse).verse.lastIndexOf("P#");
		if(p_pos >= 0)
		{
			String p = ((Verse)mVerse).verse.substring(p_pos);
			((Verse)mVerse).verse = ((Verse)mVerse).verse.replace(p, "");
		}
		String lang_code;
		// Without a language, the verse number uses "eng" numerals.
		if(mLanguage != null) {
			lang_code = mLanguage.languageISO;
		} else {
			lang_code = "eng";
		}
		String bibleHtml = VERSE_NUMBER_SPAN_TMP
			.replace("{VN}", BibleIs.getTranslatedNumber(this, ((Verse)mVerse).verseNumber, lang_code))
			.replace("{V}", ((Verse)mVerse).verse)
			.replace("{BG}", mNoteColor)
			.replace("{FONT}", size+"px");
		
		// The template from getBaseHtml supplies the page, and its {HTML} slot receives the verse
		// span.
		baseBibleHtml = baseBibleHtml.replace("{HTML}", bibleHtml);
		
		String font_def = "";
		String font = "";
		String rtl;
		if(mIsRightToLeft)
		{
			rtl = "rtl";
		}
		else
		{
			rtl = "ltr";
		}
		baseBibleHtml = baseBibleHtml.replace("{%LTR}", rtl);
		// Arabic ("ara" or "arz") texts load DejaVuSans.ttf from the app's files directory through
		// an @font-face rule. Other languages leave both font slots empty.
		if(mLanguage.languageISO.equals("ara") || mLanguage.languageISO.equals("arz"))
		{
			final String font_path = "file://" + getFilesDir().getAbsolutePath() + "/DejaVuSans.ttf";
			font_def = "@font-face {font-family: 'dejavu'; src: url('"+ font_path + "');}";
			font = "font-family: 'dejavu';";
		}
		baseBibleHtml = baseBibleHtml.replace("{%FONT_DEF}", font_def);
		baseBibleHtml = baseBibleHtml.replace("{%FONT}", font);
		
		int bg_color;
		// An empty color falls back to white, since Color.parseColor cannot parse an empty string.
		// The same color paints both the layout and the WebView behind the HTML.
		bg_color = Color.parseColor(!mNoteColor.equals("") ? mNoteColor : "#FFFFFF");

		RelativeLayout overlay_layout = (RelativeLayout)findViewById(R.id.overlay_layout);
		overlay_layout.setBackgroundColor(bg_color);

		// Loading an empty page first clears the previous render. The base URL then lets relative
		// references in the template resolve from the app's assets.
		webview.loadData("", "text/html", "utf-8");
		webview.loadDataWithBaseURL("file:///android_asset/", baseBibleHtml.toString(), "text/html", "utf-8", null);
		webview.setBackgroundColor(bg_color);
	}
	
	public String getBaseHtml()
	{
	    // Reads the raw template line by line as UTF-8, adds "\n" after each line, and closes the
	    // stream in finally.
	    InputStream is = this.getResources().openRawResource(R.raw.base_bible_html);

	    String s = "";
	    try 
	    {
	        if (is != null) 
	        {
	            StringBuilder sb = new StringBuilder();
	            String line;
	            try 
	            {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	                while ((line = reader.readLine()) != null) 
	                {
	                    sb.append(line).append("\n");
	                }
	            } finally 
	            {
	                is.close();
	            }
	            s = sb.toString();
	        }
	    }
	    catch(Exception e) 
	    {
	        // Any read failure is logged and returns null instead of a partial template.
	        e.printStackTrace();
	        s = null;
	    }

	    return s;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Shows or hides the color picker. Showing also reveals and re-renders the WebView, while
	 * hiding unchecks the annotate toggle if it is on.
	 */
	private void showPopUp(boolean show)
	{
		LinearLayout highlight_popup = (LinearLayout)findViewById(R.id.highlight_popup_layout);
		if(highlight_popup != null)
		{
			// INVISIBLE rather than GONE, so the popup keeps its space in the layout.
			highlight_popup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);	
		}
		
		WebView webview = (WebView)findViewById(R.id.overlay_webview);
		if(webview != null && show)
		{
			webview.setVisibility(View.VISIBLE);
			updateView();
		}
		
		ToggleButton note_btn = (ToggleButton)findViewById(R.id.overlay_annotate_button);
		if(!show && note_btn != null && note_btn.isChecked())
		{
			note_btn.setChecked(false);
		}
	}
	
	///////////////////////////// DIALOGS //////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		 switch(id) {
		 	case DIALOG_CONFIRM_DELETE:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            // Not cancelable, so the user must answer Yes or No and the toggle state is always
	            // settled.
	            builder
	            	.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_warning_exclamation)))
	            	.setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_remove_bookmark)))
	            	.setCancelable(false)
	            	.setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)),
	            			new DialogInterface.OnClickListener() {
	                				public void onClick(DialogInterface dialog, int id) {
	                					// The unchecked bookmark itself is a change, with or
	                					// without a note or color to clear.
	                					mHasChanged = true;
	                					// Clearing the text also fires the TextWatcher. The empty
	                					// color leaves the bookmark toggle unchecked.
	                					clearNoteAndHighlight();
	                				}
	            			}
	            	)
	            	.setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)),
	            			new DialogInterface.OnClickListener() {
	                				public void onClick(DialogInterface dialog, int id) {
	                        				((ToggleButton)findViewById(R.id.overlay_bookmark_button)).setChecked(true);
	                        				dialog.cancel();
	                				}
	            			}
	            	);
	            dialog = builder.create();
	            break;
		 }
		 
		 return dialog;
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.overlay_done_button:
			onBackPressed();
			break;
		case R.id.overlay_bookmark_button:
			// Checking marks a change at once. Unchecking asks first, and only Yes marks a change.
			if(((ToggleButton)v).isChecked())
			{
				mHasChanged = true;
			} else
			{
				showDialog(DIALOG_CONFIRM_DELETE);
			}
			break;
			
		case R.id.overlay_annotate_button:
			boolean is_checked = ((ToggleButton)v).isChecked();
			showPopUp(is_checked);
			break;
		case R.id.overlay_share_button:
			// Tracked as a share event with a resource string built from dam id, book id, chapter
			// and verse; for chapter 1 verse 3 it ends in "/1/3". The verse from the intent then
			// goes to FacebookActivity.
			if(mHasNetworkConnection) {
				trackPageView("share");
				Verse verse = (Verse)mIntent.getSerializableExtra("verse");
				String share_resource = "facebook://" + verse.damId + "/" + verse.bookId + "/" +
										verse.chapterNumber + "/" + verse.verseNumber;
		        trackEvent("User", "Share", share_resource, 1);
				Intent intent = new Intent(this, FacebookActivity.class).putExtra("verse", verse);
				startActivity(intent);
			}
			break;
			
		// Each color button applies its hex and closes the picker; the remove button applies the
		// empty color.
		case R.id.button_highlight_yellow:
			changeHighlight("#FEF75F");
			showPopUp(false);
			break;
		case R.id.button_highlight_orange:
			changeHighlight("#FCB96A");
			showPopUp(false);
			break;
		case R.id.button_highlight_green:
			changeHighlight("#CDEA69");
			showPopUp(false);
			break;
		case R.id.button_highlight_blue:
			changeHighlight("#7ECEF2");
			showPopUp(false);
			break;
		case R.id.button_highlight_pink:
			changeHighlight("#F663A6");
			showPopUp(false);
			break;
		case R.id.button_highlight_remove:
			changeHighlight("");
			showPopUp(false);
			break;
			
		}
	}
	
	private void clearNoteAndHighlight()
	{
		((EditText)findViewById(R.id.overlay_notetext)).setText("");
		changeHighlight("");
	}
	
	private void changeHighlight(String new_color)
	{
		// Picking the current color again does nothing. Any new non-empty color also turns on the
		// bookmark, and each change re-renders the view.
		if(!mNoteColor.equals(new_color))
		{
			mNoteColor = new_color;
			mHasChanged = true;
			if(!new_color.equals("")) {
				((ToggleButton)findViewById(R.id.overlay_bookmark_button)).setChecked(true);
			}
			updateView();
		}
	}
	
	private int getVerseLayout()
	{
		// Maps the text_size preference to a pixel size: "sml" gives 12, "lrg" 18 and "xlg" 22,
		// while "reg", a missing value or an unknown value gives 14.
		int toRet = 14;
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String textSize = prefs.getString("text_size", "reg");
    	if (textSize.equals("sml")) {
    		toRet = 12;
    	} else if (textSize.equals("lrg")) {
    		toRet = 18;
    	} else if (textSize.equals("xlg")) {
    		toRet = 22;
		}
    	return toRet;
	}
}
