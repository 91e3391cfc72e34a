/*
 * Plain stand-in for the analytics service's tracker (outside service): it records nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void stopSession() {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	/**
	 * Always true here; the real tracker returns false when it rejects the variable.
	 */
	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}
}
