/*
 * Gives list screens the same shared setup as BibleIsActivity. Creation applies the forced locale,
 * registers the network-error receiver and opens an analytics session. Destruction unregisters the
 * receiver and stops the session. Views passed to setContentView have their text and edit-field
 * hints run through the Arabic reshaper. Subclasses report usage through the tracking helpers,
 * which set two custom variables before each hit. They format numbers with getTranslatedNumber,
 * which draws on a cached per-activity digit table.
 */
package com.mitemex.android.in.bibleis;

import android.app.ListActivity;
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

public class BibleIsListActivity extends ListActivity
{
    /**
     * Static and shared with every subclass; the activity created last decides its value.
     */
    protected static String LOG_TAG;
    /**
     * Handed to the digit-table lookup; this class never clears it.
     */
    protected boolean       mHasNetworkConn   = true;
    /**
     * Keeps registration and unregistration balanced, because unregistering a receiver that is not
     * registered throws.
     */
    private boolean mIsNetworkErrorReceiverRegistered = false;
    private NetworkErrorReceiver mNetworkErrorReceiver = null;
    /**
     * Private here, so subclasses reach analytics only through the tracking helpers below.
     */
    private GoogleAnalyticsTracker tracker;
    /**
     * Null until the first number is translated; after that the same table serves every call.
     */
    protected String[] mTranslatedDigits = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do we need to force a localization update?
        if ( !"in".equals("") ) 
            BibleIs.forceLocalization(this, "in");
        // Registered for the whole life of the activity and released only in onDestroy.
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
        // Receiver and session are released before the superclass finishes destruction.
        unregisterReceivers();
        tracker.stopSession();
        super.onDestroy();
    }

    
    @Override
    public boolean onSearchRequested() {
        // False reports to the framework that search did not start.
        return BibleIs.DISABLE_KEYBOARD ? false : super.onSearchRequested();
    }

    /**
     * Reshaping happens only for views handed over directly; the resource-id overload is inherited
     * and does not reshape.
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

        // Starting from the content frame covers everything setContentView attached.
        View view = this.findViewById(android.R.id.content);
        applyReshaper(view);
    }

    /**
     * Walks only the children of a ViewGroup; the starting view is never reshaped itself.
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

                // Edit fields are TextViews too, so they get both the hint reshaped here and the
                // text reshaped below.
                if (v instanceof EditText)
                {
                    CharSequence hint = ((EditText)v).getHint();
                    if (hint != null && !hint.toString().equals(""))
                        ((EditText)v).setHint(ArabicUtilities.reshape(hint.toString()));
                }

                // Text views are reshaped and not descended into; any other child is recursed.
                // Converting to String drops styling spans.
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
        if ( tracker != null ) {
        	// Resetting both slots on every hit keeps each event tagged with the platform and API
        	// level.
        	setCustomVar(1, "hostname", "Android", 3);
        	setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
        	tracker.trackEvent(category, action, label, value);
        }
    }

    protected void trackPageView(String pageview)
    {
        if ( tracker != null) {
           setCustomVar(1, "hostname", "Android", 3);
           setCustomVar(2, "api_level", Build.VERSION.SDK, 3);
            // The name goes to the tracker unchanged, with no leading slash added and no null
            // check, so callers supply the full path.
            tracker.trackPageView(pageview);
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
     * Maps each digit to the first char of its entry in a digit table cached on first use; for
     * example 305 becomes entries 3, 0 and 5. Unparseable chars such as '-' stay as they are.
     */
    protected String getTranslatedNumber(Integer number, String languageCode) {
        String originalStr = String.valueOf(number);

        // Missing codes fall back to the current language.
        if (languageCode == null || languageCode.equals(""))
            languageCode = BibleIs.getCurrentLanguageCode(this);
        // Only the first call fetches the table, so its language code fixes the table for this
        // activity.
        if (mTranslatedDigits == null)
            mTranslatedDigits = BibleIs.getTranslatedDigits(this, languageCode, mHasNetworkConn);
        
        char[] digits = originalStr.toCharArray();
        
        for (int i = 0; i < originalStr.length(); i++){
            int digit;
            try{
                // Failures are swallowed per char; a short table or an empty entry leaves that
                // digit untranslated.
                digit = Integer.parseInt(originalStr.substring(i, i+1));
                digits[i] = mTranslatedDigits[digit].charAt(0);
            }catch (Exception e){  }
        }
        
        // The finished string goes through the same reshaper as view text.
        return ArabicUtilities.reshape(new String(digits));
    }
}
