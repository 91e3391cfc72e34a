package com.mitemex.android.in.bibleis.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mitemex.android.in.bibleis.BibleIs;

import java.util.Map;
import java.util.Set;

public class OnBootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Throws NullPointerException if the intent carries no action.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{
			// Message fetching and periodic checks start only when the "messages" preference is on;
			// film and language checks always start.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("messages", true))
			{
				new GetMessagesTask(context).execute(-1, true);
				BibleIs.startMessageCheck(context);
			}

			BibleIs.startFilmCheck(context);
			BibleIs.startLanguageUpdate(context);
			
			// for all reminders, set reminder alarms
			Set<Integer> reminder_ids = LB_DBStore.getProgramReminderIds(context);
			// Alarms do not survive a reboot, so each stored reminder is scheduled again here.
			for (Integer id : reminder_ids)
			{
				Map<String, Object> reminder = LB_DBStore.getProgramReminder(context, id);
				BibleIs.setProgramReminderAlarm(context, reminder);
			}
		}
	}
}
