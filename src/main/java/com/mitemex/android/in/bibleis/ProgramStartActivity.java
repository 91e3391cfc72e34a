/*
 * Shows the start screen for one reading program and lets the user start, continue or restart it.
 * Every onResume, and again after a download, init() reads the program id and title from the
 * launching Intent. It then asks LB_DBStore how many days the program has and which are
 * incomplete. From that it picks a CompletionState, which decides whether the start button or the
 * day navigator is shown. Starting runs GetProgramTask, which fetches the program's compositions
 * and stores them. Download progress reaches the screen through a broadcast receiver that lives
 * from onCreate to onDestroy.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.util.Set;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;

public class ProgramStartActivity extends BibleIsActivity implements View.OnClickListener {
	/**
	 * Request id passed to showDialog and matched in onCreateDialog; it only has to differ from
	 * any other dialog id this activity uses.
	 */
	private static final int RESET_PROGRAM_DIALOG = 284;
	private ProgressUpdateReceiver mProgressUpdateReceiver;
	/**
	 * Guards registerReceivers and unregisterReceivers so the receiver is registered at most once
	 * and unregistered only while registered.
	 */
	private boolean mIsProgressUpdateReceiverRegistered = false;
	/**
	 * Keeps the language alert to once per activity instance, even though init runs on every
	 * resume.
	 */
	private boolean m_has_shown_language_warning = false;
	/**
	 * Shared with ProgramsActivity, which uses the same rules to group programs in its list.
	 */
	enum CompletionState {NOT_STARTED, STARTED, FINISHED};
	
	/**
	 * Set by init; onClick reads it to choose between the restart dialog and a new download.
	 */
	private CompletionState mCompletionState;
	/**
	 * Stays -1 when the Intent carries no "program_id" extra.
	 */
	private int mProgramId = -1;
	/**
	 * Day count from the database; setCurrentDay uses it as the upper bound of the day navigator.
	 */
	private int mNDays = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.program_start);
        // Registered here and not in onResume, so broadcasts still reach the progress bar while
        // the activity is paused; onDestroy undoes it.
        registerReceivers();
		// Both rows are optional in the layout, hence the null checks; the top and bottom
		// backgrounds make the two rows look like one grouped list.
		RelativeLayout button_program_about = (RelativeLayout) findViewById(R.id.button_program_about);
		if (button_program_about != null) {
			button_program_about.setClickable(true);
			button_program_about.setFocusable(true);
			button_program_about.setBackgroundResource(R.drawable.list_bg_top);
			button_program_about.setOnClickListener(this);
			TextView list_item_text_1 = (TextView)button_program_about.findViewById(R.id.list_item_text_1);
			if (list_item_text_1 != null) {
				list_item_text_1.setText(R.string.txt_about);
			}
		}
		RelativeLayout button_program_reminders = (RelativeLayout) findViewById(R.id.button_program_reminders);
		if (button_program_reminders != null) {
			button_program_reminders.setClickable(true);
			button_program_reminders.setFocusable(true);
			button_program_reminders.setBackgroundResource(R.drawable.list_bg_btm);
			button_program_reminders.setOnClickListener(this);
			TextView list_item_text_1 = (TextView)button_program_reminders.findViewById(R.id.list_item_text_1);
			if (list_item_text_1 != null) {
				list_item_text_1.setText(R.string.txt_reminders);
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the Intent; onResume runs next and calls init, which reads the new extras.
		setIntent(intent);
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so that days finished in the composition screen show up on
		// return.
		init();
	}
	
	private void registerReceivers() {
		if (!mIsProgressUpdateReceiverRegistered) {
			mProgressUpdateReceiver = new ProgressUpdateReceiver();
			IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.PROGRAM_START_PROGRESS");
			registerReceiver(mProgressUpdateReceiver, filter);
			mIsProgressUpdateReceiverRegistered = true;
		}
	}
	
	private void unregisterReceivers() {
		if (mIsProgressUpdateReceiverRegistered) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which the flag check prevents.
			this.unregisterReceiver(mProgressUpdateReceiver);
			mProgressUpdateReceiver = null;
			mIsProgressUpdateReceiverRegistered = false;
		}
	}
	
	private void init() {
		Intent i = getIntent();
		mProgramId = i.getIntExtra("program_id", -1);
		String programName = i.getStringExtra("program_title");
		// Page-view path that identifies which program's info screen was opened.
		String stats = "program_info?program_id="+String.valueOf(mProgramId);
		trackPageView(stats);

		TextView start_program_title = (TextView)findViewById(R.id.start_program_title);
		start_program_title.setText(ArabicUtilities.reshape(programName));
		mNDays = LB_DBStore.getNumberOfDaysForProgram(this, mProgramId);
		Set<Integer> incompleteDays = LB_DBStore.getIncompleteDaysForProgram(this, mProgramId);
		int nIncompleteDays = incompleteDays.size();
		// Example: 30 days with 12 incomplete gives 18 completed, so the bar below shows 18 of 30.
		int nCompletedDays = mNDays - nIncompleteDays;
    	boolean hasStarted = LB_DBStore.hasStartedProgram(this, mProgramId);
    	if (!hasStarted) {
    		mCompletionState = CompletionState.NOT_STARTED;
    		// Shown only while the program is not started, and only the first time init sees that
    		// state.
    		if (!m_has_shown_language_warning) {
		    	LB_AlertDialog.showSimpleAlertDialog(this, getString(R.string.ttl_program_language), 
	    				getString(R.string.msg_programs_esv), getString(R.string.lbl_ok));
		    	m_has_shown_language_warning = true;
    		}
    	}
    	else {
    		// A started program with no incomplete days counts as finished.
    		mCompletionState = (incompleteDays.isEmpty() ? CompletionState.FINISHED : CompletionState.STARTED);
    	}
    	// Falls back to day 1 when no day is incomplete; otherwise uses the first day the set's
    	// iterator returns, so which day that is depends on the set's ordering.
    	Integer currentDay = (incompleteDays.isEmpty() ? 1 : incompleteDays.iterator().next());

		ProgressBar progress_days = (ProgressBar)findViewById(R.id.progress_days_completed);
		progress_days.setMax(mNDays);
		progress_days.setProgress(nCompletedDays);
		// With zero days the completed text is left as in the layout, so no "0 of 0" is shown.
		if (mNDays > 0) {
			String completed_str = getString(R.string.txt_completed) + ": " + getString(R.string.txt_of);
			// The two placeholders in the translated "of" string are replaced by localized
			// numbers, e.g. {REPL1}=18 and {REPL2}=30.
			completed_str = completed_str.replace("{REPL1}", BibleIs.getTranslatedNumber(this, nCompletedDays));
			completed_str = completed_str.replace("{REPL2}", BibleIs.getTranslatedNumber(this, mNDays));
			completed_str = completed_str + " " + getString(R.string.txt_days);
			
			TextView txt_days_completed = (TextView)findViewById(R.id.txt_days_completed);
			txt_days_completed.setText(ArabicUtilities.reshape(completed_str));
		}
		Button start_program_button = (Button)findViewById(R.id.start_program_button);
		LinearLayout program_day_navigation = (LinearLayout)findViewById(R.id.program_day_navigation);
		RelativeLayout button_program_reminders = (RelativeLayout)findViewById(R.id.button_program_reminders);
		if (button_program_reminders != null) {
			// Reminders can be opened only for a program in progress; not started or finished
			// programs leave the row disabled.
			button_program_reminders.setEnabled( mCompletionState == CompletionState.STARTED);
		}
		// Exactly one of these branches runs; it shows either the day navigator or the start
		// button, never both.
		if (mCompletionState == CompletionState.STARTED) {
			start_program_button.setVisibility(View.GONE);
			program_day_navigation.setVisibility(View.VISIBLE);
			Button btn_composition_day_back = (Button)findViewById(R.id.btn_composition_day_back);
			btn_composition_day_back.setOnClickListener(this);
			Button btn_composition_day_next = (Button)findViewById(R.id.btn_composition_day_next);
			btn_composition_day_next.setOnClickListener(this);
			Button btn_program_day = (Button)findViewById(R.id.btn_program_day);
			btn_program_day.setOnClickListener(this);
			// Puts the navigator on the current day; the buttons' limits come from mNDays, which
			// was set above.
			setCurrentDay(currentDay);
		}
		else if (mCompletionState == CompletionState.NOT_STARTED) {
			start_program_button.setVisibility(View.VISIBLE);
			start_program_button.setText(ArabicUtilities.reshape(getString(R.string.lbl_start_program)));
			program_day_navigation.setVisibility(View.GONE);
			start_program_button.setOnClickListener(this);
		}
		else if (mCompletionState == CompletionState.FINISHED) {
			start_program_button.setVisibility(View.VISIBLE);
			// The same button restarts a finished program; onClick sends FINISHED to the reset
			// dialog instead of a download.
			start_program_button.setText(R.string.ttl_restart_program);
			program_day_navigation.setVisibility(View.GONE);
			start_program_button.setOnClickListener(this);
		}
	}

	private void setCurrentDay(int day) {
		Button btn_composition_day_back = (Button)findViewById(R.id.btn_composition_day_back);
		Button btn_composition_day_next = (Button)findViewById(R.id.btn_composition_day_next);
		Button btn_program_day = (Button)findViewById(R.id.btn_program_day);
		// The tag is the only record of the selected day; getCurrentDay and the day button's click
		// handler both read it.
		btn_program_day.setTag(day);
		
		// Example with mNDays 30: on day 1 only "next" is enabled, on day 30 only "back", so back
		// and next keep the day within 1..30.
		btn_composition_day_back.setEnabled( day > 1);
		btn_composition_day_next.setEnabled( day < mNDays);
		btn_program_day.setText(ArabicUtilities.reshape(getString(R.string.txt_day) + " " + BibleIs.getTranslatedNumber(this, day)));
	}
	
	private Integer getCurrentDay() {
		Integer day;
		Button btn_program_day = (Button)findViewById(R.id.btn_program_day);
		Object tag = btn_program_day.getTag();
		if (tag instanceof Integer) {
			day = (Integer)tag;
		}
		else {
			// Returns 0 when setCurrentDay has not yet tagged the button.
			day = 0;
		}
		return day;
	}

	//////////////////////////////////////
	// Menu Handling
	//////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu building and actions are delegated to MenuItemManager; the true flags select its
		// options for this screen.
		MenuItemManager.onPrepareOptionsMenu(menu, true, this, true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemManager.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItemManager.onOptionsItemSelected(this, true, item);
		return super.onOptionsItemSelected(item);
	}
	
	///////////////////////////////////////////
	// Dialogs
	//////////////////////////////////////////
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null, which tells the framework that no dialog exists for that id.
		Dialog dialog = null;
		switch(id) {
		case RESET_PROGRAM_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so only OK or Cancel can close it; back cannot dismiss it.
			builder.setMessage(ArabicUtilities.reshape(getString(R.string.msg_restart_program)))
			.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_restart_program)))
			.setCancelable(false)
			.setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_ok)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Progress is cleared before the composition screen opens, so day 1 starts
					// fresh.
					LB_DBStore.resetProgram(ProgramStartActivity.this, mProgramId);
					Intent i = new Intent(ProgramStartActivity.this, ProgramCompositionActivity.class)
						.putExtra("program_title", getIntent().getStringExtra("program_title"))
						.putExtra("program_day_numer", 1)
						.putExtra("program_id", mProgramId)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			})
			.setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_cancel)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
			
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_composition_day_back:
			// Back and next are disabled at the ends, so the day never leaves 1..mNDays through
			// these buttons.
			setCurrentDay(getCurrentDay() - 1);
			break;

		case R.id.btn_composition_day_next:
			setCurrentDay(getCurrentDay() + 1);
			break;

		case R.id.start_program_button:
        	if (mCompletionState == CompletionState.FINISHED) {
        		// Opens the confirmation first, because restarting erases the stored progress.
        		showDialog(RESET_PROGRAM_DIALOG);
        	}
        	else {
				// Covers NOT_STARTED; the task disables the start button until it finishes, which
				// blocks a second download.
				GetProgramTask task = new GetProgramTask();
				task.execute();
        	}
			break;
			
		case R.id.btn_program_day:
			Object tag = v.getTag();
			// Acts only once setCurrentDay has stored an Integer tag, which happens only in the
			// STARTED state.
			if (tag instanceof Integer) {
				Intent ti = getIntent();
				Intent i = new Intent(this, ProgramCompositionActivity.class)
					.putExtra("program_title", ti.getStringExtra("program_title"))
					.putExtra("program_day_numer", (Integer)tag)
					.putExtra("program_id", mProgramId)
					.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
			break;
			
		case R.id.button_program_about:
			// Title and description are forwarded unchanged from the Intent that opened this
			// screen.
			String programTitle = getIntent().getStringExtra("program_title");
			String programDesc = getIntent().getStringExtra("program_description");
			Intent i = new Intent(this, ProgramInformationActivity.class)
				.putExtra("program_title", programTitle)
				.putExtra("program_description", programDesc);
			startActivity(i);
			break;
			
		case R.id.button_program_reminders:
			// Reuses the Intent variable declared in the previous case, since switch cases share
			// one scope.
			i = new Intent(this, ProgramRemindersActivity.class)
				.putExtra("program_id", mProgramId)
				.putExtra("program_title", getIntent().getStringExtra("program_title"));
			startActivity(i);
			break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//  Download Program AsyncTask
	////////////////////////////////////////////////////////////////////////////////////////
	private class GetProgramTask extends AsyncTask<Integer, Integer, Void> {

		public GetProgramTask() {
			super();
		}
		
		@Override
		protected Void doInBackground(Integer ... params) {
			// Runs on a worker thread; the "programs/program" call takes the program id as its
			// "id" parameter.
			JSONArray compositions  = RestClient.CallFunction(ProgramStartActivity.this, "programs/program",
				new String[] {"id"}, new String[] { String.valueOf(mProgramId) });
			// What the call returns is passed straight to storage; when init runs after the task,
			// it reads the program state from the database.
			LB_DBStore.storeProgramCompositions(ProgramStartActivity.this, mProgramId, compositions);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The two download widgets are optional in the layout, so they are shown only when
			// both exist.
			ProgressBar start_program_progress_bar = (ProgressBar)findViewById(R.id.start_program_progress_bar);
			TextView label_downloading = (TextView)findViewById(R.id.label_downloading);
			if (start_program_progress_bar != null && label_downloading != null) {
				start_program_progress_bar.setVisibility(View.VISIBLE);
				label_downloading.setVisibility(View.VISIBLE);
			}
			ProgressBar programs_loading_progress = (ProgressBar)findViewById(R.id.programs_loading_progress);
			programs_loading_progress.setVisibility(View.VISIBLE);

			RelativeLayout button_program_about = (RelativeLayout) findViewById(R.id.button_program_about);
			// About and start are disabled so neither can be tapped again while the download runs.
			button_program_about.setEnabled(false);
			Button start_program_button = (Button)findViewById(R.id.start_program_button);
			start_program_button.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			ProgressBar start_program_progress_bar = (ProgressBar)findViewById(R.id.start_program_progress_bar);
			TextView label_downloading = (TextView)findViewById(R.id.label_downloading);
			if (start_program_progress_bar != null && label_downloading != null) {
				start_program_progress_bar.setVisibility(View.INVISIBLE);
				label_downloading.setVisibility(View.INVISIBLE);
			}
			ProgressBar programs_loading_progress = (ProgressBar)findViewById(R.id.programs_loading_progress);
			programs_loading_progress.setVisibility(View.GONE);
			RelativeLayout button_program_about = (RelativeLayout) findViewById(R.id.button_program_about);
			button_program_about.setEnabled(true);
			Button start_program_button = (Button)findViewById(R.id.start_program_button);
			start_program_button.setEnabled(true);
			// Re-reads the database, so the screen switches from the start button to the day
			// navigator once the program counts as started.
			init();
		}
	}

	public class ProgressUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits actions to this one, but the check keeps the receiver to
			// this broadcast alone.
			if (intent.getAction().equals("com.mitemex.android.in.bibleis.PROGRAM_START_PROGRESS")) {
				// Missing extras default to 0, which leaves the bar empty.
				int prog = intent.getIntExtra("progress", 0);
				int max = intent.getIntExtra("progress_max", 0);
				
				ProgressBar start_program_progress_bar = (ProgressBar)findViewById(R.id.start_program_progress_bar);
				if (start_program_progress_bar != null) {
					start_program_progress_bar.setMax(max);
					start_program_progress_bar.setProgress(prog);
				}
			}
		}
	}
}
