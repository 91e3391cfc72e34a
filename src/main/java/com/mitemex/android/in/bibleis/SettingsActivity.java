/*
 * Shows the app's preference screen, trimming and adjusting it as it loads and reacting to a few
 * changes. onCreate inflates the preferences, reshapes their visible text with the Arabic
 * reshaper, drops the messaging and reminder entries, and removes the debug toggle outside test
 * builds. The reshaper must run while those preferences still exist, because it looks them up by
 * key. onPreferenceChange closes the screen after a text size change and starts or stops message
 * checking when the messages box is toggled. Menu handling goes to MenuItemManager, using the
 * connectivity state captured once at creation.
 */
package com.mitemex.android.in.bibleis;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;

import org.amr.arabic.ArabicUtilities;

public class SettingsActivity extends BibleIsPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	
	private boolean mHasNetworkConn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPageView("settings");
        // Checked once here; the options menu keeps using this value even if connectivity changes
        // while the screen stays open.
        mHasNetworkConn = BibleIs.checkForNetworkConnectivity(this);
        
        addPreferencesFromResource(R.xml.settings);
        // Runs before any removal below because it casts and dereferences the "debug_mode" and
        // "text_size" preferences, which would be null once removed from the screen.
        applyArabicReshaper();
        
        String[] localizedBinaryDisable = {
        		"messages",
        		"messages_title",
        		"reminders_title",
        		"reminders_settings"
        };
        
        // Both operands are fixed literals that never compare equal, so these four entries are
        // always removed.
        if (!"in".equals("")) {
        	for (String item_id : localizedBinaryDisable) {
        		Preference pref = findPreference(item_id);
        		getPreferenceScreen().removePreference(pref);
        	}
        }
        
        // Registers this activity so that picking a new text size reaches onPreferenceChange and
        // closes the screen.
        findPreference("text_size").setOnPreferenceChangeListener(this);
        
        if (BibleIs.getBuildType(this) != BibleIs.BuildType.TEST_BUILD) {
			// remove debug mode setting
    		CheckBoxPreference debugModeSetting = (CheckBoxPreference)findPreference("debug_mode");
        	// Outside test builds the debug toggle is removed after its text was reshaped above,
        	// so reshaping never meets a missing preference.
        	getPreferenceScreen().removePreference(debugModeSetting);
        }
    }
    
    private void applyArabicReshaper() {
		CheckBoxPreference cp_pref = (CheckBoxPreference)findPreference("debug_mode");
		CharSequence cs = cp_pref.getSummary();
		
		if (cs != null) {
			String str = ArabicUtilities.reshape(cs.toString());
			cp_pref.setSummary(str);
		}
		
		cs = cp_pref.getTitle();
		if (cs != null) {
			String str = ArabicUtilities.reshape(cs.toString());
			cp_pref.setTitle(str);
		}
		
		if ("in".equals("")) {
			cp_pref = (CheckBoxPreference)findPreference("messages");
			cs = cp_pref.getSummary();
			
			if (cs != null) {
				String str = ArabicUtilities.reshape(cs.toString());
				cp_pref.setSummary(str);
			}
			
			cs = cp_pref.getTitle();
			if (cs != null) {
				String str = ArabicUtilities.reshape(cs.toString());
				cp_pref.setTitle(str);
			}
		}
		
		ListPreference l_pref = (ListPreference)findPreference("text_size");
		cs = l_pref.getSummary();
		
		if (cs != null) {
			String str = ArabicUtilities.reshape(cs.toString());
			l_pref.setSummary(str);
		}
		
		cs = l_pref.getTitle();
		if (cs != null) {
			String str = ArabicUtilities.reshape(cs.toString());
			l_pref.setTitle(str);
		}
		
	   	// Labels are reshaped in place and written back so the list dialog shows reshaped text;
	   	// the stored entry values are left untouched.
	   	CharSequence[] entries = l_pref.getEntries();
    	for (int i=0; i<entries.length; i++) {
    		String str = entries[i].toString();
    		if (str != null) {
	    		str = ArabicUtilities.reshape(str);
	    		entries[i] = str;
    		}
    	}
    	l_pref.setEntries(entries);
    }

    public boolean onPreferenceClick(Preference pref) {
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItemManager.onCreateOptionsMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItemManager.onPrepareOptionsMenu(menu, true, this, mHasNetworkConn);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	MenuItemManager.onOptionsItemSelected(this, item);
        return super.onOptionsItemSelected(item);
    }

	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if (pref.getKey().equals("text_size")) {
			// Finishing with a fixed result code lets the activity that started this one detect
			// the text size change.
			setResult(312);
			finish();
		}
		else if (pref.getKey().equals("messages") && pref instanceof CheckBoxPreference) {
			// The new checkbox state arrives as a Boolean; true starts the periodic message check
			// and false stops it.
			Boolean checked = (Boolean)newValue;
			
			if (checked) {
				BibleIs.startMessageCheck(this);
			}
			else {
				BibleIs.stopMessageCheck(this);
			}
		}
		// Always returns true, so every new value is accepted and persisted.
		return true;
	}
}
