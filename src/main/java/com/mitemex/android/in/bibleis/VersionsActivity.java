/*
 * Shows two tabs, one listing languages from the local language_table and one listing the versions
 * of the language held in mLangName. Tapping a language stores its native name, clears the
 * versions flag and switches to the versions tab. That tab's change handler runs LoadVersionsTask,
 * which fetches volumes through RestClient into LB_DBStore and rebuilds the list from the
 * database. Tapping a version either passes it as JSON to the download screen or runs
 * OpenVersionTask, which saves the DAM id, book and chapter to preferences and may fetch book data
 * before opening BibleActivity. The lists share one lazily opened database, m_db, and a bound
 * service and a broadcast receiver drive the language-loading indicator.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class VersionsActivity extends BibleIsTabActivity
	implements AdapterView.OnItemClickListener, TabHost.OnTabChangeListener {

	/**
	 * Maximum characters of the language name shown in the versions header; a 30-character name is
	 * cut to its first 25 characters plus "...".
	 */
	private static final int LANG_NAME_LENGTH_CUTOFF = 25;
	private static final String LANG_TAB = "LanguageSettingsTab";
	private static final String VERSIONS_TAB = "VersionSettingsTab";
	/**
	 * Chooses the ORDER BY column for both language queries; false sorts by the native
	 * language_name.
	 */
	private static final Boolean DEFAULT_SORT_BY_ENGLISH_NAME = false;
	
	private IBibleService mBibleService;
	/**
	 * Set once the language download has started in this activity instance, so later visits to the
	 * languages tab read only the stored table.
	 */
	private boolean mHasUpdatedLanguages;
	/**
	 * Guards the versions download the same way; onItemClick clears it when another language is
	 * picked so the versions tab fetches again.
	 */
	private boolean mHasUpdatedVersions;
	/**
	 * Versions of mLangName, replaced on each updateVersionsList; the versions adapter reads its
	 * count, rows and click targets from this list by position.
	 */
	private ArrayList<Language> mLangInfo = new ArrayList<Language>();
	/**
	 * Shared readable database, opened on demand by updateLanguagesList, filterList and
	 * updateVersionsList, and closed before a version is opened and in onDestroy.
	 */
	private SQLiteDatabase m_db = null;
	private UpdateCompleteReceiver mUpdateCompleteReceiver = null;
	/**
	 * Starts as the app's current language and is replaced by the native name of a tapped
	 * language; onTabChanged calls length() on it.
	 */
	private String mLangName = null;
	/**
	 * True when launched with from_download_activity; a tapped version then goes to
	 * DownloadSegmentedActivity instead of being opened.
	 */
	private boolean mDownload = false;
	/**
	 * When true, onCreateOptionsMenu returns false so no options menu is shown.
	 */
	private boolean mInitBibleMode = false;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "Attempting to bind BibleService.");
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mBibleService = IBibleService.Stub.asInterface(service);
			
			// If the service is already refreshing languages when the binding arrives, the loading
			// panel is shown; UpdateCompleteReceiver hides it when the completion broadcast comes.
			if (mBibleService != null) {
				try {
					if (mBibleService.isUpdatingLanguages()) {
						isLoadingLanguages(true);
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				Log.d(LOG_TAG, "Successful Binding of BibleService.");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versions_tabs);
		EditText language_list_submit = (EditText) findViewById(R.id.language_list_submit);
		if (language_list_submit != null) {
			language_list_submit.setVisibility(BibleIs.DISABLE_KEYBOARD ? View.GONE : View.VISIBLE);
		}
		mHasUpdatedLanguages = false;
		mHasUpdatedVersions = false;
		// Registered only once per instance; onDestroy unregisters it and clears the field.
		if (mUpdateCompleteReceiver == null) {
			mUpdateCompleteReceiver = new UpdateCompleteReceiver();
			registerReceiver(mUpdateCompleteReceiver, new IntentFilter("com.mitemex.android.in.bibleis.COMPLETED_UPDATE_LANGUAGE_LIST"));
		}
		mDownload = getIntent().getBooleanExtra("from_download_activity", false);
		
		// With the keyboard disabled, the search field is hidden and has no watcher, so typed
		// filtering is off.
		if (!BibleIs.DISABLE_KEYBOARD) {
			((EditText) findViewById(R.id.language_list_submit)).addTextChangedListener(new TextWatcher() {
				
				public void afterTextChanged(Editable s) {
					filterList(s.toString());
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		}
		
		mLangName = BibleIs.getCurrentLanguage(this);
		
		createTabs();
		
		((ListView)findViewById(R.id.language_list)).setOnItemClickListener(this);
		
		TabHost tabHost = getTabHost();
		
		mInitBibleMode = getIntent().getBooleanExtra("init_bible_mode", false);
		// createTabs leaves the languages tab current, so this switch goes through onTabChanged,
		// which starts loading versions for mLangName.
		tabHost.setCurrentTabByTag(VERSIONS_TAB);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Without a network connection, the activity returns to BibleActivity, clearing activities
		// above it, and closes without binding the service.
		if (!BibleIs.checkForNetworkConnectivity(this)) {
			startActivity((new Intent(this, BibleActivity.class)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		} else {
			Intent i = new Intent(this, BibleService.class);
			// This will not actually start the Service but will create
			// it if it does not yet exist, then will bind it to this Activity
			// since it was called with BIND_AUTO_CREATE flag.
			bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The service is unbound only once a connection has delivered the binder; the field is
		// cleared so a later stop without a new binding does not unbind again.
		if (mBibleService != null) {
			unbindService(mConnection);
			mBibleService = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the shared database and drops the receiver before the activity is torn down.
		if (m_db != null && m_db.isOpen()) {
			m_db.close();
		}
		if (mUpdateCompleteReceiver != null) {
			unregisterReceiver(mUpdateCompleteReceiver);
			mUpdateCompleteReceiver = null;
		}
		super.onDestroy();
	}
	
	private void createTabs() {
		
	    TabHost tabHost = getTabHost();
	    // The TabHost must be set up with the local activity manager before tabs can be added.
	    tabHost.setup(getLocalActivityManager());
	    
	    /**
	     * These tabs are based around 
	     * the TabHost/TabWidget/TabView and TabActivity/TabContent
	     */

	    /* Create the Languages tab */
	    tabHost.addTab(tabHost.newTabSpec(LANG_TAB)
	    		.setIndicator(
	    				ArabicUtilities.reshape(this.getString(R.string.txt_languages)), 
	    				getResources().getDrawable(R.drawable.ic_tab_languages_icon))
					.setContent(R.id.languages_settings_tab)
	    );
	    
	    /* Create the Versions tab */
	    tabHost.addTab(tabHost.newTabSpec(VERSIONS_TAB)
	    		.setIndicator(
	    				ArabicUtilities.reshape(this.getString(R.string.txt_versions)), 
	    				getResources().getDrawable(R.drawable.ic_tab_versions_icon))
					.setContent(R.id.versions_settings_tab)
	    );
	    
	    /* Set Tab change listener */
	    tabHost.setOnTabChangedListener(this);
	    
	    // Runs after both tabs are added, because it restyles every child view of the tab widget.
	    setTabBackgrounds();
	}
	
	/**
	 * Queries every language row, grouped by language_name so each name appears once. The activity
	 * manages the cursor, and a new adapter replaces the old one on each call.
	 */
	private void updateLanguagesList() {
		
		final ListView language_list = (ListView) findViewById(R.id.language_list);
		
		if (language_list != null) {
			if (m_db == null || !m_db.isOpen()) {
				LB_DBStore.DatabaseHelper dbstore = new LB_DBStore.DatabaseHelper(this);
				m_db = dbstore.getReadableDatabase();
			}
			
			Cursor cursor = m_db.query("language_table", 
					new String[]{"_id", "language_name", "language_name_english"}, 
					null, null, 
					"language_name", null, 
					DEFAULT_SORT_BY_ENGLISH_NAME ? "language_name_english" : "language_name");
				
			startManagingCursor(cursor);
			language_list.setAdapter(new LanguageListAdapter(this, cursor));
		}
	}
	
    /**
     * Binds one language row into the single TextView of the platform's simple list item layout.
     */
    private class LanguageListAdapter extends ResourceCursorAdapter {
 
		public LanguageListAdapter(Context context, Cursor cursor) {
    		super(context, android.R.layout.simple_list_item_1, cursor);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			SpannableStringBuilder langName = new SpannableStringBuilder();
			// The native name is reshaped for Arabic script before it is measured and shown.
			String language_name = ArabicUtilities.reshape(cursor.getString(cursor.getColumnIndex("language_name")));
			String english_name = cursor.getString(cursor.getColumnIndex("language_name_english"));
			if (view instanceof TextView) {
				langName.append(language_name);
				// The English name is appended only when it is present and differs from the
				// reshaped native name.
				if (!(english_name == null || english_name.equals("") || english_name.equals(language_name))) {
					langName.append(" - " + english_name);
					// The grey span starts at the end of the native name and covers the three
					// characters " - " plus the English name; a 5-character native name with
					// English "Hindi" gives span 5 to 13, the whole suffix.
					langName.setSpan(new ForegroundColorSpan(getResources().getColor(R.drawable.light_gray)), language_name.length(), language_name.length() + english_name.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				((TextView) view).setText(langName);
			}
		}
	}

    /**
     * On the language-list completion broadcast, hides the loading panel and rebuilds the list
     * from the table.
     */
    private class UpdateCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action != null && action.equals("com.mitemex.android.in.bibleis.COMPLETED_UPDATE_LANGUAGE_LIST")) {
					isLoadingLanguages(false);
					ListView language_list = (ListView) findViewById(R.id.language_list);
					if (language_list != null) {
						ListAdapter adapter = language_list.getAdapter();
						// The list is reloaded only when it already shows a LanguageListAdapter;
						// the old adapter is invalidated first, then replaced by a fresh query.
						if (adapter != null && adapter instanceof LanguageListAdapter) {
							((LanguageListAdapter) adapter).notifyDataSetInvalidated();
							updateLanguagesList();
						}
					}
				}
			} catch (NullPointerException e) {
				// ignored
			}
		}
    }
    
    /**
     * Array adapter that ignores its own item array: count and rows come from mLangInfo, so
     * replacing that list and calling notifyDataSetChanged refreshes the view.
     */
    private class VersionsListAdapter<T> extends ArrayAdapter<T> {
		
		private Context m_context;
		/**
		 * Version display names longer than 50 characters are cut to 50 plus "...".
		 */
		private static final int NAME_LENGTH_CUTOFF = 50;

		public VersionsListAdapter(Context context) {
    		super(context, R.layout.versions_list_item);
			m_context = context;
		}
	
		@Override
	    public int getCount() {
	            
	        return mLangInfo.size();
	    }

		/**
		 * Yes opens the download screen with the language as JSON and finishes. No closes m_db and
		 * opens the version at chapter 1 with saved-location preservation.
		 */
		private void promptForDownload(final Language langInfo) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
    		builder.setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_download_bible)))
    			.setCancelable(false)
    			.setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();
    					startActivity((new Intent(VersionsActivity.this, DownloadSegmentedActivity.class))
    							.putExtra("language", langInfo.toJSONString()));
    					finish();
    				}
    			})
    			.setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					if (m_db != null && m_db.isOpen()) {
    	    				m_db.close();
    	    			}
    					dialog.dismiss();
    					// Arguments follow OpenVersionTask's order: language, no starting book,
    					// chapter 1, preserve saved location.
    					new OpenVersionTask(VersionsActivity.this).execute(langInfo, null, 1, true);
    				}
    			});
    		AlertDialog alert = builder.create();
    		alert.show();
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
		    Language langInfo = mLangInfo.get(position);
			Log.d(LOG_TAG, langInfo.toString());
		    
			final View row;
			String info_dam_id;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.versions_list_item, parent, false);
				// Only freshly inflated rows are reshaped; recycled rows were reshaped when first
				// inflated.
				applyReshaper(row);
			} else {
				row = convertView;
			}
			
			LinearLayout version_cell = (LinearLayout) row.findViewById(R.id.version_cell);
			version_cell.setClickable(true);
			version_cell.setFocusable(true);
			version_cell.setBackgroundResource(R.drawable.version_cell_bkg);
			// The row position is stored as a string tag and parsed back in the click handler, so
			// a recycled row always acts on its newest position.
			version_cell.setTag(String.valueOf(position));
			version_cell.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Object tag = v.getTag();
					if (tag instanceof String) {
						int position = Integer.parseInt((String)tag);
						final Language langInfo = mLangInfo.get(position);
						// Versions without a DAM id ignore taps.
						if (langInfo != null && langInfo.damId != null) {
					        if (mDownload) {
            					startActivity((new Intent(VersionsActivity.this, DownloadSegmentedActivity.class))
            							.putExtra("language", langInfo.toJSONString()));
            					finish();
					        } else {
								// m_db is closed before the task starts; the list methods reopen
								// it on demand.
								if (m_db != null && m_db.isOpen()) {
		    						m_db.close();
		    					}
		    					new OpenVersionTask(m_context).execute(langInfo, null, 1, true);
							}
						}
					}
				}
			});
			
			Button btn_copyrights = (Button) row.findViewById(R.id.btn_copyrights);
			btn_copyrights.setClickable(true);
			btn_copyrights.setFocusable(true);
			btn_copyrights.setBackgroundResource(R.drawable.version_copyright_btn);
			info_dam_id = langInfo.damId;
			btn_copyrights.setTag((new Intent(VersionsActivity.this, CopyrightActivity.class)).putExtra("dam_id", info_dam_id));
			btn_copyrights.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Object tag = v.getTag();
					if (tag instanceof Intent) {
						startActivity((Intent)tag);
					}
				}
			});
			
			((TextView) row.findViewById(R.id.version_code)).setText(langInfo.versionCode);
			String displayName = langInfo.getDisplayName(VersionsActivity.this);
			if (displayName.length() > NAME_LENGTH_CUTOFF) {
				displayName = displayName.substring(0, NAME_LENGTH_CUTOFF) + "...";
			}
			((TextView) row.findViewById(R.id.product_name)).setText(ArabicUtilities.reshape(displayName));
			
			int nt_audio_state, ot_audio_state;
			int nt_scripture_state, ot_scripture_state;
			
			// Each of the four availability flags picks a check or an x icon for its cell.
			if (langInfo.hasNTAudio) {
				nt_audio_state = R.drawable.version_check;
			} else {
				nt_audio_state = R.drawable.version_x;
			}
			if (langInfo.hasNTScripture) {
				nt_scripture_state = R.drawable.version_check;
			} else {
				nt_scripture_state = R.drawable.version_x;
			}
			if (langInfo.hasOTAudio) {
				ot_audio_state = R.drawable.version_check;
			} else {
				ot_audio_state = R.drawable.version_x;
			}
			if (langInfo.hasOTScripture) {
				ot_scripture_state = R.drawable.version_check;
			} else {
				ot_scripture_state = R.drawable.version_x;
			}

			((ImageView) row.findViewById(R.id.img_nt_has_audio_state)).setImageResource(nt_audio_state);
			((ImageView) row.findViewById(R.id.img_nt_has_text_state)).setImageResource(nt_scripture_state);
			((ImageView) row.findViewById(R.id.img_ot_has_audio_state)).setImageResource(ot_audio_state);
			((ImageView) row.findViewById(R.id.img_ot_has_text_state)).setImageResource(ot_scripture_state);
			
		    return row;
		}
	}
        
    /**
     * Shows the stored versions at once, fetches the chosen language's volumes in the background,
     * then shows the refreshed list.
     */
    private class LoadVersionsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			
			if (params != null && params.length > 0) {
				String lang_name = params[0];
				// The flag is read and set on the worker thread; if it is already set, the task
				// only re-reads the stored versions.
				if (!mHasUpdatedVersions) {
					storeVersions(VersionsActivity.this, lang_name);
					mHasUpdatedVersions = true;
				}
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			
			updateVersionsList();
			
			ProgressBar progress_bar = (ProgressBar) findViewById(R.id.version_loading_progress);
			if (progress_bar != null) {
				progress_bar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			
			try {
				ProgressBar progress_bar = (ProgressBar) findViewById(R.id.version_loading_progress);
				if (progress_bar != null) {
					progress_bar.setVisibility(View.GONE);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			updateVersionsList();
			TextView msg_no_text = (TextView) findViewById(R.id.msg_no_text);
			// The "no text" message is shown only when the language has no stored versions.
			msg_no_text.setVisibility(mLangInfo.isEmpty() ? View.VISIBLE : View.GONE);
		}
    }
    
    /**
     * Rebuilds the versions list: a new adapter whose observer updates the count header, versions
     * read from the database for mLangName, a page view recorded with a language code, then a
     * sort.
     */
    private void updateVersionsList() {
    	
    	ListView versions_list = (ListView) findViewById(R.id.versions_list);
    	versions_list.setDivider(null);
    	versions_list.setItemsCanFocus(true);
    	VersionsListAdapter<Language> adapter = new VersionsListAdapter<Language>(VersionsActivity.this);
    	adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				int n_bibles = mLangInfo.size();
				// Header text is the count plus the singular or plural label; 1 gives "1 " plus
				// txt_bible, 3 gives "3 " plus txt_bibles.
				String n_bibles_str = String.valueOf(n_bibles) + " " + (n_bibles == 1 ? getString(R.string.txt_bible) : getString(R.string.txt_bibles));
				((TextView) findViewById(R.id.versions_n_bibles_header)).setText(ArabicUtilities.reshape(n_bibles_str));
			}
		});
    	versions_list.setAdapter(adapter);
		if (m_db == null || !m_db.isOpen()) {
			LB_DBStore.DatabaseHelper dbstore = new LB_DBStore.DatabaseHelper(VersionsActivity.this);
			m_db = dbstore.getReadableDatabase();
		}
		mLangInfo = LB_DBStore.getVersionsByLanguageName(m_db, mLangName, true);
		
		String lang_code = "";
		if (mLangInfo.size() > 0) {
			Language li = mLangInfo.get(0);
			// The first three characters of the first version's DAM id become the tracked language
			// code; with no versions or a shorter id, the code stays empty.
			if (li.damId.length() > 2) {
				lang_code = li.damId.substring(0,3);
			}
		}
		String stats = "version_list?language=" + lang_code;
		trackPageView(stats);

		// Versions sharing the first six characters of this DAM id are put first
		Comparator<Language> language_list_comparator = new Comparator<Language>() {
			@Override
			public int compare(Language lhs, Language rhs) {
				String lhs_dam_id = lhs.damId;
				String rhs_dam_id = rhs.damId;
				boolean lhs_first = lhs_dam_id != null && lhs_dam_id.startsWith("INZNTVO2ET".substring(0,6));
				boolean rhs_first = rhs_dam_id != null && rhs_dam_id.startsWith("INZNTVO2ET".substring(0,6));
				if (lhs_first != rhs_first) {
					return lhs_first ? -1 : 1;
				} else {
					// Within each group, versions are ordered by versionCode.
					return lhs.versionCode.compareTo(rhs.versionCode);
				}
			}
        };
		Collections.sort(mLangInfo, language_list_comparator);
    	((VersionsListAdapter<?>) versions_list.getAdapter()).notifyDataSetChanged();
    	versions_list.setVisibility(mLangInfo.isEmpty() ? View.GONE : View.VISIBLE);
    }
    
    public static void storeVersions(Context context, String name) {
    	storeVersions(context, name, false);
    }
    
    /**
     * Fetches a language's volumes from the server and stores them. With use_dam_id, name is a DAM
     * id, first resolved to its language_name through a single-volume lookup.
     */
    public static void storeVersions(Context context, String name, boolean use_dam_id) {
		
    	JSONArray volume_list = new JSONArray();
		if (use_dam_id) {
			String dam_id = name;
			name = "";
			volume_list = RestClient.CallFunction(context, "library/volume", new String[]{"delivery", "dam_id"}, new String[]{"mobile", dam_id});
			if (volume_list != null && volume_list.size() > 0) {
				JSONObject volume = (JSONObject) volume_list.get(0);
				if (volume != null && volume.containsKey("language_name")) {
					name = volume.getString("language_name");
				}
			}
		}
		
		// If no language name was found, no second request is made, and whatever the lookup
		// returned (or an empty array) is what gets stored.
		if (!name.equals("")) {
			volume_list = RestClient.CallFunction(context, "library/volume", new String[]{"delivery", "language"}, new String[]{"mobile", name});
		}

		try {
			// Download marks are read before the volumes are stored and written back afterwards,
			// so they survive storeVolumes.
			Map<String, String> downloaded = LB_DBStore.getDownloadedBibles(context, true);
			LB_DBStore.storeVolumes(context, volume_list, true);
			if (!downloaded.isEmpty()) {
				LB_DBStore.setDownloaded(context, downloaded);
			}
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
		}
    }
    
    private class LoadLanguagesTask extends AsyncTask<Void, Map<String,String>, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			if (!mHasUpdatedLanguages) {
				// The flag is set before the request, so a later run skips the download even if
				// this one fails.
				mHasUpdatedLanguages = true;
			
				JSONArray language_list = RestClient.CallFunction(VersionsActivity.this, "library/volumelanguagefamily", new String[]{"delivery"}, new String[]{"mobile"});
				LB_DBStore.storeLanguages(VersionsActivity.this, language_list);
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			
			EditText language_list_submit = (EditText) findViewById(R.id.language_list_submit);
			if (language_list_submit != null) {
				language_list_submit.setVisibility(BibleIs.DISABLE_KEYBOARD ? View.GONE : View.VISIBLE);
			}
			isLoadingLanguages(true);
			// Shows the stored languages while the download runs.
			updateLanguagesList();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!BibleIs.DISABLE_KEYBOARD) {
				EditText language_list_submit = (EditText) findViewById(R.id.language_list_submit);
				if (language_list_submit != null) {
					String search = language_list_submit.getText().toString();
					// A search typed while the languages were loading is reapplied once loading
					// ends; with no search, the stored list is shown.
					if (!search.equals("")) {
						filterList(search);
					} else {
						updateLanguagesList();
					}
				}
			}
			isLoadingLanguages(false);
		}
    }
    
    /**
     * Opens a version in the background. Arguments by position: a Language or DAM id string, a
     * book id or null, an Integer chapter, a Boolean preserve-location flag and an optional
     * Boolean network flag. With fewer than four arguments nothing is loaded, but BibleActivity is
     * still opened.
     */
    public static class OpenVersionTask extends AsyncTask<Object, Integer, Void> {
		
    	private Context m_context = null;
    	private boolean m_has_network = true;

    	public OpenVersionTask(Context context) {
    		m_context = context;
    	}
    	
		@Override
		protected Void doInBackground(Object... params) {
			
			try {
				
				if (params.length > 3) {
					
					String init_book_id = (String) params[1];
					Integer chapter = (Integer) params[2];
					Boolean preserve_location = (Boolean) params[3];
					
    				if (params.length > 4 && params[4] instanceof Boolean) {
    					m_has_network = (Boolean) params[4];
    				}
					
					if (params[0] instanceof Language) {
						Language language = (Language) params[0];
						loadVersion(language, init_book_id, chapter, preserve_location);
					} else if (params[0] instanceof String) {
						String dam_id = (String) params[0];
						loadVersion(dam_id, init_book_id, chapter, preserve_location);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private void loadVersion(String dam_id, String init_book_id, int chapter, boolean preserve_location) {
			Language li = LB_DBStore.getLanguageInformationByDamId(m_context, dam_id);
			loadVersion(li, init_book_id, chapter, preserve_location);
		}
		
		private void loadVersion(Language li, String init_book_id, int chapter, boolean preserve_location) {
			
			String dam_id = li.damId;
			
			// A six-character id gets "O" if the version has Old Testament audio or text,
			// otherwise "N" for New Testament content. With neither, an error is reported and
			// nothing is saved.
			if (dam_id.length() == 6) {
				if (li.hasOTAudio || li.hasOTScripture) {
					dam_id += "O";
				} else if (li.hasNTAudio || li.hasNTScripture) {
					dam_id += "N";
				} else {
					publishProgress(1);
					return;
				}
			}
			// The starting book is Matt unless a book id was passed.
			String book_id = "Matt";
			if (init_book_id == null) {
				if ("in".equals("") && (li.hasOTAudio || li.hasOTScripture)) {
					book_id = "Gen";
				}
			} else {
				book_id = init_book_id;
			}

			// The saved book and chapter replace the requested ones only when LB_DBStore confirms
			// that chapter exists for the resolved DAM id.
			if (preserve_location && m_context != null) {
				SharedPreferences sp = m_context.getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
				String new_book_id = sp.getString("book_id", book_id);
				int new_chapter = sp.getInt("chapter_number", chapter);
				if (LB_DBStore.isValidChapter(m_context, dam_id, new_book_id, new_chapter)) {
					book_id = new_book_id;
					chapter = new_chapter;
				}
			}
			
			Log.d(LOG_TAG, "Loading " + dam_id);

			if (m_context != null) {
				SharedPreferences sp = m_context.getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
				SharedPreferences.Editor sp_edit = sp.edit();
				if (!sp.getBoolean("init_bible_selected", false)) {
			        sp_edit.putBoolean("init_bible_selected", true);
				}
		        sp_edit.putString("dam_id", dam_id);
		        sp_edit.putString("book_id", book_id);
		        sp_edit.putInt("chapter_number", chapter);
		        // commit writes synchronously, which is acceptable here because this runs on the
		        // worker thread.
		        sp_edit.commit();
		        
		        // Book data is fetched only for versions not yet downloaded, and only while the
		        // network flag is true.
		        if (!li.isDownloaded && m_has_network) {
		        	
		        	retrieveBookInfo(m_context, li);
		        }
				
			}
		}

		@Override
		protected void onPreExecute() {
			
			if (m_context != null) {
	    		LB_AlertDialog.showProgressDialog(m_context, 
	    				m_context.getString(R.string.ttl_retrieving_books), 
	    				m_context.getString(R.string.msg_take_moments));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
			// Progress value 1 is the code loadVersion publishes when a version has neither audio
			// nor text.
			if (m_context != null && progress != null && progress.length > 0 && progress[0] == 1) {
				
				LB_AlertDialog.showSimpleAlertDialog(m_context, 
						m_context.getString(R.string.txt_error), 
						m_context.getString(R.string.msg_no_audio_scripture),
						m_context.getString(R.string.lbl_ok));
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			
			try {
				// An IllegalArgumentException from hiding the dialog is logged so that
				// BibleActivity is still started.
				LB_AlertDialog.hideProgressDialog();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			if (m_context != null) {
				Intent i = new Intent(m_context, BibleActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				m_context.startActivity(i);
	    		
	    		// The launching screen is finished only when it is a VersionsActivity or a
	    		// DownloadsActivity.
	    		if (m_context instanceof VersionsActivity) {
		    		((VersionsActivity)m_context).finish();
	    		} else if (m_context instanceof DownloadsActivity) {
	    			((DownloadsActivity)m_context).finish();
	    		}
			}
		}
    }
    
    public static void retrieveBookInfo(Context context, String damId) {
    	Language li = LB_DBStore.getLanguageInformationByDamId(context, damId);
    	retrieveBookInfo(context, li);
    }
    
    /**
     * Needs a DAM id longer than nine characters. Its first six characters plus "O" or "N", per
     * the version's testaments, are each sent to library/book, and the results are stored. The
     * TreeSet fetches the N id before the O id.
     */
    public static void retrieveBookInfo(Context context, Language li) {

    	final String dam_id = li.damId;
		if (dam_id != null && dam_id.length() > 9) {
			
			JSONArray book_info = new JSONArray();
			final String prefix = dam_id.substring(0,6);
			Set<String> dam_ids = new TreeSet<String>();

			if (li.hasOTScripture || li.hasOTAudio) {
				dam_ids.add(prefix + "O");
			}
			if (li.hasNTScripture || li.hasNTAudio) {
				dam_ids.add(prefix + "N");
			}
			
			for (String id : dam_ids) {
				
				book_info = RestClient.CallFunction(context, "library/book", new String[]{"dam_id"}, new String[]{id});

				LB_DBStore.storeBooks(context, book_info);
			}
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// In debug mode, chapters are also fetched for the six-character prefix and stored
			// under the full DAM id.
			if (sp.getBoolean("debug_mode", false)) {
				JSONArray chapters = RestClient.CallFunction(context, "library/chapter", new String[]{"dam_id"}, new String[]{prefix});
				LB_DBStore.storeChaptersByBook(context, dam_id, chapters);
			}
		}
    }

	/**
	 * Lists the languages whose native or English name starts with the search text; "Hi" binds
	 * "Hi%" to both LIKE placeholders, so typed text is never spliced into SQL.
	 */
	private void filterList(String search) {
		
		final ListView language_list = (ListView) findViewById(R.id.language_list);
		
		if (language_list != null) {
			if (m_db == null || !m_db.isOpen()) {
				LB_DBStore.DatabaseHelper dbstore = new LB_DBStore.DatabaseHelper(this);
				m_db = dbstore.getReadableDatabase();
			}
			
			Cursor c = m_db.query("language_table", 
					new String[]{"_id", "language_name", "language_name_english"}, 
					"language_name LIKE ? OR language_name_english LIKE ?", 
					new String[]{search + "%", search + "%"}, 
					"language_name", null, 
					DEFAULT_SORT_BY_ENGLISH_NAME ? "language_name_english" : "language_name");
			
			startManagingCursor(c);
			language_list.setAdapter(new LanguageListAdapter(this, c));
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
        MenuItemManager.onPrepareOptionsMenu(menu, true, this, true);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean value;
        // Returning false in this mode keeps the menu hidden.
        if (mInitBibleMode) {
            value = false;
        } else {
			MenuItemManager.onCreateOptionsMenu(this, menu);
	        value = super.onCreateOptionsMenu(menu);
        }
		return value;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        MenuItemManager.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> adapter_view, View view, int position,
			long id) {
		
		LanguageListAdapter list_adapter = (LanguageListAdapter) adapter_view.getAdapter();
		if (list_adapter instanceof LanguageListAdapter) {
			
			Cursor c = list_adapter.getCursor();
			// Positions beyond the cursor are ignored; otherwise the native name becomes mLangName
			// and the tab switch loads its versions.
			if (position < c.getCount()) {
				c.moveToPosition(position);
				mLangName = c.getString(c.getColumnIndex("language_name"));
				TabHost tabHost = getTabHost();
				if (tabHost != null) {
					mHasUpdatedVersions = false;
					tabHost.setCurrentTabByTag(VERSIONS_TAB);
				}
			}
		}
	}

	/**
	 * Restyles the tabs and hides the keyboard on every switch, then loads the data for the newly
	 * shown tab.
	 */
	public void onTabChanged(String tabId) {
		
		setTabBackgrounds();
		BibleIs.hideSoftKeyboard(this, R.id.language_list_submit);
		if (tabId.equals(VERSIONS_TAB)) {
			String lang_name = mLangName;
			// Only the header text is truncated; the full name is still passed to
			// LoadVersionsTask.
			if (lang_name.length() > LANG_NAME_LENGTH_CUTOFF) {
				lang_name = lang_name.substring(0, LANG_NAME_LENGTH_CUTOFF) + "...";
			}
			((TextView) findViewById(R.id.versions_language_header)).setText(ArabicUtilities.reshape(lang_name));
			new LoadVersionsTask().execute(mLangName);
		} else if (tabId.equals(LANG_TAB)) {
			((LinearLayout) findViewById(R.id.dummy_layout)).requestFocus();
			new LoadLanguagesTask().execute();
		}
	}

	/**
	 * Reapplies the tab indicator background to every tab view; it is called after setup and on
	 * each tab change.
	 */
	protected void setTabBackgrounds() {
	 
	    TabWidget tw = getTabWidget();
	 
	    for (int i=0; i < tw.getChildCount(); i++) {
	      View v = tw.getChildAt(i);
	      v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabindicator));
	    }
	}
	
	/**
	 * Shows or hides the language loading panel if the layout has it.
	 */
	protected void isLoadingLanguages(boolean isLoading) {
		
		if (isLoading) {
			LinearLayout progress_layout = (LinearLayout) findViewById(R.id.language_list_loading);
			if (progress_layout != null) {
				progress_layout.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout progress_layout = (LinearLayout) findViewById(R.id.language_list_loading);
			if (progress_layout != null) {
				progress_layout.setVisibility(View.GONE);
			}
		}
	}

}
