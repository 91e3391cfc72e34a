/*
 * Turns a NETWORK_ERROR broadcast into a status-bar notification showing the msg_no_internet
 * string; other actions are ignored. Its texts pass through ArabicUtilities.reshape, it clears
 * itself when tapped, and tapping it opens BibleActivity.
 */
package com.mitemex.android.in.bibleis.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitemex.android.in.bibleis.BibleActivity;
import com.mitemex.android.in.bibleis.R;

import org.amr.arabic.ArabicUtilities;

public class NetworkErrorReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.mitemex.android.in.bibleis.NETWORK_ERROR"))
			{
				showErrorNotification(context);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showErrorNotification(Context context)
	{
		CharSequence title = ArabicUtilities.reshape(context.getString(R.string.app_name));
		CharSequence text = ArabicUtilities.reshape(context.getString(R.string.msg_no_internet));
		int icon_drawable = android.R.drawable.stat_notify_error;

		Notification notification = new Notification(icon_drawable, text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent click_intent = new Intent(context, BibleActivity.class);
		// CLEAR_TOP makes a tap return to an existing BibleActivity in the task by closing the
		// activities above it, rather than adding another on top.
		click_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, click_intent, 0);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means a repeated error replaces the notification already shown instead of
		// adding a second one.
		nm.notify(206, notification);
	}
}
