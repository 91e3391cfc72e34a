/*
 * Shows one day of a reading program as a checklist of chapters, loaded from LB_DBStore by the
 * program id and day number carried in the launching intent. init runs on every resume: it reads
 * the intent, reloads that day, fetches the day count and builds a fresh adapter. The back and
 * next buttons call changeDay, which keeps the day within 1..mTotalDays, reports completion when
 * moving forward from a fully checked day, and then repopulates the list. The adapter reads the
 * shared mComposition list directly, so that list must be replaced before a new adapter is set.
 * Checking a box writes completion to the store and to the in-memory item, while tapping a row or
 * its text opens BibleActivity on that chapter.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.Composition;
import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.util.ArrayList;
import java.util.Set;

import org.amr.arabic.ArabicUtilities;

public class ProgramCompositionActivity extends BibleIsListActivity implements View.OnClickListener {

	private ArrayList<Composition> mComposition;
	private int mProgramId;
	private int mDayNumber = 1;
	private int mTotalDays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_composition);

		String stats = new StringBuilder().append("program_day?")
				.append("program_id=")
				.append(String.valueOf(getIntent().getIntExtra("program_id", -1)))
				.toString();
		trackPageView(stats);

		Button btn = (Button) findViewById(R.id.btn_composition_day_back);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.btn_composition_day_next);
		btn.setOnClickListener(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent lets the next onResume call to init read the new program and
		// day extras; otherwise getIntent would keep returning the first intent.
		setIntent(intent);		
	}

	@Override
	protected void onResume() {
		super.onResume();

		init();
	}

	/**
	 * Hide menu items for this activity
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItemManager.onPrepareOptionsMenu(menu, true, this, true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Build options menu for this activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemManager.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Respond to options menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItemManager.onOptionsItemSelected(this, true, item);
		return super.onOptionsItemSelected(item);
	}

	private void init() {
		Intent i = getIntent();
		// A missing program id gives -1, and then nothing is loaded. The day is read under the
		// exact key "program_day_numer", so senders must use that same key.
		mProgramId = i.getIntExtra("program_id", -1);
		mDayNumber = i.getIntExtra("program_day_numer", 1);
		if (mProgramId >= 0) {
			mComposition = LB_DBStore.getProgramCompositionForDay(this, mProgramId, mDayNumber);
			// An empty day closes the screen before the day count is fetched or the list is built.
			if (mComposition.size() == 0) {
				// Program doesn't have any audio to play, go back to the list
				finish();
			} else {
				// The day count is fetched only here; changeDay uses it to clamp the day, and
				// changeChapterModel uses it to enable the next button.
				mTotalDays = LB_DBStore.getNumberOfDaysForProgram(this, mProgramId);
				populateListView(mDayNumber);
			}
		}
	}
	
	
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		// This reloads the current day so completion changes made while away appear. onResume
		// follows onRestart, so init also runs afterwards.
		mComposition = LB_DBStore.getProgramCompositionForDay(this, mProgramId, mDayNumber);
		populateListView(mDayNumber);
		// Refresh composition items in ui
	}
	
	private void changeDay(boolean forward) {
		// The day being left is kept so the completion message can name it after mDayNumber has
		// moved.
		int currentDay = mDayNumber;

		if (forward) {
			mDayNumber++;
		} else {
			mDayNumber--;
		}
		
		// Sanity check
		if (mDayNumber > mTotalDays) {
			mDayNumber = mTotalDays;
		} else if (mDayNumber < 1) {
			mDayNumber = 1;
		}
		
		boolean allComplete = true;
		
		// Disable buttons
		Button btn_next = (Button) findViewById(R.id.btn_composition_day_next);
		// Both buttons stay disabled until populateListView reaches changeChapterModel, which
		// enables them again to suit the new day.
		btn_next.setEnabled(false);
		Button btn_back = (Button) findViewById(R.id.btn_composition_day_back);
		btn_back.setEnabled(false);
		
		// mComposition still holds the day being left, because populateListView has not yet run.
		// An empty list leaves allComplete true.
		for (Composition c : mComposition) {
			if (!c.hasBeenCompleted) {
				allComplete = false;
				break;
			}
		}
		
		if (forward && allComplete) {
			// Only zero matters here. It means no day in the program is still incomplete, so the
			// whole program gets a dialog; any other result gets a toast naming the finished day.
			int daysComplete = checkCompletionState(currentDay);
			if (daysComplete == 0) {
				// Post a completion alert dialog
				LB_AlertDialog.showSimpleAlertDialog(
						this, 
						getString(R.string.ttl_prog_complete),
						getString(R.string.msg_prog_complete) + " \"" + getIntent().getStringExtra("program_title") + "\"", 
						getString(R.string.lbl_ok));
			} else {
				// Tell the user which day has been completed
				Toast.makeText(this, 
						ArabicUtilities.reshape(getString(R.string.msg_day_complete).replace("{REPL}", String.valueOf(currentDay))),
						Toast.LENGTH_LONG).show();
			}
		}
		
		// The intent keeps the day, so init shows this day again when the screen resumes.
		getIntent().putExtra("program_day_numer", mDayNumber);
		populateListView(mDayNumber);
	}

	private void populateListView(int dayPos) {

		// Get day x
		mComposition = LB_DBStore.getProgramCompositionForDay(this, mProgramId, dayPos);

		ProgramCompositionAdapter<Composition> adapter = new ProgramCompositionAdapter<Composition>();
		setListAdapter(adapter);
		changeChapterModel(dayPos);
	}

	private int checkCompletionState(int startDay) {
		// This returns 0 when the store reports no incomplete days, and otherwise whichever day
		// the set's iterator yields first.
		Set<Integer> incomplete_days = LB_DBStore.getIncompleteDaysForProgram(this, mProgramId);
		// If there are no incomplete days then all days have been completed
		return ((incomplete_days.isEmpty()) ? 0 : incomplete_days.iterator().next());
	}


	private void changeChapterModel(int day) {
		TextView day_number = (TextView) findViewById(R.id.composition_day_label);
		day_number.setText(ArabicUtilities.reshape(getString(R.string.txt_day)) + " " + BibleIs.getTranslatedNumber(this, day));

		// Enable or disable back and next buttons
		Button btn_back = (Button) findViewById(R.id.btn_composition_day_back);
		// Back is enabled only after day 1. Next is disabled only when the day equals mTotalDays
		// exactly.
		btn_back.setEnabled(day > 1);
		Button btn_next = (Button) findViewById(R.id.btn_composition_day_next);
		btn_next.setEnabled(day != mTotalDays);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		loadComposition(position);
	}
	
	/**
	 * The underlying ArrayAdapter is never given items. getCount and getView work from the
	 * activity's mComposition, so the list always shows whatever day that field holds.
	 */
	private class ProgramCompositionAdapter<T> extends ArrayAdapter<T> {

		public ProgramCompositionAdapter() {
			super(ProgramCompositionActivity.this, R.layout.program_composition_item);
		}

		@Override
		public int getCount() {
			return mComposition.size();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = view;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.program_composition_item, parent, false);
				// The checkbox and text views are stored as tags keyed by their own ids, so a
				// recycled row can be filled without looking them up again.
				row.setTag(R.id.chk_program_composition_item, row.findViewById(R.id.chk_program_composition_item));
				row.setTag(R.id.chk_program_composition_item_text, row.findViewById(R.id.chk_program_composition_item_text));
			}

			// Get the object at this position
			Composition comp = mComposition.get(position);
			String listString = comp.bookName 
					+ " " + BibleIs.getTranslatedNumber(ProgramCompositionActivity.this, comp.chapterNumber);

			CheckBox chk_comp = (CheckBox) row.getTag(R.id.chk_program_composition_item);
			TextView txt_comp = (TextView) row.getTag(R.id.chk_program_composition_item_text);
			// Recycled rows must carry the current position
			chk_comp.setTag(Integer.valueOf(position));
			txt_comp.setTag(Integer.valueOf(position));
			chk_comp.setChecked(comp.hasBeenCompleted);
			txt_comp.setText(listString);

			// New listeners are attached on every bind. They read the position from the view's tag
			// when clicked, so a recycled row acts on the item it now shows.
			chk_comp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v instanceof CheckBox) {
						boolean isChecked = ((CheckBox) v).isChecked();
						Object tag = v.getTag();
						if (tag instanceof Integer) {
							Integer position = (Integer)tag;
							setCompleted(position.intValue(),  isChecked);
						}
					}
				}
			});
			txt_comp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v instanceof TextView) {
						Object tag = v.getTag();
						if (tag instanceof Integer) {
							Integer position = (Integer)tag;
							loadComposition(position.intValue());
						}
					}
				}
			});
			return row;
		}
	}
	
	private void loadComposition(int position) {
		Composition comp = mComposition.get(position);

		// The chapter's language record is looked up by its dam id only to pass on whether its
		// text has been downloaded.
		Language lang = LB_DBStore.getLanguageInformationByDamId(this, comp.damId);

		// A broadcast asks any playing audio to stop before the chapter screen opens.
		Intent audio = new Intent("com.mitemex.android.in.bibleis.STOP_AUDIO");
		sendBroadcast(audio);

		startActivity(new Intent(this, BibleActivity.class)
		.putExtra("from_program_composition", true)
		.putExtra("program_composition", comp.toJSONString())
		.putExtra("program_title", getIntent().getStringExtra("program_title"))
		.putExtra("is_text_downloaded", lang.isDownloaded));
	}

	private void setCompleted(int position, boolean completed) {
		Composition comp = mComposition.get(position);
		// The store is updated first, then the in-memory item, so the list and a later changeDay
		// completion check see the new state without reloading.
		LB_DBStore.updateCompositionCompleted(this, comp.programId, comp.dayNumber, comp.chapterNumber, completed);
		comp.hasBeenCompleted = completed;
		mComposition.set(position, comp);
	}

	@Override
	public void onClick(View v) {
		// Only the two day buttons are registered with this listener in onCreate.
		switch (v.getId()) {
		case R.id.btn_composition_day_back:
			changeDay(false);
			break;
		case R.id.btn_composition_day_next:
			changeDay(true);
			break;
		}
	}
}
