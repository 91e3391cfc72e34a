/*
 * Drives the app's surrounding screens under Robolectric against a local API server started
 * through StandInServer. Each test builds activities or sends broadcasts, then checks what the
 * Robolectric shadows recorded: started intents, posted notifications, scheduled alarms, shown
 * dialogs and stored preferences. setUp must run first in every test. It points the app at the
 * server, puts the database in place, sets the reading position through AppStart.readAt and marks
 * the network as up, so any test that goes offline or seeds preferences does so after that. The
 * reader and the launcher do work in the background, so openReader and launch wait through
 * AppStart.waitFor before a test reads their screens.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.TooltipParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shell around the screens: the options menu, About, Donate, the support mail, the boot and
 * network-error receivers, first-use tips and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Fetched again in every setUp, so each test works on the application Robolectric created for
	 * it.
	 */
	private Application app;
	/**
	 * This is the preference file StandInServer.use writes api_base_url into; tests also seed tip
	 * and launch-count flags here before opening screens.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This must come before any screen is built, so that the screens' network calls go to the
		// URL written into preferences.
		StandInServer.use(app);
		// Puts the database in place before any screen or LB_DBStore call reads it.
		BibleIs.extractDatabase(app);
		prefs = app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
		AppStart.readAt("INZNTVO2ET", "Gen", 1);
		// Every test starts online. The menu and offline tests switch the network off themselves
		// after this.
		AppStart.network(true);
	}

	/**
	 * The ids and screens arrays are parallel: entry i of ids must open screens[i], so both arrays
	 * must gain or lose entries together. Online, the first assert expects every item except
	 * main_menu_bible to be enabled.
	 */
	@Test
	public void menuItemsOpenTheirScreensAndNetworkItemsAreDisabledOffline() {
		// Marking the reading-view tip as seen keeps the tips from locking the menu; otherwise
		// every item would read as disabled, as the tips test shows.
		prefs.edit().putBoolean("tooltip_viewed_reading_view", true).commit();
		BibleActivity reader = openReader();
		Menu menu = AppStart.menu(reader);
		int[] ids = { R.id.main_menu_versions, R.id.main_menu_messages, R.id.main_menu_film,
				R.id.main_menu_bookmarks, R.id.main_menu_donate, R.id.main_menu_programs, R.id.main_menu_downloads,
				R.id.main_menu_accounts, R.id.main_menu_settings, R.id.main_menu_about, R.id.main_menu_bible };
		Class<?>[] screens = { VersionsActivity.class, UpdatesActivity.class, FilmListActivity.class,
				BookmarkActivity.class, DonateActivity.class, ProgramsActivity.class, DownloadsActivity.class,
				AccountActivity.class, SettingsActivity.class, AboutActivity.class, BibleActivity.class };
		// For main_menu_bible the expected enabled state is false, and for the other ten items it
		// is true. getNextStartedActivity also removes the intent it returns, so each pass sees
		// only the start made by its own selection.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i] != R.id.main_menu_bible, menu.findItem(ids[i]).isEnabled());
			reader.onOptionsItemSelected(menu.findItem(ids[i]));
			assertEquals(screens[i].getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		}
		// Support is expected to go through a chooser that wraps an ACTION_SEND mail. The mail
		// body must carry the package name with the version name and code, here v1.0 (1).
		reader.onOptionsItemSelected(menu.findItem(R.id.main_menu_support));
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("com.mitemex.android.in.bibleis, v1.0 (1)"));

		// Offline, a new reader is built so the menu is created with the network down.
		AppStart.network(false);
		reader = openReader();
		menu = AppStart.menu(reader);
		List<String> disabled = new ArrayList<String>();
		// Names are collected in menu order, so the expected string also fails if the same items
		// are disabled but the menu resource lists them in another order.
		for (int i = 0; i < menu.size(); i++) {
			if (!menu.getItem(i).isEnabled()) {
				disabled.add(app.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
			}
		}
		assertEquals("[main_menu_bible, main_menu_versions, main_menu_film, main_menu_donate, "
				+ "main_menu_accounts, main_menu_support]", disabled.toString());
	}

	/**
	 * The About text must hold the header followed by " v1.0" and no '{' left in it. The update
	 * button stays hidden.
	 */
	@Test
	public void aboutShowsVersionName() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.txt_about)).getText().toString();
		assertTrue(text, text.contains(app.getString(R.string.about_app_header) + " v1.0"));
		assertFalse(text, text.contains("{"));
		assertEquals(View.GONE, about.findViewById(R.id.button_update).getVisibility());
	}

	/**
	 * A donation row opens its https page at once. The main donate button asks first: nothing
	 * starts until the dialog's positive button is pressed, and then the same page as the row's
	 * opens.
	 */
	@Test
	public void donateRowsAndConfirmedButtonOpenDonationPage() {
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
		donate.findViewById(R.id.txt_amount_chapter).performClick();
		Intent page = shadowOf(donate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://"));

		donate.findViewById(R.id.donate_button).performClick();
		assertNull(shadowOf(donate).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that any work the positive click posted has run before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page.getData(), shadowOf(donate).getNextStartedActivity().getData());
	}

	/**
	 * A network-error broadcast must post notification 206 with the no-internet text. The
	 * notification's content intent must open the reader.
	 */
	@Test
	public void networkErrorPostsNotificationThatOpensReader() {
		Robolectric.buildActivity(AboutActivity.class).setup();
		RestClient.broadcastNetworkError(app);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 206 is the id the notification is looked up by.
		Notification notification = shadowOf(nm).getNotification(206);
		assertEquals(app.getString(R.string.msg_no_internet), shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BibleActivity.class.getName(), open.getComponent().getClassName());
		// The comparison is exact, so any flag other than FLAG_ACTIVITY_CLEAR_TOP set on the
		// intent fails the check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
	}

	/**
	 * One program reminder an hour ahead is stored before the boot broadcast, so boot handling has
	 * a stored reminder to arm.
	 */
	@Test
	public void bootArmsFilmLanguageAndMessageChecksAndStoredReminders() {
		Map<String, Object> reminder = new HashMap<String, Object>();
		reminder.put("program_id", 1);
		// 3600000 ms is one hour.
		reminder.put("time", System.currentTimeMillis() + 3600000L);
		reminder.put("repeat", 0);
		reminder.put("notify", new HashMap<String, Object>());
		LB_DBStore.storeProgramReminder(app, reminder);

		// The Messages setting left at its default arms the message check.
		List<String> actions = bootAlarms();
		assertTrue(actions.toString(), actions.contains("com.mitemex.android.in.bibleis.GET_NEW_FILMS"));
		assertTrue(actions.toString(), actions.contains("com.mitemex.android.in.bibleis.UPDATE_LANGUAGE_LIST"));
		assertTrue(actions.toString(), actions.contains("com.mitemex.android.in.bibleis.DISPLAY_PROGRAM_REMINDER"));
		assertTrue(actions.toString(), actions.contains("com.mitemex.android.in.bibleis.GET_NEW_MESSAGES"));

		// The shadow keeps the alarms from the first boot. The message check is therefore stopped
		// and the Messages preference turned off in the default preference file before the second
		// boot. That boot must then leave GET_NEW_MESSAGES out while still arming the film check.
		BibleIs.stopMessageCheck(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("messages", false).commit();
		actions = bootAlarms();
		assertTrue(actions.toString(), actions.contains("com.mitemex.android.in.bibleis.GET_NEW_FILMS"));
		assertFalse(actions.toString(), actions.contains("com.mitemex.android.in.bibleis.GET_NEW_MESSAGES"));
	}

	/** Sends BOOT_COMPLETED and returns the actions of the alarms then armed. */
	private List<String> bootAlarms() {
		// The broadcast is handled on the main looper, so the looper is idled before the alarm
		// list is read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<String> actions = new ArrayList<String>();
		// The list holds every alarm armed so far, including alarms from an earlier call. Each
		// alarm's PendingIntent keeps the intent it was made from, and that intent's action names
		// the check the alarm fires.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		return actions;
	}

	/**
	 * On the first reader visit, the top tip shows the title hint and disables About. Two taps on
	 * next on the top tip move to the bottom tip, and one more tap closes it and enables the menu
	 * again. A second reader, and a second Downloads screen after its tip is closed, show no tip,
	 * so a seen tip is remembered across activities.
	 */
	@Test
	public void tipsShowOnFirstVisitLockTheMenuUntilClosedAndNotAgain() {
		BibleActivity reader = openReader();
		View top = reader.findViewById(R.id.bible_tooltip_top);
		View bottom = reader.findViewById(R.id.bible_tooltip_bottom);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals("Tap the book and chapter title to pick another book or chapter.",
				AppStart.text(top, R.id.tooltip_text));
		assertFalse(AppStart.menu(reader).findItem(R.id.main_menu_about).isEnabled());
		top.findViewById(R.id.tooltip_button_next).performClick();
		top.findViewById(R.id.tooltip_button_next).performClick();
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		bottom.findViewById(R.id.tooltip_button_next).performClick();
		assertEquals(View.GONE, bottom.getVisibility());
		assertTrue(AppStart.menu(reader).findItem(R.id.main_menu_about).isEnabled());

		// A new activity, so the hidden tips here come from the stored state rather than from the
		// closed views.
		reader = openReader();
		assertEquals(View.GONE, reader.findViewById(R.id.bible_tooltip_top).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.bible_tooltip_bottom).getVisibility());

		DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		View tip = downloads.findViewById(R.id.downloads_tooltip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.findViewById(R.id.tooltip_button_close).performClick();
		assertEquals(View.GONE, tip.getVisibility());
		downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		assertEquals(View.GONE, downloads.findViewById(R.id.downloads_tooltip).getVisibility());
	}

	/**
	 * With a French configuration, the parser for BibleActivity finds no tips: the count is 0 and
	 * the next tip is null rather than an exception.
	 */
	@Test
	public void aLanguageWithoutTipsHasNone() {
		Configuration french = new Configuration(app.getResources().getConfiguration());
		french.setLocale(Locale.FRENCH);
		TooltipParser tips = new TooltipParser(app.createConfigurationContext(french), "BibleActivity");
		assertEquals(0, tips.getNTooltips());
		assertNull(tips.getNextTooltip());
	}

	/**
	 * Starting from launch_count 3, the first launch leaves show_market_popup false and the second
	 * sets it. Opening the reader with the second launch's intent shows MarketDialog and removes
	 * the flag. Remind later resets the count to 0. After no thanks at count 5, two launches end
	 * at 6 with no flag set. Rate opens the market URI.
	 */
	@Test
	public void ratePromptAtLaunchCountAndItsButtons() {
		prefs.edit().putBoolean("tooltip_viewed_reading_view", true).putInt("launch_count", 3).commit();
		launch();
		assertFalse(prefs.getBoolean("show_market_popup", false));
		Intent reading = launch();
		assertTrue(prefs.getBoolean("show_market_popup", false));
		BibleActivity reader = open(reading);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof BibleActivity.MarketDialog);
		assertTrue(prompt.isShowing());
		assertFalse(prefs.contains("show_market_popup"));

		prompt.findViewById(R.id.btn_remind_later).performClick();
		assertFalse(prompt.isShowing());
		assertEquals(0, prefs.getInt("launch_count", -1));

		prefs.edit().putInt("launch_count", 5).commit();
		// Later prompts are built directly as the reader's inner MarketDialog, so each button can
		// be tried without reaching the launch trigger again.
		prompt = reader.new MarketDialog(reader);
		prompt.show();
		prompt.findViewById(R.id.btn_no_thanks).performClick();
		assertFalse(prompt.isShowing());
		// No thanks starts nothing.
		assertNull(shadowOf(reader).getNextStartedActivity());
		launch();
		launch();
		assertEquals(6, prefs.getInt("launch_count", -1));
		assertFalse(prefs.getBoolean("show_market_popup", false));

		prompt = reader.new MarketDialog(reader);
		prompt.show();
		prompt.findViewById(R.id.btn_rate_app).performClick();
		assertFalse(prompt.isShowing());
		Intent market = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(BibleIs.getMarketURI(), market.getDataString());
	}

	/** Runs the launcher activity and returns the intent it opens the next screen with. */
	private Intent launch() {
		// Waiting until MainActivity is finishing lets its start-up work end before its started
		// intent is read.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppStart.waitFor(() -> main.isFinishing());
		return shadowOf(main).getNextStartedActivity();
	}

	private BibleActivity openReader() {
		return open(new Intent(app, BibleActivity.class));
	}

	private BibleActivity open(Intent intent) {
		// Called before every reader build.
		AppStart.bindBibleService();
		final BibleActivity reader = Robolectric.buildActivity(BibleActivity.class, intent).setup().get();
		final Button title = (Button) reader.findViewById(R.id.bible_info_text);
		// The title button becoming enabled is used as the sign that the reader has loaded;
		// callers read the screen only after it.
		AppStart.waitFor(() -> title.isEnabled());
		return reader;
	}
}
