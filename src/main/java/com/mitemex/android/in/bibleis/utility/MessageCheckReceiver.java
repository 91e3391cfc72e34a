/*
 * Reacts to broadcasts by action when the device has a network connection: the film action fetches
 * new films for the current language, and the language-list action is handed to BibleService by
 * starting it with the same action. Broadcasts with no action, or arriving offline, do nothing,
 * and any exception is printed rather than rethrown.
 */
package com.mitemex.android.in.bibleis.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mitemex.android.in.bibleis.BibleIs;
import com.mitemex.android.in.bibleis.BibleService;
import com.mitemex.android.in.bibleis.IBibleService;

public class MessageCheckReceiver extends BroadcastReceiver
{
	protected static final String LOG_TAG = "MessageCheckReceiver";
    protected IBibleService mBibleService = null;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action != null)
		{
			try
			{
				if (BibleIs.checkForNetworkConnectivity(context))
				{
					if ("in".equals("") && action.equals("com.mitemex.android.in.bibleis.GET_NEW_MESSAGES"))
					{
						Log.d(LOG_TAG, "Received com.mitemex.android.in.bibleis.GET_NEW_MESSAGES");
						new GetMessagesTask(context).execute(-1, true);
					}
					else if (action.equals("com.mitemex.android.in.bibleis.GET_NEW_FILMS"))
					{
						BibleIs.getNewFilms(context, BibleIs.getCurrentLanguage(context));
					}
					else if (action.equals("com.mitemex.android.in.bibleis.UPDATE_LANGUAGE_LIST"))
					{
						// The action is copied onto the service intent so BibleService receives
						// the same request string.
						Intent i = new Intent(context, BibleService.class).setAction(action);
						context.startService(i);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
