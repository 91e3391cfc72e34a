package com.mitemex.android.in.bibleis.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.mitemex.android.in.bibleis.BibleIs;
import com.mitemex.android.in.bibleis.ProgramCompositionActivity;
import com.mitemex.android.in.bibleis.ProgramRemindersActivity;
import com.mitemex.android.in.bibleis.R;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.amr.arabic.ArabicUtilities;

public class ProgramReminderReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		if ((action != null) && (action.equals("com.mitemex.android.in.bibleis.DISPLAY_PROGRAM_REMINDER"))) {
			Uri data_uri = intent.getData();
            if (data_uri != null) {
	            String scheme = data_uri.getScheme();  // "bible"   
	            String authority = data_uri.getAuthority();  // "reminder"   
            	if (scheme.equals("bible") && authority.equals("reminder")) {
            		Map<String, Object> reminder = new HashMap<String, Object>();
            		List<String> path = data_uri.getPathSegments();
            		// Both path segments are needed: the first is the program id and the second is
            		// the reminder id. A URI with fewer segments is ignored.
            		if (path.size() > 1) {
            			Bundle extras = intent.getExtras();
                		reminder.put("program_id", Integer.parseInt(path.get(0)));
    					reminder.put("id", Integer.parseInt(path.get(1)));
    					// Missing extras fall back to -1 for time and repeat. A repeat of -1 is
    					// not 0, so showNotification reschedules that reminder rather than
    					// deleting it.
    					reminder.put("time", extras.getLong("time", -1));
    					reminder.put("repeat", extras.getInt("repeat", -1));
    					Map<String, Object> notify_settings = new HashMap<String, Object>();
    					notify_settings.put("sound", extras.getString("sound"));
    					notify_settings.put("led", extras.getBoolean("led", false));
    					notify_settings.put("vibrate", extras.getBoolean("vibrate", false));
    			        reminder.put("notify", notify_settings);
    			        showNotification(context, reminder);
            		}
            	}
            }

		}
	}

	protected void showNotification(Context context, Map<String, Object> reminder) {
        if (reminder != null) {
	        CharSequence notific_txt = ArabicUtilities.reshape(context.getString(R.string.msg_program_reminder));
	    	
	        Notification notification = new Notification(R.drawable.status_audio_icon,
	    	        notific_txt, System.currentTimeMillis()); 
	        RemoteViews nView = new RemoteViews(context.getPackageName(), R.layout.program_reminder_notification_layout);
	        
	        int reminder_id = (Integer) reminder.get("id");
			int program_id = (Integer) reminder.get("program_id");
	        int repeat = (Integer) reminder.get("repeat");
	        Map<String, Object> notify_settings = (Map<String, Object>) reminder.get("notify");
	        boolean led = (Boolean) notify_settings.get("led");
			boolean vibrate = (Boolean) notify_settings.get("vibrate");
			String sound = (String) notify_settings.get("sound");

			Set<Integer> incomplete_days = LB_DBStore.getIncompleteProgramDays(context, program_id);
			// Uses the first day the set's iterator yields, or day 1 when the program has no
			// incomplete days or the lookup returns null.
			Integer first_day = ((incomplete_days != null)&&(!incomplete_days.isEmpty())) ? incomplete_days.iterator().next() : 1;
			
	        Map<String, Object> program = LB_DBStore.getProgram(context, program_id);
	        // Without a stored name the custom view keeps its layout's default text for the info
	        // line.
	        if (program.containsKey("name")) {
	        	String assignmentName = program.get("name") + ", " + context.getString(R.string.txt_day) + " " + first_day;
	        	nView.setTextViewText(R.id.reminderNotificationInfo, assignmentName);
	        }
	        Intent click_intent = new Intent(context, ProgramCompositionActivity.class).
            		putExtra("program_id", program_id).
            		putExtra("program_day_numer", first_day);
	        // Request code 0 and the same target component make every reminder share one
	        // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with this program and day.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, click_intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
	        notification.contentView = nView;
	        
	        // A sound is used only in normal ringer mode. In vibrate mode the sound is swapped for
	        // vibration, and in silent mode neither applies unless vibrate was already set.
	        if ((sound != null) && (!sound.equals(""))) {
	        	AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        	if (audio_manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
	        		notification.sound = Uri.parse(sound);
	        	} else if (audio_manager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
	        		vibrate = true;
	        	}
	        }
	        // Plain assignment resets the flags to auto-cancel only. It must come before the light
	        // flag is OR-ed in below, or that flag would be wiped.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        if (vibrate) {
		        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        }
	        if (led) {
		        notification.flags |= Notification.FLAG_SHOW_LIGHTS; 
		    	notification.ledARGB = 0xff00ff00;  // Green color of the LED lights.  
		    	notification.ledOnMS = 300;  // Short on of LED  
		    	notification.ledOffMS = 1000;  // 1 second off
	        }
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // The fixed id 205 means a new reminder replaces any earlier one still shown, rather
	        // than stacking.
	        manager.notify(205, notification);

	        // A repeat of 0 marks a one-time reminder, which is deleted once shown. Any other
	        // value, including -1, is moved forward 604800000 ms, which is 7 × 24 × 3600 × 1000.
	        if (repeat == 0) {
	        	LB_DBStore.removeProgramReminder(context, reminder_id);
	        } else {
	        	// one week later
	        	this.rescheduleReminder(context, reminder, 604800000L);
	        }
        }
	}
	
	/**
	 * Mutates the map it is given. The time is shifted by offset_ms; for example, time T becomes T
	 * + 604800000. The repeat value is replaced by today's weekday code before the map goes to
	 * BibleIs.
	 */
	protected void rescheduleReminder(Context context, Map<String, Object> reminder, long offset_ms) {
		long time = (Long) reminder.get("time");
		reminder.put("time", time + offset_ms);

		GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and comes from the current clock, not
		// from the reminder's stored time.
		int current_day = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		reminder.put("repeat", ProgramRemindersActivity.dayOfWeekToBinary(current_day));
		
		BibleIs.setProgramReminderAlarm(context, reminder);
	}

}
