/*
 * Lists and edits the reminders saved for one program, whose id comes from the "program_id" intent
 * extra. Each reminder is a map read from and written back to LB_DBStore: a time in epoch millis,
 * a seven-bit repeat mask of days and a nested map of notification options. Every edit stores the
 * changed map and then rebuilds the whole list through fillRemindersList, so the list always
 * reflects the store. The inner adapter draws each reminder as a row of time, repeat and
 * notification lines; their click handlers open a time picker, a multi-choice day dialog or the
 * ProgramRemindersNotification screen, whose result returns through onActivityResult. Alarms are
 * re-registered only in onDestroy, by walking every item left in the adapter.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class ProgramRemindersActivity extends BibleIsListActivity implements View.OnClickListener {
	/**
	 * Holds -1 when the intent has no "program_id" extra; fillRemindersList then loads no
	 * reminders.
	 */
	private int mProgramId;
	/**
	 * Index 0 is the "every day" entry and indexes 1 to 7 run Sunday to Saturday, matching the
	 * seven repeat bits left to right, so dialog item i stands for bit i-1.
	 */
	private String[] mDaysOfWeek; 
	/**
	 * Same order as mDaysOfWeek; parseRepeatDays reads index i+1 for bit i, so index 0 is never
	 * used for a single day.
	 */
	private String[] mDaysOfWeekAbbreviated; 

	/**
	 * Keys of a reminder map: "time" is a Long in epoch millis, "repeat" an Integer day mask,
	 * "notify" a nested map, and "id" is put into each map when the list is loaded.
	 */
	public final static String REMINDER_MAP_PROGRAM_ID_KEY = "program_id";
	public final static String REMINDER_MAP_ID_KEY = "id";
	public final static String REMINDER_MAP_REPEAT_KEY = "repeat";
	public final static String REMINDER_MAP_TIME_KEY = "time";
	public final static String REMINDER_MAP_NOTIFY_KEY = "notify";

	/**
	 * Keys of the nested notify map: the sound is a String, where empty means silent, and led and
	 * vibrate are Booleans.
	 */
	public final static String NOTIFY_MAP_LED_KEY = "led";
	public final static String NOTIFY_MAP_SOUND_KEY = "sound";
	public final static String NOTIFY_MAP_VIBRATE_KEY = "vibrate";
	
	// Handler for scheduled reminder reload events
	private static final int MSG_RELOAD_REMINDERS = 643;
	private Timer mReminderUpdateTimer = new Timer();
	/**
	 * Created on the main thread, so a message posted from a Timer thread has its list rebuild run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RELOAD_REMINDERS:
					// Rebuilds with edit mode on, the same way a delete does.
					fillRemindersList(true, null);
					break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_reminders);
        
		// Built in onCreate because getString needs the activity's resources, which field
		// initialisers cannot yet reach.
		mDaysOfWeek = new String[] {
						getString(R.string.day_everyday),
						getString(R.string.day_sunday),
						getString(R.string.day_monday),
						getString(R.string.day_tuesday),
						getString(R.string.day_wednesday),
						getString(R.string.day_thursday),
						getString(R.string.day_friday),
						getString(R.string.day_saturday)
		};
		mDaysOfWeekAbbreviated = new String[] {
						getString(R.string.day_everyday),
						getString(R.string.day_sunday_abbrev),
						getString(R.string.day_monday_abbrev),
						getString(R.string.day_tuesday_abbrev),
						getString(R.string.day_wednesday_abbrev),
						getString(R.string.day_thursday_abbrev),
						getString(R.string.day_friday_abbrev),
						getString(R.string.day_saturday_abbrev)
		};
		
        Intent i = getIntent();
        String program_title = i.getStringExtra("program_title");
        mProgramId = i.getIntExtra("program_id", -1);
        TextView text_program_title = (TextView)findViewById(R.id.text_program_title);
        Button button_edit = (Button)findViewById(R.id.button_edit_reminders);
        button_edit.setOnClickListener(this);
        Button button_add = (Button)findViewById(R.id.button_add_reminder);
        button_add.setOnClickListener(this);

        if (program_title != null && text_program_title != null) {
        	text_program_title.setText(program_title);
        }
        
		applyReshaper();
		// Start in view mode, with the button reading Edit and Add enabled, before the first load.
		setEditMode(false);
		fillRemindersList(false, null);
    }
    
	@Override
    public void onDestroy()
	{
		super.onDestroy();
		mReminderUpdateTimer.cancel();
		updateAllReminders();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{		
			// The button label is the mode switch: if it reads Edit the user is entering edit
			// mode, and if it reads Done they are leaving it. The label must therefore be kept in
			// step by setEditMode.
			case R.id.button_edit_reminders:
				if (v instanceof Button)
				{
					Button button = (Button)v;
					String btn_text = button.getText().toString();
					boolean edit_mode = btn_text.equals(getString(R.string.txt_edit));
					setEditMode(edit_mode);
					fillRemindersList(edit_mode, null);
				}
				break;
			case R.id.button_add_reminder:
				// Handing over a new reminder makes fillRemindersList store it before reloading
				// and fade in the first row.
				fillRemindersList(false, makeNewReminder());
				setEditMode(false);
				break;
		}
	}
    
    @SuppressWarnings("unchecked")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{    	
    	// Request code given to startActivityForResult when the notification line of a row is
    	// clicked.
    	case 4351:
    		switch (resultCode)
    		{
    		case RESULT_OK:
    			HashMap<String, Object> settings = (HashMap<String, Object>)data.getSerializableExtra("notifications");
    			// Defaults to -1 when the extra is missing, which saveNotifySettings treats as
    			// nothing to store.
    			Integer id = data.getIntExtra("reminder_id", -1);
    			saveNotifySettings(id, settings);
    			break;
    		}
    		break;
    	}
    }
    
    /**
     * Stores a new time for reminder id. The calendar carries today's date with the picked hour
     * and minute, and seconds are cleared so the stored time falls on a whole minute.
     */
    private void saveReminderTime(int id, GregorianCalendar date) {
    	Map<String, Object> reminder = LB_DBStore.getProgramReminder(this, id);
    	date.set(Calendar.SECOND, 0);
    	// A reminder with no repeat value counts as 0, that is, no days.
    	Integer repeat = 0;
        if (reminder.containsKey(REMINDER_MAP_REPEAT_KEY))
        	repeat = (Integer)reminder.get(REMINDER_MAP_REPEAT_KEY);
        // Example: at 15:00, picking 09:00 for a reminder with repeat 0 gives 09:00 today, which
        // has passed, so 86,400,000 ms are added to make it 09:00 tomorrow. Repeating reminders
        // keep today's date even when it has passed.
        long current_time = GregorianCalendar.getInstance().getTimeInMillis();
        long reminder_time = date.getTimeInMillis();
        // If it is not a repeating reminder and its time for today has already elapsed, we set it for tomorrow
        if (repeat == 0 && reminder_time < current_time)
        	reminder_time += 24 * 60 * 60 * 1000;
    	reminder.put(REMINDER_MAP_TIME_KEY, reminder_time);
    	LB_DBStore.storeProgramReminder(this, reminder);
    	// Leaves edit mode and reloads so the row shows the new time.
    	setEditMode(false);
    	fillRemindersList(false, null);
    }
    
    /**
     * Replaces the whole notify map with the one returned by the notification screen. A negative
     * id means the result carried no reminder id, and nothing is stored.
     */
    private void saveNotifySettings(Integer id, HashMap<String, Object> settings) {
    	if (id >= 0) {
	    	Map<String, Object> reminder = LB_DBStore.getProgramReminder(this, id);
	    	reminder.put(REMINDER_MAP_NOTIFY_KEY, settings);
	    	LB_DBStore.storeProgramReminder(this, reminder);
	    	setEditMode(false);
	    	fillRemindersList(false, null);
    	}
    }
    
    /**
     * Longest sound name shown before it is cut short.
     */
    private static final int SOUND_NAME_CUTOFF_LENGTH = 8; 
    /**
     * Builds a summary such as "<sound>, Vibrate, LED": the sound name comes first, then Vibrate
     * and LED only when their flags are true, joined by ", ". An entry of the wrong type is
     * skipped by catching ClassCastException, so the summary may be empty.
     */
    private String parseNotifyValue(Map<String, Object> notify) {
    	String notify_str = "";
        if (notify.containsKey(NOTIFY_MAP_SOUND_KEY)) {
	    	try
	    	{
	        	String sound_name;
	    		String notify_sound = (String)notify.get(NOTIFY_MAP_SOUND_KEY);
	    		if (notify_sound == null || notify_sound.equals(""))
	    			sound_name = getString(R.string.txt_silent);
	    		else
	    			sound_name = ProgramRemindersNotification.getRingtoneName(this, (String)notify.get(NOTIFY_MAP_SOUND_KEY));
	    		// Example: a 10-character name keeps its first 6 characters plus "...", 9 in all.
	    		if (sound_name.length() > SOUND_NAME_CUTOFF_LENGTH)
	    			sound_name = sound_name.substring(0, SOUND_NAME_CUTOFF_LENGTH - 2) + "...";
	    		notify_str += sound_name;
	    	}
	    	catch (ClassCastException e)
	    	{}
        }
        if (notify.containsKey(NOTIFY_MAP_VIBRATE_KEY)) {
        	try
        	{
        		Boolean notify_vibrate = (Boolean)notify.get(NOTIFY_MAP_VIBRATE_KEY);
        		if (notify_vibrate) {
        			if (!notify_str.equals(""))
        				notify_str += ", ";
        			notify_str += "Vibrate";
        		}
        	}
        	catch (ClassCastException e)
        	{}
        }
        if (notify.containsKey(NOTIFY_MAP_LED_KEY)) {
        	try
        	{
        		Boolean notify_led = (Boolean)notify.get(NOTIFY_MAP_LED_KEY);
        		if (notify_led) {
        			if (!notify_str.equals(""))
        				notify_str += ", ";
        			notify_str += "LED";
        		}
        	}
        	catch (ClassCastException e)
        	{}
        }
        return notify_str;
    }
    
    private String parseTimeInt(long time) {

    	// Convert time value (millis since Jan 1 1970) to human-readable format (12 hr time w/ AM/PM)
		GregorianCalendar date = (GregorianCalendar)GregorianCalendar.getInstance();
	    date.setTime(new Date(time));
		// Turns the 24-hour clock into 12-hour form: hour 0 gives "12 AM", 12:30 gives "12:30 PM"
		// and 13:05 gives "1:05 PM".
		int hour = date.get(Calendar.HOUR_OF_DAY);
		int minute = date.get(Calendar.MINUTE);
	    String am_pm;
		if (hour < 12)
			am_pm = " AM";
		else
			am_pm = " PM";
	    if (hour == 0)
	    	hour = 12;
	    else if (hour > 12)
	    	hour = hour - 12;
	    
	    // The "00" pattern pads the minute, so 5 becomes "05".
	    return String.valueOf(hour) + ":" + new DecimalFormat("00").format(minute) + am_pm;
    }

    // Some conversion tools
    public static char[] daysIntToCharArray(int days) {
    	// Left-pads the binary form to seven digits so index 0 is always the Sunday bit: 62 gives
    	// "111110" and then "0111110". A value above 127 gives more than seven characters.
    	String binary_arr_str = Integer.toBinaryString(days);
    	while (binary_arr_str.length() < 7)
    		binary_arr_str = "0" + binary_arr_str;
    	return binary_arr_str.toCharArray();
    }
    
    /**
     * The inverse of daysIntToCharArray: joins the characters and parses them in base 2, so
     * "0100010" gives 34. An empty array or a character other than 0 or 1 makes parseInt throw
     * NumberFormatException.
     */
    public static int daysCharArrayToInt(char[] days) {
    	String binary_list_str = "";
    	for (Character c : days)
    		binary_list_str += c;
    	return Integer.parseInt(binary_list_str, 2);
    }
    
    /**
     * For a day number d from 1 to 7, sets character d-1: d = 4 gives "0001000", which is 8.
     * Values above 7 return 0, and d must be at least 1 or the array index is negative.
     */
    public static int dayOfWeekToBinary(int day_of_week) {
        char[] binary_array = { '0', '0', '0', '0', '0', '0', '0' };
        int binary_number = 0;
        if (day_of_week - 1 < binary_array.length) {
            binary_array[day_of_week - 1] = '1';
            binary_number = daysCharArrayToInt(binary_array);
        }
        return binary_number;
    }
    
	private String parseRepeatDays(int days_in_binary) {
	    String days_str = "";
		// Named masks: 127 is 1111111, every day; 65 is 1000001, the first and last bits, Sunday
		// and Saturday; 62 is 0111110, the five days between.
		if (days_in_binary == 127)
			days_str = getString(R.string.day_everyday);
		else if (days_in_binary == 65)
			days_str = getString(R.string.day_weekend);
		else if (days_in_binary == 62)
			days_str = getString(R.string.day_weekdays);
		else {
			// Any other mask lists the abbreviation of each set bit; 10 pads to "0001010", whose
			// bits 3 and 5 map to the Wednesday and Friday abbreviations.
			char[] binary_arr = daysIntToCharArray(days_in_binary);
			for (int i = 0; i < binary_arr.length; i++) {
				String checked = null;
		    	if (i < mDaysOfWeek.length + 1)
		    		checked = mDaysOfWeekAbbreviated[i + 1];
		    	if (binary_arr[i] == '1' && checked != null)
		    		days_str += checked + ", ";
			}
			// Drops the trailing ", ". A mask of 0 yields an empty string, which getView shows as
			// the "never" text.
			if (days_str.length() > 1)
				days_str = days_str.substring(0, days_str.length() - 2);
		}
	    return days_str;
	}

	/**
	 * Builds a reminder that has no id yet; it is written to the store by fillRemindersList.
	 */
	private Map<String, Object> makeNewReminder() {
		Map<String, Object> reminder = new HashMap<String, Object>();
		GregorianCalendar current_date = (GregorianCalendar)GregorianCalendar.getInstance();	    	
    	// The value of 'time' here is set to today at the current hour/minute
    	current_date.set(Calendar.SECOND, 0);
		reminder.put(REMINDER_MAP_TIME_KEY, current_date.getTimeInMillis());
		// 127 sets all seven day bits.
		reminder.put(REMINDER_MAP_REPEAT_KEY, 127); // Everyday
		reminder.put(REMINDER_MAP_PROGRAM_ID_KEY, mProgramId);
		// Get default notification preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sound = prefs.getString("notification_sound", "");
	    boolean vibrate = prefs.getBoolean("notification_vibrate", false);
	    boolean led = prefs.getBoolean("notification_led", false);
		Map<String, Object> notify = new HashMap<String, Object>();
		notify.put(NOTIFY_MAP_LED_KEY, led);
		notify.put(NOTIFY_MAP_VIBRATE_KEY, vibrate);
		notify.put(NOTIFY_MAP_SOUND_KEY, sound);		
		reminder.put(REMINDER_MAP_NOTIFY_KEY, notify);
		return reminder;
	}
    
	/**
	 * Plain reload with no row faded out.
	 */
	private void fillRemindersList(boolean edit_mode, Map<String, Object> new_reminder)
	{
		fillRemindersList(edit_mode, -1, new_reminder);
	}
	
	private void fillRemindersList(boolean edit_mode, int fade_out_item, Map<String, Object> new_reminder)
	{
		// Fill list
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// The store write comes before the ids are read, so the new reminder appears in this same
		// reload.
		if (new_reminder != null)
			LB_DBStore.storeProgramReminder(this, new_reminder);
		Set<Integer> ids = new TreeSet<Integer>();
		// With no program id the id set stays empty and the list shows nothing.
		if (mProgramId >= 0)
			ids = LB_DBStore.getProgramReminderIds(this, mProgramId);
		for (Integer id : ids)
		{
			Map<String, Object> reminder = LB_DBStore.getProgramReminder(this, id); 
			// The id is put into each map because the row click handlers read it back from the map
			// set as the view's tag.
			reminder.put(REMINDER_MAP_ID_KEY, id);
			data.add(reminder);
		}

		// Sort by ID, descending
		Comparator<Map<String, Object>> reminder_comparator = new Comparator<Map<String, Object>>() {
	        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
	        	Integer lhs_id = 0;
	        	Integer rhs_id = 0;
	        	if (lhs.containsKey(REMINDER_MAP_ID_KEY))
	        		lhs_id = (Integer)lhs.get(REMINDER_MAP_ID_KEY);
	        	if (rhs.containsKey(REMINDER_MAP_ID_KEY))
	        		rhs_id = (Integer)rhs.get(REMINDER_MAP_ID_KEY);	        	
	            // Comparing rhs to lhs gives descending order, and a map with no id sorts as 0.
	            // Example: ids 3, 7, 5 come out as 7, 5, 3.
	            return rhs_id.compareTo(lhs_id);
	        }
		};
		Collections.sort(data, reminder_comparator);
		
		// Adapt to the view
		ProgramRemindersAdapter adapter = new ProgramRemindersAdapter(this, data, edit_mode);
		// A fade-in for a new reminder takes precedence over any fade-out.
		if (new_reminder != null)
			adapter.fadeInFirstItem(true);
		else if (fade_out_item >= 0)
			adapter.fadeOutItem(fade_out_item);
		setListAdapter(adapter);
		
		Button button_edit_reminders = (Button)findViewById(R.id.button_edit_reminders);
		// Edit is disabled when the list is empty, and edit mode is dropped so that Add is not
		// left disabled with nothing to edit.
		button_edit_reminders.setEnabled(!(data.isEmpty()));
		if (data.isEmpty())
			setEditMode(false);
	}
			        
    /**
     * For each adapter item the alarm is removed and then set again, so any change to time, repeat
     * or notification reaches the alarm. The maps come from the last fillRemindersList, so they
     * match the store as of that reload.
     */
    @SuppressWarnings("unchecked")
    private void updateAllReminders()
    {
		ProgramRemindersAdapter adapter = (ProgramRemindersAdapter)getListAdapter();
		if (adapter != null)	{
			int n_reminders = adapter.getCount();
			for (int i = 0; i < n_reminders; i++) {
	    		Map<String, Object> reminder = (Map<String,Object>)adapter.getItem(i);
	    		BibleIs.removeProgramReminderAlarm(this, reminder);
	    		BibleIs.setProgramReminderAlarm(this, reminder);
			}
		}
    }
    
    /**
     * Edit mode shows "Done" and disables Add; onClick reads this label back to choose the next
     * mode.
     */
    private void setEditMode(boolean edit_mode)
    {
    	Button button_edit_reminders = (Button)findViewById(R.id.button_edit_reminders);
        if (button_edit_reminders != null)
        	button_edit_reminders.setText(edit_mode ? R.string.txt_done : R.string.txt_edit);
    	Button button_add_reminder = (Button)findViewById(R.id.button_add_reminder);
        if (button_add_reminder != null)
        	button_add_reminder.setEnabled(!edit_mode);
    }
	
	// Background task
	private class ReloadRemindersTask extends TimerTask {
		public void run()
		{
			mHandler.sendEmptyMessage(MSG_RELOAD_REMINDERS);
		}
	}
	
	/**
	 * The empty from and to arrays stop SimpleAdapter binding any field itself; getView fills
	 * every row.
	 */
	private class ProgramRemindersAdapter extends SimpleAdapter
	{
		private boolean m_edit_mode = false;
		private boolean m_fade_in_first_item = false;
		/**
		 * -1 means no row is marked to fade out.
		 */
		private int m_fade_out_item = -1;
		
		public ProgramRemindersAdapter(Context context, List<? extends Map<String, ?>> data, boolean edit_mode)
		{			
			super(context, data, android.R.layout.simple_list_item_2, new String[] {}, new int[] {});
			m_edit_mode = edit_mode;
		}

		public void fadeInFirstItem(boolean fade)
		{
			m_fade_in_first_item = fade;
		}

		public void fadeOutItem(int item)
		{
			m_fade_out_item = item;
			if (item >= 0)
				m_fade_in_first_item = false;
		}
		
		/**
		 * checked_days has eight entries, where index 0 is "every day" and indexes 1 to 7 are
		 * Sunday to Saturday. The dialog works on the same array, which is why the click handler
		 * writes every change into it as well as into the list.
		 */
		private void showRepeatDaysDialog(Integer id, boolean[] checked_days) {
			final Integer id_final = id;
			final CharSequence[] items = mDaysOfWeek;
			final boolean[] checked_days_final = checked_days;
			AlertDialog.Builder builder = new AlertDialog.Builder(ProgramRemindersActivity.this) 
	        	.setTitle(R.string.txt_repeat) 
				.setMultiChoiceItems(items, checked_days_final, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						ListView list = ((AlertDialog)dialog).getListView();
						// Checking or unchecking "every day" sets all seven days the same way.
						// Toggling any single day recomputes "every day", which is true only when
						// all seven are checked.
						if (which == 0) {
							if (dialog instanceof AlertDialog) {
								for (int i = 1; i < list.getCount(); i++) {
									checked_days_final[i] = isChecked;
									list.setItemChecked(i, isChecked);
								}
							}
						}
						else {
							boolean all_checked = true;
							for (int i = 1; i < list.getCount(); i++) {
								if (!(list.isItemChecked(i))) {
									all_checked = false;
									break;
								}
							}
							checked_days_final[0] = all_checked;
							list.setItemChecked(0, all_checked);
						}
					}
				})
				.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (id_final != null) {
							String binary_string = "";
							Integer days_number = null;
							ListView list = ((AlertDialog)dialog).getListView();
							// "Every day" gives 127. Otherwise items 1 to 7 are read in order, so
							// Sunday is the leftmost bit: checking Monday and Friday gives
							// "0100010", which is 34, and checking nothing gives 0, shown as
							// never.
							if (list.isItemChecked(0)) {
								days_number = 127;
							}
							else {
								for (int i = 1; i < list.getCount(); i++) {
									binary_string += (list.isItemChecked(i) ? "1" : "0");
								}
								try
								{
									days_number = Integer.parseInt(binary_string, 2);
								}
								catch (NumberFormatException e) {}
							}
							// Update the repeat days
			            	Map<String, Object> reminder = LB_DBStore.getProgramReminder(ProgramRemindersActivity.this, id_final);
					    	reminder.put(REMINDER_MAP_REPEAT_KEY, days_number);
					    	LB_DBStore.storeProgramReminder(ProgramRemindersActivity.this, reminder);
					    	setEditMode(false);
					    	fillRemindersList(false, null);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			AlertDialog dialog = builder.create();
			if (dialog != null)
				dialog.show();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Animation fade_out_animation = AnimationUtils.loadAnimation(ProgramRemindersActivity.this, R.anim.anim_fade_out);
			fade_out_animation.setAnimationListener(new Animation.AnimationListener() {
                   public void onAnimationEnd(Animation animation) {}
                   public void onAnimationRepeat(Animation animation) {}
                   public void onAnimationStart(Animation animation) {}
			});

			// While a fade-out item is set, a fresh row is inflated for every position instead of
			// reusing convertView.
			if (row == null || m_fade_out_item >= 0) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.program_reminders_list_item, null);
			}
			if (row != null)
			{				
				Map<String, Object> item = (Map<String, Object>)getItem(position);
				row.setBackgroundColor(Color.parseColor("#e7e8eb"));
				
				// Delete button
				ImageButton delete_button = (ImageButton)row.findViewById(R.id.program_reminders_list_item_delete_button);
				if (delete_button != null)
				{
					delete_button.setVisibility(m_edit_mode ? View.VISIBLE : View.GONE);
					if (m_edit_mode)
					{
				        // The row position is written into the adapter's own map for this item, so
				        // the delete handler can read both position and id from the tag.
				        item.put("position", position);
				        delete_button.setTag(item);
					    delete_button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Integer id = null;
								Integer position = null;
					            try {
					            	Object tag = v.getTag();
					            	@SuppressWarnings("unchecked")
									Map<String, Object> item = (Map<String,Object>)tag;
					            	id = (Integer)item.get(REMINDER_MAP_ID_KEY);
					            	position = (Integer)item.get("position");
				                } catch (Exception e) {
				                	e.printStackTrace();
				                }
				            	if (id != null) {
				            		// A dialog is opened only when the tag gives an id; the
				            		// reminder is removed only after the user confirms.
				            		ReminderDeleteDialog dialog = new ReminderDeleteDialog(ProgramRemindersActivity.this, position, id);
				                	dialog.show();			                	
				            	}
				            }
				        });
					}
				}
				
				// Time
				RelativeLayout line_reminder_time = (RelativeLayout)row.findViewById(R.id.line_reminder_time);
				if (line_reminder_time != null) {
					line_reminder_time.setBackgroundResource(R.drawable.list_bg_top);
					TextView time_text_label = (TextView)line_reminder_time.findViewById(R.id.list_item_text_1);
					TextView time_text = (TextView)line_reminder_time.findViewById(R.id.list_item_text_2);
					if (time_text_label != null && time_text != null) {
						time_text_label.setText(R.string.txt_time);
				        if (item.containsKey(REMINDER_MAP_TIME_KEY)) {
				        	// The Long is epoch millis, but only its hour and minute are shown.
				        	time_text.setText(parseTimeInt((Long)item.get(REMINDER_MAP_TIME_KEY)));
				        }
						if (!m_edit_mode) {
					        line_reminder_time.setTag(item);
					    	line_reminder_time.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
					                Integer id = null;
					                Long time = null;
					                try {
						            	Object tag = v.getTag();
						            	@SuppressWarnings("unchecked")
										Map<String, Object> item = (Map<String,Object>)tag;
						            	id = (Integer)item.get(REMINDER_MAP_ID_KEY);
						            	time = (Long)item.get(REMINDER_MAP_TIME_KEY);
					                } catch (Exception e) {
					                	e.printStackTrace();
					                }
					            	// The picker opens at the stored hour and minute in 12-hour
					            	// mode, and the listener carries the reminder id through to
					            	// saveReminderTime.
					            	if (id != null && time != null) {
										GregorianCalendar date = (GregorianCalendar)GregorianCalendar.getInstance();
										date.setTime(new Date(time));
										int hour = date.get(Calendar.HOUR_OF_DAY);
										int minute = date.get(Calendar.MINUTE);
					                	TimePickerDialog dialog = new TimePickerDialog(ProgramRemindersActivity.this, new TimePickerSetListener(id), hour, minute, false);
					                	dialog.show();			                	
					            	}
					            }
					        });
						}
					}
				}
				
				// Repeat
				RelativeLayout line_reminder_repeat = (RelativeLayout)row.findViewById(R.id.line_reminder_repeat);
				line_reminder_repeat.setBackgroundResource(R.drawable.list_bg_mid);
				if (line_reminder_repeat != null) {
					TextView repeat_text_label = (TextView)line_reminder_repeat.findViewById(R.id.list_item_text_1);
					TextView repeat_text = (TextView)line_reminder_repeat.findViewById(R.id.list_item_text_2);
					if (repeat_text_label != null && repeat_text != null) {
						repeat_text_label.setText(R.string.txt_repeat);
				        if (item.containsKey(REMINDER_MAP_REPEAT_KEY)) {
				        	String repeat_value = parseRepeatDays((Integer)item.get(REMINDER_MAP_REPEAT_KEY));
				        	if (repeat_value.equals(""))
				        		repeat_value = getString(R.string.txt_never);
							repeat_text.setText(repeat_value);
				        }
						if (!m_edit_mode) {
					        line_reminder_repeat.setTag(item);
					    	line_reminder_repeat.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
					                Integer id = null;
					                Integer repeat_days = null;
					                try {
						            	Object tag = v.getTag();
						            	@SuppressWarnings("unchecked")
										Map<String, Object> item = (Map<String,Object>)tag;
						            	id = (Integer)item.get(REMINDER_MAP_ID_KEY);
						            	repeat_days = (Integer)item.get(REMINDER_MAP_REPEAT_KEY);
					                } catch (Exception e) {
					                	e.printStackTrace();
					                }
					            	if (id != null && repeat_days != null) {
					            		// Turns the mask into the dialog's eight flags: the binary
					            		// form is padded on the left to seven digits, and an
					            		// "every day" flag is put in front that is true only for
					            		// 127. Example: 65 gives "1000001", so Sunday and Saturday
					            		// are checked and "every day" is not.
					            		char[] binary_arr = Integer.toBinaryString(repeat_days).toCharArray();
					            		ArrayList<Character> array_list = new ArrayList<Character>();
					            		for (int i = 0; i < binary_arr.length; i++)
					            			array_list.add(binary_arr[i]);
					            		while (array_list.size() < 7)
					            			array_list.add(0, '0');
					            		array_list.add(0, repeat_days == 127 ? '1' : '0');
					            		boolean[] checked_days = new boolean[array_list.size()];
					            		for (int i = 0; i < checked_days.length; i++)
					            			checked_days[i] = array_list.get(i) == '1';
					            		showRepeatDaysDialog(id, checked_days);
					            	}
					            }
					        });
						}
					}
				}
				
				// Notification
				RelativeLayout line_reminder_notification = (RelativeLayout)row.findViewById(R.id.line_reminder_notification);
				line_reminder_notification.setBackgroundResource(R.drawable.list_bg_btm);
				if (line_reminder_notification != null) {
					TextView notification_text_label = (TextView)line_reminder_notification.findViewById(R.id.list_item_text_1);
					TextView notification_text = (TextView)line_reminder_notification.findViewById(R.id.list_item_text_2);
					if (notification_text_label != null && notification_text != null) {
						notification_text_label.setText(R.string.txt_notification);
				        if (item.containsKey(REMINDER_MAP_NOTIFY_KEY)) {
				        	notification_text.setText(parseNotifyValue((Map<String, Object>)item.get(REMINDER_MAP_NOTIFY_KEY)));
				        }
					}
					if (!m_edit_mode) {
				        line_reminder_notification.setTag(item);
				        line_reminder_notification.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				                Integer id = null;
				                HashMap<String, Object> notify = null;
				                try {
					            	Object tag = v.getTag();
					            	@SuppressWarnings("unchecked")
									Map<String, Object> item = (Map<String,Object>)tag;
					            	id = (Integer)item.get(REMINDER_MAP_ID_KEY);
					            	notify = (HashMap<String, Object>)item.get(REMINDER_MAP_NOTIFY_KEY);
				                } catch (Exception e) {
				                	e.printStackTrace();
				                }
				            	if (id != null && notify != null) {
				            		// Opens the notification screen with the current notify map;
				            		// its result comes back to onActivityResult under request code
				            		// 4351.
				            		Intent intent = new Intent(ProgramRemindersActivity.this, ProgramRemindersNotification.class)
					            		.putExtra("reminder_id", id)
					            		.putExtra("notifications", notify);
				            		startActivityForResult(intent, 4351);
				            	}
				            }
						});
					}
				}
			} // row != null
			
			// The fade-in runs once: clearing the flag stops later getView calls for row 0 from
			// playing it again.
			if (position == 0 && m_fade_in_first_item)
			{
				row.startAnimation(AnimationUtils.loadAnimation(ProgramRemindersActivity.this, R.anim.anim_fade_in));
				m_fade_in_first_item = false;
			}
			return row;
		}
	}	
	
    /**
     * Asks before deleting one reminder, holding its id and row position.
     */
    private class ReminderDeleteDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener {
        private int m_id;
		private int m_position;

		public ReminderDeleteDialog(Context context, int position, int id) {
            super(context);
            m_id = id;
            m_position = position;
            setTitle(getString(R.string.msg_question_delete_reminder));
            setButton(BUTTON1, getString(R.string.lbl_yes), this);
            setButton(BUTTON2, getString(R.string.lbl_no), this);
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON1:
                    dismiss();
                	// The stored map is read and its alarm removed before the record is deleted,
                	// because once deleted the map can no longer be read for the removal. The list
                	// then reloads in edit mode so further deletes can follow.
                	Map<String, Object> reminder = LB_DBStore.getProgramReminder(ProgramRemindersActivity.this, m_id);
            		BibleIs.removeProgramReminderAlarm(ProgramRemindersActivity.this, reminder);
            		LB_DBStore.removeProgramReminder(ProgramRemindersActivity.this, m_id);
                    fillRemindersList(true, null);
                    break;
                case BUTTON2:
                    dismiss();
                    break;
            }
        }            
    }

	/**
	 * Carries the reminder id from the row into the time-set callback.
	 */
	private class TimePickerSetListener implements TimePickerDialog.OnTimeSetListener {
       private int m_id = 0;
       
       TimePickerSetListener(int id)
       {
    	   m_id = id;
       }
	   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Takes today's date with the chosen hour and minute; saveReminderTime clears the
			// seconds and moves a non-repeating time that has already passed to tomorrow.
			GregorianCalendar date = (GregorianCalendar)GregorianCalendar.getInstance();
	    	date.set(Calendar.HOUR_OF_DAY, hourOfDay);
	    	date.set(Calendar.MINUTE, minute);
	    	saveReminderTime(m_id, date);
	   }
	}

    /**
     * A dialog with a time picker and an optional date picker that stores the chosen moment for
     * reminder mId.
     */
    private class TimeDateDialog extends Dialog implements View.OnClickListener {

    	private int mProgramId;
    	private int mId;
    	
		public TimeDateDialog(Context context, int program_id, int id, GregorianCalendar current_date, boolean show_date_picker)
	    {
			super(context);
			mProgramId = program_id;
			mId = id;
	        setContentView(R.layout.dialog_time_date_picker);
	        setTitle(getString(R.string.ttl_reminder_date_time));
	        Button button_ok = (Button)findViewById(R.id.button_ok);
	        button_ok.setOnClickListener(this);
	        Button button_cancel = (Button)findViewById(R.id.button_cancel);
	        button_cancel.setOnClickListener(this);
	        DatePicker date_picker = (DatePicker)findViewById(R.id.date_picker);
	        if (date_picker != null) {
	        	date_picker.setVisibility(show_date_picker ? View.VISIBLE : View.GONE);
	        	// Both pickers are filled in from current_date, so a hidden date picker still
	        	// holds that date.
	        	date_picker.updateDate(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), current_date.get(Calendar.DAY_OF_MONTH));
	        }
	        TimePicker time_picker = (TimePicker)findViewById(R.id.time_picker);
	        if (time_picker != null) {
	        	time_picker.setCurrentHour(current_date.get(Calendar.HOUR_OF_DAY));
	        	time_picker.setCurrentMinute(current_date.get(Calendar.MINUTE));
	        }
	    }
		
		/**
		 * Copies the picker values into the current calendar; the date picker is read even when
		 * hidden, which gives back the date set in the constructor.
		 */
		private void setReminderTime()
		{
			GregorianCalendar date = (GregorianCalendar)GregorianCalendar.getInstance();
			DatePicker date_picker = (DatePicker)findViewById(R.id.date_picker);
	        if (date_picker != null) {
				date.set(Calendar.YEAR, date_picker.getYear());
				date.set(Calendar.MONTH, date_picker.getMonth());
				date.set(Calendar.DAY_OF_MONTH, date_picker.getDayOfMonth());
	        }
			TimePicker time_picker = (TimePicker)findViewById(R.id.time_picker);
	        if (time_picker != null) {
				date.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
				date.set(Calendar.MINUTE, time_picker.getCurrentMinute());
	        }
	    	// saveReminderTime applies the same rule of moving a past time to tomorrow when the
	    	// reminder does not repeat.
	    	saveReminderTime(mId, date);
		}
		
		public void onClick(View v)
	    {
	    	switch (v.getId()) {
		    	case R.id.button_ok:
		    		setReminderTime();
		    		dismiss();
		    		break;
		    	case R.id.button_cancel:
		    		dismiss();
		    		break;
	    	}
	    }
	}
}
