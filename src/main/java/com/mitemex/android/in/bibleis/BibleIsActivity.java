/*
 * Extends Activity with setup shared by the screens built on it. On creation it applies a forced
 * locale, registers a receiver for the app's network-error broadcast and opens an analytics
 * session. On destruction it undoes the last two. Any view tree passed to setContentView is walked
 * so that each text view's text, and each edit field's hint, goes through the Arabic reshaper
 * before display. trackEvent and trackPageView stamp two custom variables on the tracker before
 * each hit. getTranslatedNumber swaps each decimal digit for a char from a digit table that is
 * fetched once and then cached.
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.NetworkErrorReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.amr.arabic.ArabicUtilities;

public class BibleIsActivity extends Activity
{
    /**
     * Static, so one value is shared by this class and all its subclasses; each onCreate
     * overwrites it with the local class name of the activity created most recently.
     */
    protected static String LOG_TAG;
    /**
     * Passed to the digit-table lookup in getTranslatedNumber; nothing in this class changes it.
     */
    protected boolean       mHasNetworkConn   = true;
    /**
     * Guards both receiver helpers so the receiver is registered at most once and unregistered
     * only while registered, since unregistering an unknown receiver throws.
     */
    private boolean mIsNetworkErrorReceiverRegistered = false;
    private NetworkErrorReceiver mNetworkErrorReceiver = null;
    protected GoogleAnalyticsTracker tracker;
    /**
     * Filled by the first getTranslatedNumber call and reused afterwards, even when a later call
     * passes a different language code.
     */
    protected String[] mTranslatedDigits = null;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the log tag.
        LOG_TAG = getLocalClassName();
        // Do we need to force a localization update?
        if ( !"in".equals("") ) 
            BibleIs.forceLocalization(this, "in");
 
        // Paired with unregisterReceivers in onDestroy, so the receiver stays registered for the
        // activity's whole life, not only while it is visible.
        registerReceivers();
        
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
        // Unregisters and ends the session before super.onDestroy, undoing the two steps taken in
        // onCreate.
        unregisterReceivers();
        tracker.stopSession();
        super.onDestroy();
    }
    
    
    @Override
    public boolean onSearchRequested() {
        // Returning false tells the framework that no search was started.
        return BibleIs.DISABLE_KEYBOARD ? false : super.onSearchRequested();
    }

    /**
     * Only this overload reshapes; layouts set by resource id go through the inherited method
     * unchanged. super runs first so the view is attached before the walk looks it up.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyReshaper();
    }

    private void registerReceivers() {
        if (!mIsNetworkErrorReceiverRegistered)
        {
          mNetworkErrorReceiver = new NetworkErrorReceiver();
          IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.NETWORK_ERROR");
          registerReceiver(mNetworkErrorReceiver, filter);
          mIsNetworkErrorReceiverRegistered = true;
        }
    }

    private void unregisterReceivers() {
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

        // The content frame holds what setContentView attached, so the walk starts above the whole
        // layout.
        View view = this.findViewById(android.R.id.content);
        applyReshaper(view);
    }

    /**
     * Reshapes the children of the given view, not the view itself; a view that is not a ViewGroup
     * is left alone.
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

              // EditText extends TextView, so an edit field gets its hint reshaped here and its
              // text reshaped below.
              if (v instanceof EditText)
              {
                  CharSequence hint = ((EditText)v).getHint();
                  if (hint != null && !hint.toString().equals(""))
                      ((EditText)v).setHint(ArabicUtilities.reshape(hint.toString()));
              }

              // The text is replaced by the reshaped plain string, which drops any styling spans.
              // TextViews are not descended into, while every other child is recursed, so nested
              // layouts at any depth are covered.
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
          // Both custom variables are set again before each hit, so slot 1 always carries the
          // platform name and slot 2 the API level string.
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
  	    // A leading slash is added, so "books" is sent as "/books"; a null name sends nothing.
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
    
    /**
     * Example: 305 becomes the first chars of table entries 3, 0 and 5 in that order, while -7
     * keeps its '-' because parsing "-" fails.
     */
    protected String getTranslatedNumber(Integer number, String languageCode) {
        String originalStr = String.valueOf(number);

        // A null or empty code falls back to the current language.
        if (languageCode == null || languageCode.equals(""))
            languageCode = BibleIs.getCurrentLanguageCode(this);
        // Once cached, the language code no longer affects the result.
        if (mTranslatedDigits == null)
            mTranslatedDigits = BibleIs.getTranslatedDigits(this, languageCode, mHasNetworkConn);
        
        char[] digits = originalStr.toCharArray();
        
        for (int i = 0; i < originalStr.length(); i++){
            int digit;
            try{
                // Any exception here leaves the original char in place, whether from a non-digit
                // char, a table shorter than the digit or an empty entry.
                digit = Integer.parseInt(originalStr.substring(i, i+1));
                digits[i] = mTranslatedDigits[digit].charAt(0);
            }catch (Exception e){  }
        }
        
        return ArabicUtilities.reshape(new String(digits));
    }
}
