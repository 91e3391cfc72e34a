/*
 * Gives preference screens the shared setup of the other base activities, without number
 * translation. Creation applies the forced locale, registers the network-error receiver and opens
 * an analytics session. Destruction unregisters the receiver and stops the session. Views set
 * through setContentView(View) get their text and hints reshaped for Arabic display. The tracking
 * helpers attach the platform name and API level as custom variables before each event or page
 * view.
 */
package com.mitemex.android.in.bibleis;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.NetworkErrorReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.amr.arabic.ArabicUtilities;

public class BibleIsPreferenceActivity extends PreferenceActivity
{
    /**
     * One static tag for the class and its subclasses, set by each onCreate.
     */
    protected static String LOG_TAG;

    /**
     * True only between registerReceivers and unregisterReceivers, which keeps the two calls
     * balanced.
     */
    private boolean mIsNetworkErrorReceiverRegistered = false;
    private NetworkErrorReceiver mNetworkErrorReceiver = null;
    private GoogleAnalyticsTracker tracker;
    
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Do we need to force a localization update?
    if ( !"in".equals("") ) 
        BibleIs.forceLocalization(this, "in");
    // Registered here and released in onDestroy, so it covers the activity's whole life.
    registerReceivers();
    // Get the log tag.
    LOG_TAG = getLocalClassName();
    tracker = GoogleAnalyticsTracker.getInstance();
    tracker.startNewSession("UA-XXXXXXXX-X", 20, this);
    
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Do we need to force a localization update?
      if ( !"in".equals("") ) 
          BibleIs.forceLocalization(this, "in");
  }
  @Override
  protected void onDestroy() {
      // Both releases happen before the superclass is destroyed.
      unregisterReceivers();
      tracker.stopSession();
      super.onDestroy();
  }
  
  @Override
  public boolean onSearchRequested() {
      // False tells the framework no search began.
      return BibleIs.DISABLE_KEYBOARD ? false : super.onSearchRequested();
  }
  
  /**
   * Only this overload reshapes; layouts set by resource id skip it.
   */
  @Override
  public void setContentView(View view) {
      super.setContentView(view);
      applyReshaper();
  }
  
  private void registerReceivers()
  {
      if (!mIsNetworkErrorReceiverRegistered)
      {
          mNetworkErrorReceiver = new NetworkErrorReceiver();
          IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.NETWORK_ERROR");
          registerReceiver(mNetworkErrorReceiver, filter);
          mIsNetworkErrorReceiverRegistered = true;
      }
  }
  
  private void unregisterReceivers()
  {
      if (mIsNetworkErrorReceiverRegistered)
      {
          unregisterReceiver(mNetworkErrorReceiver);
          mNetworkErrorReceiver = null;
          mIsNetworkErrorReceiverRegistered = false;
      }
  }
  
  protected void applyReshaper()
  {
      String title = (String) this.getTitle();
      this.setTitle(ArabicUtilities.reshape(title));
      
      // The content frame holds the whole attached layout.
      View view = this.findViewById(android.R.id.content);
      applyReshaper(view);
  }
  
  /**
   * Recurses through ViewGroup children only, leaving the starting view and any non-group view
   * untouched.
   */
  protected void applyReshaper(View view)
  {
      ViewGroup vg = null;
      if (view instanceof ViewGroup)
          vg = (ViewGroup)view;
      
      if (vg != null)
      {
          for (int i = 0; i < vg.getChildCount(); i++)
          {
              View v = vg.getChildAt(i);
              
              // An EditText is also a TextView, so its hint is reshaped here and its text below.
              if (v instanceof EditText)
              {
                  CharSequence hint = ((EditText)v).getHint();
                  if (hint != null && !hint.toString().equals(""))
                      ((EditText)v).setHint(ArabicUtilities.reshape(hint.toString()));
              }
              
              // Reshaped text views are not descended into, other children are; toString drops any
              // spans.
              if (v instanceof TextView)
                  ((TextView)v).setText(ArabicUtilities.reshape(((TextView) v).getText().toString()));
              else 
                  applyReshaper(v);
          }
      }
  }
  
  protected void trackEvent(String category, String action,
          String label, int value)
  {
      if ( tracker != null) {
            // Set before every event so each one carries the platform and API level.
            setCustomVar(1, "hostname", "Android", 3);
            setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
            tracker.trackEvent(category, action, label, value);
      }
  }
            
  protected void trackPageView(String pageview)
  {
	  if ( tracker != null && pageview != null) {
          setCustomVar(1, "hostname", "Android", 3);
          setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
		// Sent with a leading slash, so "settings" becomes "/settings".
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
