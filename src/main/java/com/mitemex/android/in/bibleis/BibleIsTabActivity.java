/*
 * Forces the app's locale when the activity is created and whenever its configuration changes, and
 * keeps a network-error broadcast receiver and an analytics session alive from onCreate until
 * onDestroy. Any view tree passed to setContentView(View) is walked recursively, so the window
 * title, TextView text and EditText hints all pass through ArabicUtilities.reshape. Subclasses
 * report events and page views through the tracking helpers, which first set the same two custom
 * variables on every hit. getTranslatedNumber turns an integer into translated digits using a
 * digit table that is cached in mTranslatedDigits after the first call.
 */
package com.mitemex.android.in.bibleis;

import android.app.TabActivity;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.NetworkErrorReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.amr.arabic.ArabicUtilities;

@SuppressWarnings("deprecation")
public class BibleIsTabActivity extends TabActivity {

	/**
	 * Created in onCreate and stopped in onDestroy; the tracking helpers skip all work while it is
	 * null.
	 */
	private GoogleAnalyticsTracker tracker;
	/**
	 * Static, so every subclass shares it, and the most recently created activity's local class
	 * name replaces any earlier value.
	 */
	protected static String LOG_TAG;
	/**
	 * Starts as true; subclasses refresh it (BookChapterActivity does so in onResume), and
	 * getTranslatedNumber passes it on when it fetches the digit table.
	 */
	protected boolean mHasNetworkConn = true;

	// Receiver for network error broadcasts.
	private boolean mIsNetworkErrorReceiverRegistered = false;
	private NetworkErrorReceiver mNetworkErrorReceiver = null;

	/**
	 * Holds digit strings indexed by digit value 0–9. It is filled on the first
	 * getTranslatedNumber call and then reused for the activity's lifetime, whatever lang_code
	 * later calls pass.
	 */
	protected String[] mTranslatedDigits = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the app locale to the designated locale if the allow language to follow device setting is false.
		if ("in" != "") {
			BibleIs.forceLocalization(this, "in");
		}

		registerReceivers();

		LOG_TAG = getLocalClassName();		

		// Start a new GoogleAnalyticsTracker session for the activity.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 20, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Set the app locale to the designated locale if the allow language to follow device setting is false.
		if ("in" != "") {
			BibleIs.forceLocalization(this, "in");
		}
	}

	protected void onDestroy(){
		unregisterReceivers();
		// The receiver is removed and the analytics session stopped before super.onDestroy runs.
		tracker.stopSession();
		super.onDestroy();
	}

	/*
	 * Search is unavailable while the keyboard is disabled.
	 */
	@Override
	public boolean onSearchRequested() {
		if (BibleIs.DISABLE_KEYBOARD) {
			return false;
		}
		else {
			return super.onSearchRequested();
		}
	}

	/*
	 * Register to receive network messages.
	 */
	private void registerReceivers() {
		if (!mIsNetworkErrorReceiverRegistered) {
			mNetworkErrorReceiver = new NetworkErrorReceiver();
			IntentFilter filter = new IntentFilter("com.mitemex.android.in.bibleis.NETWORK_ERROR");
			registerReceiver(mNetworkErrorReceiver,filter);
			mIsNetworkErrorReceiverRegistered = true;
		}
	}
	
	/*
	 * Unregister to stop receiving network messages.
	 */
	private void unregisterReceivers() {
		if (mIsNetworkErrorReceiverRegistered) {
			unregisterReceiver(mNetworkErrorReceiver);
			mNetworkErrorReceiver = null;
			mIsNetworkErrorReceiverRegistered = false;
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Reshaping runs after super.setContentView so the new views exist; only this View
		// overload reshapes, since the layout-id overload is not overridden here.
		applyReshaper();
	}

	protected void applyReshaper() {
		String window_title = (String)getTitle();
		setTitle(ArabicUtilities.reshape(window_title));
		// android.R.id.content is the frame that holds the activity's own layout, so the walk
		// starts at the root of the content.
		final View view = findViewById(android.R.id.content);
		applyReshaper(view);
	}

	/**
	 * Depth-first walk: a view that is not a ViewGroup does nothing, a TextView child is reshaped,
	 * and any other child is recursed into. Because EditText is a TextView, an EditText gets its
	 * hint and then its text reshaped, and the walk never goes below a TextView.
	 */
	protected void applyReshaper(View view) {
		ViewGroup vg = null;
		if (view instanceof ViewGroup) {
			vg = (ViewGroup)view;
		}
		if (vg != null) {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof EditText) {
					CharSequence hint = ((EditText)v).getHint();
					if (hint != null && !hint.toString().equals("")) {
						((EditText)v).setHint(ArabicUtilities.reshape(hint.toString()));
					}
				}
				// Reshape text views; recurse into anything else, such as nested layouts.
				if (v instanceof TextView) {
					((TextView)v).setText(ArabicUtilities.reshape((((TextView)v).getText().toString())));
				}
				else {
					applyReshaper(v);
				}
			}
		}
	}
	
	protected void trackEvent(final String category,
							  final String action,
							  final String label,
							  final int value) {
		if (tracker != null) {
			// Slots 1 and 2 are set again before every hit, so each event and page view carries
			// the platform name and the SDK level.
			setCustomVar(1, "hostname", "Android", 3);
			setCustomVar(2, "api_level", android.os.Build.VERSION.SDK, 3);
			tracker.trackEvent(category, action, label, value);
		}
	}

	protected void trackPageView(final String pageview) {
		if (tracker != null && pageview != null) {
			setCustomVar(1, "hostname", "Android", 3);
			setCustomVar(2, "api_level", android.os.Build.VERSION.SDK, 3);
			// Page names are sent with a leading slash; a null pageview sends nothing.
			tracker.trackPageView("/" + pageview);
		}
	}

	protected void setCustomVar(final int slot,
								final String name,
								final String value,
								final int scope) {
		if (tracker != null) {
			tracker.setCustomVar(slot, name, value, scope);
		}
	}

	protected String getTranslatedNumber(Integer number, String lang_code) {
		String number_str = String.valueOf(number);
		// If no language code provided, detect it.
		if (lang_code == null || lang_code.equals("")) {
			lang_code = BibleIs.getCurrentLanguageCode(this);
		}
		// Get translated numbers if not already got.
		if (mTranslatedDigits == null) {
			mTranslatedDigits = BibleIs.getTranslatedDigits(this, lang_code, mHasNetworkConn);
		}
		// A char that cannot be translated, such as a minus sign, stays as it is.
		char[] translated_digits = number_str.toCharArray();

		for (int i=0; i < number_str.length(); ++i) {
			try {
				int n = Integer.parseInt(number_str.substring(i, i+1));
				char translated_digit = mTranslatedDigits[n].charAt(0);
				translated_digits[i] = translated_digit;
			} catch (Exception e) {
				// Ignore any exception, e.g. a minus sign or missing translated digits; the char
				// stays untranslated.
			}
		}
		// The translated digits are reshaped just like the view text.
		return ArabicUtilities.reshape(new String(translated_digits));
	}

}
