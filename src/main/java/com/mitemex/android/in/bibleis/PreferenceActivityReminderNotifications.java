/*
 * Settings screen that shows the reminder notification preferences defined in the
 * settings_notification XML resource.
 */
package com.mitemex.android.in.bibleis;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceActivityReminderNotifications extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_notification);
	}
}
