/*
 * Fetches update messages from the server on a background thread, stores them locally and posts a
 * notification when new ones arrive. doInBackground runs getUpdates twice with the same message
 * id, first asking for messages sent since the last check and then for ones updated since it; only
 * the first run decides whether to notify. getUpdates snapshots the stored message ids, calls the
 * updates endpoint, stores each returned message and reports whether the stored ids gained an
 * entry. onPostExecute then shows the notification on the main thread and refreshes the list when
 * the context is UpdatesActivity.
 */
package com.mitemex.android.in.bibleis.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.mitemex.android.in.bibleis.BibleIs;
import com.mitemex.android.in.bibleis.R;
import com.mitemex.android.in.bibleis.RestClient;
import com.mitemex.android.in.bibleis.UpdatesActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GetMessagesTask extends AsyncTask<Object, Void, Boolean>
{
	Context m_context = null;
	public GetMessagesTask(Context context) 
	{
		super();
		m_context = context;
	}

	@Override
	protected Boolean doInBackground(Object... params) 
	{
		Boolean notify = false;
		
		// Anything other than exactly an Integer message id followed by a Boolean notify flag, as
		// in execute(-1, true), is ignored and the task returns false.
		if (params.length == 2 && params[0] instanceof Integer && params[1] instanceof Boolean)
		{
			// Without a context or a network connection no request is made and false is returned.
			if (m_context != null && BibleIs.checkForNetworkConnectivity(m_context))
			{
				Integer msg_id = (Integer) params[0];
				Boolean notify_new = (Boolean) params[1];
				
				notify = getUpdates(msg_id, notify_new, false);
				// Its result is dropped; this run picks up messages changed since the last check
				// and saves the new check time. When msg_id is zero or more, both runs send the
				// same id query.
				getUpdates(msg_id, notify_new, true);
			}
		}
		
		return notify;
	}
	
	/**
	 * Returns true only when notify_new is set and the stored ids after the request include one
	 * absent before it. An SQLiteException while reading the ids ends the method with false.
	 */
	private boolean getUpdates(Integer msg_id, Boolean notify_new, Boolean updated)
	{

		Boolean notify = false;
		try 
		{
			// Snapshot taken before the request so that newly stored ids can be found by
			// difference below.
			Set<Integer> original_msgs = LB_DBStore.getMessageIds(m_context, 1);
			// Parallel lists: each name in pn pairs with the value at the same index in pv.
			ArrayList<String> pn = new ArrayList<String>();
			ArrayList<String> pv = new ArrayList<String>();
			String lang_code = "en";
			try
			{
				if ("in".equals(""))
					lang_code = Locale.getDefault().getLanguage();
				else
					lang_code = "in";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			SharedPreferences sp = m_context.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
			long last_check = sp.getLong("last_update_check", 0);
			// With no saved check the current time is used as the query date.
			if (last_check == 0)
				last_check = new Date().getTime();
			Date last_check_date = new Date(last_check);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// The same formatter later parses each message's sent time, so dates go out and come
			// back in GMT regardless of the device time zone.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String date_str = sdf.format(last_check_date);
			
			pn.add("dbt_version"); 
			pv.add("2");
			pn.add("language");
			pv.add(lang_code);
			// A negative id asks for messages with status sent whose sent time, or update time
			// when updated is true, follows the last check; a non-negative id asks for that one
			// message.
			if (msg_id < 0) 
			{
				if (updated)
					pn.add("updated");
				else
					pn.add("sent");
				pv.add(date_str);
				pn.add("status"); 
				pv.add("sent");

			}
			else 
			{
				pn.add("id"); 
				pv.add(String.valueOf(msg_id));
			} 

			// Converted in the same order, keeping names and values aligned for
			// RestClient.CallFunction.
			String[] paramNames = pn.toArray(new String[0]);
			String[] paramVals = pv.toArray(new String[0]);


			Set<Integer> new_messages = new TreeSet<Integer>();
			
			try 
			{
				JSONArray result_arr = RestClient.CallFunction(m_context, true, false, "updates/update", paramNames, paramVals, 1);
				JSONObject result = new JSONObject();	
				
				// An empty result leaves an empty object, and a result without fcbh_updates leaves
				// an empty list, so the loop below does nothing.
				if (result_arr.size() > 0)
				{
					result = (JSONObject) result_arr.get(0);
				}

				JSONArray updates = new JSONArray();
				if (result.containsKey("fcbh_updates"))
				{
					updates = (JSONArray) result.get("fcbh_updates");
				}

				JSONObject msg = new JSONObject();

				for (int i = 0; i < updates.size(); i++) 
				{
					msg = (JSONObject) updates.get(i);
					Integer id = Integer.parseInt(msg.getString("id"));
					String title = msg.getString("title");
					String body = msg.getString("html_content");
					String summary = msg.getString("summary");
					date_str = msg.getString("sent");

					// A sent time that fails to parse skips only that message; the rest of the
					// list is still processed.
					try
					{
						LB_DBStore.storeMessage(m_context, id, title, summary, body, sdf.parse(date_str).getTime(), false);
						new_messages.add(id);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				
				// Saved only after a successful call, so a failed request retries from the old
				// timestamp next time, and only by the update-date query, which runs second, so
				// both queries ask from the same last check.
				if (updated)
				{
					last_check = new Date().getTime();
					
					SharedPreferences.Editor sp_edit = sp.edit();
					sp_edit.putLong("last_update_check", last_check);
					sp_edit.commit();
				}
			} 
			catch (Exception e) 
			{
				// Any other failure, such as a non-numeric id, stops the remaining messages and
				// skips saving the check time, but the notify check below still runs.
				e.printStackTrace();
			}

			if (notify_new)
			{

				// Compared against the earlier snapshot; the first id not found there is enough to
				// notify.
				Set<Integer> current_messages = LB_DBStore.getMessageIds(m_context, 1);

				for (Integer id : current_messages)
				{
					if (!original_msgs.contains(id))
					{
						notify = true;
						break;
					}
				}
			}
		}
		catch (SQLiteException e) 
		{
			e.printStackTrace();
		}
		return notify;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... progress) 
	{

	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		// Runs on the main thread after doInBackground; result is the answer of the first
		// getUpdates run.
		if(result)
		{
			notifyNewMessages(m_context);
		}

		Context context = m_context;
		// Refreshes the visible list only when the task was given UpdatesActivity itself as its
		// context.
		if(context instanceof UpdatesActivity)
		{
			((UpdatesActivity)context).displayMessages();
		}
	}

	/**
	 * Posts an auto-cancelling notification whose tap opens UpdatesActivity, with its strings
	 * passed through ArabicUtilities.reshape first. Using a fixed id means a later post replaces
	 * an earlier one instead of adding another.
	 */
	private void notifyNewMessages(Context context)

	{
		Notification notification = new Notification(R.drawable.status_updates_icon, ArabicUtilities.reshape(context.getString(R.string.msg_new_messages)), System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, UpdatesActivity.class), 0);
		notification.setLatestEventInfo(context, ArabicUtilities.reshape(context.getString(R.string.app_name)), ArabicUtilities.reshape(context.getString(R.string.msg_new_messages)), contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(204, notification);
	}

}
