/*
 * Extends Service with an analytics session that opens in onCreate and closes in onDestroy. It
 * gives subclasses the same tracking helpers as the activity bases, each tagging hits with the
 * platform name and API level.
 */
package com.mitemex.android.in.bibleis;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class BibleIsService extends Service
{
    /**
     * Static and fixed; unlike the activities, it is not derived from the class name.
     */
    protected static String LOG_TAG;
    private GoogleAnalyticsTracker tracker;
  
  

    @Override
    public void onCreate()
    {
    	super.onCreate();
        // Get the log tag.
        LOG_TAG = "BibleIsService";
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-XXXXXXXX-X", 20,
                this);
    }

    @Override
    public void onDestroy()
    {
        // Here the superclass is destroyed first and the session is stopped afterwards.
        super.onDestroy();
        tracker.stopSession();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	// With no binder the service cannot be bound and works only when started.
    	return null;
    }

    protected void trackEvent(String category, String action,
            String label, int value)
    {
        if ( tracker != null) {
              setCustomVar(1, "hostname", "Android", 3);
              setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
              tracker.trackEvent(category, action, label, value);
        }
    }

    protected void trackPageView(String pageview)
    {
        // Null names are dropped; others are sent with a leading slash.
        if ( tracker != null && pageview != null) {
            setCustomVar(1, "hostname", "Android", 3);
            setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
          tracker.trackPageView("/" + pageview);
        }
    }

    protected void setCustomVar(int index,
            String name, String value, int scope)
    {
        if ( tracker != null) {
            tracker.setCustomVar(index, name, value, scope);
        }
    }

}
