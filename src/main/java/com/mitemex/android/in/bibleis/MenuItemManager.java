/*
 * Shared options-menu logic for the app's activities. onCreateOptionsMenu inflates a localized
 * menu and reshapes each top-level title. The onPrepareOptionsMenu overloads all delegate to the
 * five-argument form, which sets enabled states in three passes. onOptionsItemSelected maps the
 * chosen item ID to an activity, service or send intent and passes along the caller's connectivity
 * flag.
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.amr.arabic.ArabicUtilities;

public class MenuItemManager {

	/*
	 * Leave this method alone.
	 * 
	 * The intricacies surrounding how @onPrepareOptionsMenu works is
	 * convoluted.
	 */
	public static void onPrepareOptionsMenu(Menu menu, boolean hasScripture,
			boolean hasNetwork) {
		// Shorthand with no calling activity and nothing forced off.
		onPrepareOptionsMenu(menu, hasScripture, hasNetwork, false);
	}

	/*
	 * Leave this method alone.
	 * 
	 * The intricacies surrounding how @onPrepareOptionsMenu works is
	 * convoluted.
	 */
	public static void onPrepareOptionsMenu(Menu menu, boolean hasScripture,
			boolean hasNetwork, boolean disable_all) {
		onPrepareOptionsMenu(menu, hasScripture, null, hasNetwork, disable_all);
	}

	/*
	 * Leave this method alone.
	 * 
	 * The intricacies surrounding how @onPrepareOptionsMenu works is
	 * convoluted.
	 */
	public static void onPrepareOptionsMenu(Menu menu, boolean hasScripture,
			Activity callingActivity, boolean hasNetwork) {
		onPrepareOptionsMenu(menu, hasScripture, callingActivity, hasNetwork,
				false);
	}

	/**
	 * The passes run in order and later ones win: enable everything, or disable everything when
	 * disable_all is set; set network-dependent items to hasNetwork; then disable the caller's own
	 * item. For example, VersionsActivity online gets versions enabled by the second pass and
	 * disabled by the third.
	 */
	public static void onPrepareOptionsMenu(Menu menu, boolean hasScripture,
			Activity callingActivity, boolean hasNetwork, boolean disable_all) {
		// Enable all menu items, or turn them all off when disable_all is set.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setEnabled(!disable_all);
		}

		if (!disable_all) {
			// Disable menu items when no network connectivity.
			int[] no_network_disable;
			if ("in".equals("")) {
				no_network_disable = new int[] { R.id.main_menu_versions,
						R.id.main_menu_donate, R.id.main_menu_film,
						R.id.main_menu_accounts, R.id.main_menu_support,
						R.id.main_menu_messages };
			} else {
				// This list leaves out the messages item, so that item keeps whatever the first
				// pass set.
				no_network_disable = new int[] { R.id.main_menu_versions,
						R.id.main_menu_donate, R.id.main_menu_film,
						R.id.main_menu_accounts, R.id.main_menu_support };
			}
			for (int item_id : no_network_disable) {
				MenuItem item = menu.findItem(item_id);
				// Items absent from the inflated menu are skipped.
				if (item != null) {
					item.setEnabled(hasNetwork);
				}
			}
		}

		// Disable the menu item of the calling activity
		MenuItem item = null;
		// This pass runs even when disable_all is set. A caller type not listed here leaves every
		// item as the earlier passes set it.
		if (callingActivity != null) {
			if (callingActivity instanceof BibleActivity) {
				item = menu.findItem(R.id.main_menu_bible);

			} else if (callingActivity instanceof VersionsActivity) {
				item = menu.findItem(R.id.main_menu_versions);

			} else if (callingActivity instanceof BookmarkActivity) {
				item = menu.findItem(R.id.main_menu_bookmarks);

			} else if (callingActivity instanceof ProgramsActivity) {
				item = menu.findItem(R.id.main_menu_programs);

			} else if (callingActivity instanceof DownloadsActivity) {
				item = menu.findItem(R.id.main_menu_downloads);

			} else if (callingActivity instanceof AccountActivity) {
				item = menu.findItem(R.id.main_menu_accounts);

			} else if (callingActivity instanceof UpdatesActivity) {
				item = menu.findItem(R.id.main_menu_messages);

			} else if (callingActivity instanceof FilmListActivity) {
				item = menu.findItem(R.id.main_menu_film);

			}
		}
		if (item != null) {
			item.setEnabled(false);
		}
	}

	public static void onCreateOptionsMenu(Context context, Menu menu) {
		if ("in".equals("")) {
			new MenuInflater(context).inflate(R.menu.main, menu);

			MenuItem item = menu.findItem(R.id.main_menu_update_languages);
			item.setVisible(BibleIs.getBuildType(context) == BibleIs.BuildType.TEST_BUILD);

		} else {
			// BibleIs.DISABLE_KEYBOARD picks between the two localized menu resources.
			if (BibleIs.DISABLE_KEYBOARD) {
				new MenuInflater(context).inflate(
						R.menu.main_localized_no_keyboard, menu);
			} else {
				new MenuInflater(context).inflate(R.menu.main_localized, menu);
			}
		}
		// Handle RTL language reshape.
		for (int i = 0; i < menu.size(); i++) {
			// Only top-level items are covered; getItem does not reach submenu entries.
			MenuItem item = menu.getItem(i);
			if (item != null) {
				String title = item.getTitle().toString();
				if (title != null) {
					item.setTitle(ArabicUtilities.reshape(title));
				}
			}
		}
	}

	/**
	 * Keeps the calling activity open.
	 */
	public static void onOptionsItemSelected(Context context, MenuItem item) {
		onOptionsItemSelected(context, false, item);
	}

	/**
	 * 
	 * @param context
	 * @param closeCallingActivity
	 *            - set this to true if the calling activity doesn't handle the
	 *            onPrepareOptionsMenu.
	 * @param item
	 */
	public static void onOptionsItemSelected(Context context,
			boolean closeCallingActivity, MenuItem item) {
		// Defaults to true and stays true when context is not an Activity or its intent lacks the
		// extra.
		boolean hasNetwork = true;
		if (context instanceof Activity) {
			hasNetwork = ((Activity) context).getIntent().getBooleanExtra(
					"has_network_connectivity", true);
			// finish() only marks the caller to close, and the new activity below is still started
			// from it.
			if (closeCallingActivity) {
				((Activity) context).finish();
			}
		}

		switch (item.getItemId()) {
		// This case and the versions, messages, downloads and accounts cases cast context to
		// Activity without checking, so they need an Activity context.
		case R.id.main_menu_bible:
			((Activity) context).startActivity(new Intent(context,
					BibleActivity.class).putExtra("has_network_connectivity",
					hasNetwork));
			break;
		// Started for result with request code 0, as are bookmarks, downloads and accounts.
		// Settings uses 4354, so the caller's onActivityResult can tell them apart.
		case R.id.main_menu_versions:
			((Activity) context).startActivityForResult(new Intent(context,
					VersionsActivity.class).putExtra(
					"has_network_connectivity", hasNetwork),
					0);
			break;
		case R.id.main_menu_messages:
			((Activity) context).startActivity(new Intent(context,
					UpdatesActivity.class));
			break;
		case R.id.main_menu_film:
			context.startActivity(new Intent(context, FilmListActivity.class));
			break;
		case R.id.main_menu_bookmarks:
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(new Intent(context,
						BookmarkActivity.class).putExtra(
						"has_network_connectivity", hasNetwork),
						0);
			} else {
				context.startActivity(new Intent(context,
						BookmarkActivity.class).putExtra(
						"has_network_connectivity", hasNetwork));
			}
			break;
		case R.id.main_menu_donate:
			context.startActivity(new Intent(context, DonateActivity.class)
					.putExtra("has_network_connectivity", hasNetwork));
			break;
		// REORDER_TO_FRONT brings an existing ProgramsActivity forward instead of stacking a new
		// one. A BibleActivity opened with from_program_composition also finishes, so it does not
		// stay beneath it.
		case R.id.main_menu_programs:
			context.startActivity(new Intent(context, ProgramsActivity.class)
					.putExtra("has_network_connectivity", hasNetwork)
					.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			if (context instanceof BibleActivity
					&& ((BibleActivity) context).getIntent().getBooleanExtra(
							"from_program_composition", false)) {
				((BibleActivity) context).finish();
			}
			break;
		case R.id.main_menu_downloads:
			((Activity) context).startActivityForResult(new Intent(context,
					DownloadsActivity.class).putExtra(
					"has_network_connectivity", hasNetwork),
					0);
			break;
		case R.id.main_menu_accounts:
			((Activity) context).startActivityForResult(new Intent(context,
					AccountActivity.class).putExtra(
					"has_network_connectivity", hasNetwork),
					0);
			break;
		case R.id.main_menu_settings:
			// With a non-Activity context the settings item does nothing.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(new Intent(context,
						SettingsActivity.class).putExtra(
						"has_network_connectivity", hasNetwork),
						4354);
			}
			break;
		case R.id.main_menu_about:
			context.startActivity(new Intent(context, AboutActivity.class)
					.putExtra("has_network_connectivity", hasNetwork));
			break;
		case R.id.main_menu_support:
			// A chooser lists apps that handle ACTION_SEND. If none can start,
			// ActivityNotFoundException is caught and the tap has no effect.
			try {
				Intent i = new Intent(Intent.ACTION_SEND).setType("plain/text")
						.putExtra(Intent.EXTRA_EMAIL,
								new String[] { "support@app.example" })
						.putExtra(Intent.EXTRA_SUBJECT,
								context.getString(R.string.txt_bibleis_support))
						.putExtra(Intent.EXTRA_TEXT, getDeviceInfo(context));
				context.startActivity(Intent.createChooser(i,
						context.getString(R.string.txt_support)));
			} catch (ActivityNotFoundException e) {
			}
			break;
		case R.id.main_menu_update_languages:
			// The work is handed to BibleService through this action string.
			context.startService(new Intent(context, BibleService.class)
					.setAction("com.mitemex.android.in.bibleis.UPDATE_LANGUAGE_LIST"));
			break;
		}
	}

	/**
	 * Builds the plain-text block for the support message body. It holds a dashed line, then
	 * maker, model and device name, then the SDK level string, then package name with version name
	 * and code, and ends with a dashed line and a blank line.
	 */
	private static String getDeviceInfo(Context context) {
		String device_model = android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")";
		String android_version = "Android Version: " + android.os.Build.VERSION.SDK;
		String app_info = "App Info: "
				+ BibleIs.getPackageName(context) + ", v"
				+ BibleIs.getVersionName(context) + " (" + BibleIs.getVersionCode(context) + ")";
		return "--------\n" 
				+ device_model + "\n"
				+ android_version + "\n" 
				+ app_info + "\n" 
				+ "--------\n\n";
	}
}
