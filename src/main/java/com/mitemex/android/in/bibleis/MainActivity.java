/*
 * Launch screen that prepares local data on a background thread and then hands off to the next
 * activity. onCreate records the version name, sets up BugSense by build type and starts
 * StartupTask. StartupTask installs missing font, database and sounds, compares ESV versions,
 * counts launches and checks connectivity, returning a status string. onPostExecute then calls
 * showBibleActivity, which chooses the next screen from the saved dam_id and finishes this one.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.amr.arabic.ArabicUtilities;

public class MainActivity extends BibleIsActivity {
	private static final String APP_ID = "YOUR_4INFO_APP_ID";
	/**
	 * Static so fourinfoPing, running inside StartupTask, sees it; onCreate sets it before the
	 * task starts.
	 */
	private static String APP_V;
	/**
	 * Written by StartupTask on its worker thread and read later by showBibleActivity to fill the
	 * update_esv extra.
	 */
	private boolean mUpdateESV = false;

	/**
	 * Does nothing if the current layout lacks the loading message view.
	 */
	public void showUpdgradingMessage(boolean visible) {
		TextView txt_view = (TextView) findViewById(R.id.loading_msg_text);
		if (txt_view != null) {
			txt_view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
	 * one, IPv4 or IPv6. Returns null when none exists or the interfaces cannot be listed.
	 */
	public String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface networkInterface = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    return inetAddress.getHostAddress().toString();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.e(LOG_TAG, ex.toString());
	    }
	    return null;
	}

	/**
	 * Builds a query URL from the telephony device ID, local IP, app ID and APP_V and writes it to
	 * the debug log. A null IP appears as the text "null".
	 */
	private void fourinfoPing() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		String ip = getLocalIpAddress();
		String udid = imei;
		final String base_url = "http://www.4infoalerts.com/portals/log-device/";
		String udid_query = "?udid=" + udid;
		String app_id_query = "&app_id=" + APP_ID;
		String device_type_query = "&device_type=Android";
		String app_version_query = "&app_version=" + APP_V;
		String device_ip_query = "&device_ip=" + ip;
		String urlString = base_url + udid_query + app_id_query + device_type_query + app_version_query + device_ip_query;
		Log.d(LOG_TAG, "Sent 4info: " + urlString);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		APP_V = BibleIs.getVersionName(this);

		if (BibleIs.getBuildType(this) == BibleIs.BuildType.RELEASE_BUILD) {
			BugSenseHandler.setup(this, "YOUR_BUGSENSE_RELEASE_KEY");
		} else {
			BugSenseHandler.setup(this, "YOUR_BUGSENSE_DEBUG_KEY");
		}

		// Track page views
		trackPageView(LOG_TAG);

		// Log Information
		Log.d(LOG_TAG, "API Level = " + android.os.Build.VERSION.SDK_INT);
		Log.d(LOG_TAG, "Language = " + Locale.getDefault().getLanguage());

		// Startup work touches disk and the database, so it runs off the UI thread; its result
		// comes back through onPostExecute.
		new StartupTask().execute();
	}

	private class StartupTask extends AsyncTask<Void,Boolean,String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "OK";
			fourinfoPing();

			SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
			// The bundled ESV version is stored as a string resource. The stored value defaults to
			// the bundled one, so a first run gives mUpdateESV false; bundled 3 against stored 2
			// gives true.
			int esv_ver_resource = Integer.parseInt(getString(R.string.esv_ver));
			int esv_ver_stored = sp.getInt("esv_ver", esv_ver_resource);
			mUpdateESV = esv_ver_resource > esv_ver_stored;
			SharedPreferences.Editor sp_editor = sp.edit();

			if (!sp.getBoolean("is_font_installed", false)) {
				BibleIs.copyFontFile(MainActivity.this, "DejaVuSans.ttf");
				sp_editor.putBoolean("is_font_installed", true);
				sp_editor.commit();
			}

			// A fresh extraction records the bundled ESV version, so the next comparison sees no
			// update, and resets init_bible_selected.
			if (!BibleIs.isDatabaseInstalled(MainActivity.this)) {
				BibleIs.extractDatabase(MainActivity.this); // Just created database.
				sp_editor.putInt("esv_ver", esv_ver_resource);
				sp_editor.putBoolean("init_bible_selected", false);
				sp_editor.commit();
			}

			// At this point the database should be installed.  If not something
			// is wrong with the APK install we can do anything about that.
			LB_DBStore.checkDBTables(MainActivity.this);
			// While the default book is reloaded, publishProgress shows and then hides the loading
			// message on the UI thread.
			if (!LB_DBStore.defaultBookExists(MainActivity.this)) {
				publishProgress(true);
				LB_DBStore.reloadDefaultData(MainActivity.this);
				publishProgress(false);
			}

			PreferenceManager.setDefaultValues(MainActivity.this, R.xml.settings_notification, false);
			BibleIs.extractSounds(MainActivity.this);

			// The flag set on equality is always committed, since that count is below
			// MARKET_POPUP_COUNT + 2. Storing stops after MARKET_POPUP_COUNT + 1, so the equality
			// never fires again. If MARKET_POPUP_COUNT were 5, launches store 1 to 6, set the flag
			// on the fifth and stay at 6.
			int launch_count = sp.getInt("launch_count", 0);
			launch_count++; // Increment counter.
			if (launch_count == BibleIs.MARKET_POPUP_COUNT) {
				sp_editor.putBoolean("show_market_popup", true);
			}
			// Only increments launch counter a few times.  Setting to more than the MARKET_POPUP_COUNT to force popup skipping.
			if (launch_count < BibleIs.MARKET_POPUP_COUNT + 2) {
				sp_editor.putInt("launch_count", launch_count);
				sp_editor.commit();
			}

			if (!BibleIs.checkForNetworkConnectivity(MainActivity.this)) {
				result = "Fail: No Network";
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Boolean...values) {
			if (values != null && values.length > 0) {
				showUpdgradingMessage(values[0]);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			showUpdgradingMessage(false);
			// Matching uses exact "OK" first and then substrings, so any result containing "No
			// Network" reaches the dialog.
			if (result.equals("OK")) {
				showBibleActivity(true);
			} else if (result.indexOf("No Network") >= 0) {
				// forceLocalization with "in" runs before getString fetches the dialog text.
				if (!"in".equals("")) {
					BibleIs.forceLocalization(MainActivity.this, "in");
				}
				// OK continues offline through showBibleActivity(false); cancelling the dialog,
				// for example with Back, finishes this activity instead.
				new AlertDialog.Builder(MainActivity.this)
					.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_network_connectivity)))
					.setMessage(ArabicUtilities.reshape(getString(R.string.msg_no_network)))
					.setNeutralButton(ArabicUtilities.reshape(getString(R.string.lbl_ok)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showBibleActivity(false);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.show();
			} else if (result.indexOf("Disk Error") >= 0) {
				new AlertDialog.Builder(MainActivity.this)
					.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_error)))
					.setMessage(ArabicUtilities.reshape(getString(R.string.msg_disk_error)))
					.setNeutralButton(ArabicUtilities.reshape(getString(R.string.lbl_ok)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showBibleActivity(false);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.show();
			}
		}

	}

	private void showBibleActivity(boolean hasNetwork) {
		boolean hasScripture = false;
		SharedPreferences sp = getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
		String dam_id = sp.getString("dam_id", "INZNTVO2ET");
		boolean isDownloaded;
		// The default ID counts as present and downloaded with no database lookup.
		if (dam_id.toUpperCase().equals("INZNTVO2ET".toUpperCase())) {
			hasScripture = true;
			isDownloaded = true;
		} else {
			String dam_id_root = dam_id;
			// The lookup uses the first seven characters, upper-cased. A saved "abcdefghij" is
			// looked up as "ABCDEFG", and shorter IDs are used whole.
			if (dam_id_root.length() > 7) {
				dam_id_root = dam_id_root.substring(0, 7); // Trim to first 7 chars to get ID Root.
			}
			Language lang = LB_DBStore.getLanguageInformationByDamId(this, dam_id_root.toUpperCase());
			hasScripture = (lang.hasNTScripture || lang.hasOTScripture);
			isDownloaded = lang.isDownloaded;
		}

		BibleIs.startFilmCheck(this);

		BibleIs.startLanguageUpdate(this);

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("messages", true)) {
			BibleIs.startMessageCheck(this);
		}

		Intent intent = null;
		// Only offline with undownloaded text goes to DownloadsActivity. Otherwise the upper-cased
		// dam_id is saved back, so later reads see one case.
		if (!hasNetwork && !isDownloaded) {
			intent = new Intent(this, DownloadsActivity.class)
				.putExtra("has_network_connectivity", hasNetwork);
		} else {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("dam_id", dam_id.toUpperCase());
			editor.commit();

			intent = new Intent(this, BibleActivity.class)
				.putExtra("has_scripture", hasScripture)
				.putExtra("is_text_downloaded", isDownloaded)
				.putExtra("update_esv", mUpdateESV)
				.putExtra("has_network_connectivity", hasNetwork);

			intent.putExtra("start_sync", true);

			// Offline launches add NEW_TASK and CLEAR_TOP, clearing activities above an existing
			// BibleActivity in its task.
			if (!hasNetwork) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Finishing here keeps the launch screen off the back stack on every route.
		finish();
	}
	
}
