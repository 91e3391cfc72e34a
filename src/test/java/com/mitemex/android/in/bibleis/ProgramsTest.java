/*
 * Robolectric tests that drive the reading-program screens end to end: starting program 1 from the
 * server, checking off a day's readings, opening a reading in BibleActivity, finishing and
 * restarting the program, and reminders that become alarms whose broadcasts post a notification.
 * The screens are built one at a time, and the next is built from the intent the last one started,
 * because Robolectric records started activities without launching them. Most tests seed program 1
 * with twoDays through LB_DBStore instead of going through the start screen. reminderAlarms reads
 * the alarm shadow, and idleAndWait drains the main looper while background work posts back.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: reading programs and reminders, started by intents, alarms and notifications. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

	/**
	 * Action of the program reminder alarms; reminderAlarms and the boot test use it to tell those
	 * alarms apart from any other alarm scheduled in the shadow AlarmManager.
	 */
	private static final String REMINDER = "com.mitemex.android.in.bibleis.DISPLAY_PROGRAM_REMINDER";

	private Application app;

	@Before
	public void setUp() {
		// The order matters: the application is needed by the next two calls, and the database is
		// extracted before any LB_DBStore read or write the tests make.
		app = RuntimeEnvironment.getApplication();
		StandInServer.use(app);
		BibleIs.extractDatabase(app);
	}

	@Test
	public void startingTheProgramStoresItsDaysAndCheckingDayOneReportsItComplete() {
		ProgramStartActivity start = Robolectric.buildActivity(ProgramStartActivity.class,
				programIntent(ProgramStartActivity.class)).setup().get();
		// Starting the program loads its days in the background, so the test polls until the day
		// navigation shows: at most 300 rounds of idleAndWait, each at least 100 ms of sleep, so
		// about 30 s.
		start.findViewById(R.id.start_program_button).performClick();
		View days = start.findViewById(R.id.program_day_navigation);
		for (int i = 0; i < 300 && days.getVisibility() != View.VISIBLE; i++) {
			idleAndWait();
		}
		assertEquals(View.VISIBLE, days.getVisibility());
		// The program the server hands over has three days for program 1.
		assertEquals(3, LB_DBStore.getNumberOfDaysForProgram(app, 1));

		// The day button only records an activity start, so the composition screen is built from
		// that intent, and the controller is kept for the lifecycle steps at the end.
		start.findViewById(R.id.btn_program_day).performClick();
		ActivityController<ProgramCompositionActivity> screen = Robolectric.buildActivity(ProgramCompositionActivity.class,
				shadowOf(start).getNextStartedActivity()).setup();
		ProgramCompositionActivity day = screen.get();
		ListView list = day.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Day 1 has two readings; each row is built fresh through getView, its text must read
		// "Matius 1" or "Matius 2", and its checkbox is ticked.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("Matius " + (i + 1), AppStart.text(row, R.id.chk_program_composition_item_text));
			row.findViewById(R.id.chk_program_composition_item).performClick();
		}
		// With every reading of day 1 ticked, the next button reports the day complete, drops day
		// 1 from the incomplete days and moves the same screen on to day 2.
		day.findViewById(R.id.btn_composition_day_next).performClick();

		assertEquals("Day 1 complete", ShadowToast.getTextOfLatestToast());
		assertFalse(LB_DBStore.getIncompleteDaysForProgram(app, 1).contains(1));
		assertEquals("Day 2", AppStart.text(day, R.id.composition_day_label));
		// Reading a chapter of day 2 and coming back shows day 2 still.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chk_program_composition_item_text).performClick();
		// Walks the screen through the lifecycle it goes through when the reader started above is
		// closed, so that any reload in onRestart or onResume runs.
		screen.pause().stop().restart().start().resume();
		assertEquals("Day 2", AppStart.text(day, R.id.composition_day_label));
	}

	@Test
	public void aDaysReadingOpensTheEnglishChapterOnlineAndOffline() {
		// Day 1 is Matt 1 and day 2 is Mark 1, as twoDays gives them.
		LB_DBStore.storeProgramCompositions(app, 1, twoDays());
		// The same steps run once with AppStart.network set to true and once with it false, each
		// on a newly built screen.
		for (boolean online : new boolean[] {true, false}) {
			AppStart.network(online);
			ProgramCompositionActivity day = Robolectric.buildActivity(ProgramCompositionActivity.class,
					programIntent(ProgramCompositionActivity.class)).setup().get();
			ListView list = day.getListView();
			// Clicking the row's text, not its checkbox, starts the reader, marked as coming from
			// a program composition.
			list.getAdapter().getView(0, null, list).findViewById(R.id.chk_program_composition_item_text).performClick();
			Intent reading = shadowOf(day).getNextStartedActivity();
			assertTrue(reading.getBooleanExtra("from_program_composition", false));
			// A program's reader keeps its title button disabled, so the page tells when it loaded.
			AppStart.bindBibleService();
			BibleActivity reader = Robolectric.buildActivity(BibleActivity.class, reading).setup().get();
			AppStart.pollUntil(() -> AppStart.page(reader).contains("id=\"verse"));
			assertEquals("Matthew 1", AppStart.title(reader));
			assertTrue(AppStart.verses(reader).startsWith("1 A teacher lived in a small town near the sea."));
		}
	}

	@Test
	public void finishingTheLastOpenDayCompletesTheProgramAndStartOffersARestart() {
		LB_DBStore.storeProgramCompositions(app, 1, twoDays());
		// Opens the screen straight at day 2 through the day extra, under the key as the screen
		// reads it.
		ProgramCompositionActivity day = Robolectric.buildActivity(ProgramCompositionActivity.class,
				programIntent(ProgramCompositionActivity.class).putExtra("program_day_numer", 2)).setup().get();
		// Ticks day 2's only reading, steps back to day 1 and ticks its only reading, so that the
		// next button finds no open day and shows the completion dialog, which quotes the title
		// put in by programIntent.
		checkFirstRow(day);
		day.findViewById(R.id.btn_composition_day_back).performClick();
		checkFirstRow(day);
		day.findViewById(R.id.btn_composition_day_next).performClick();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You completed the program \"Rencana Baca 3 Hari\"", shadowOf(done).getMessage().toString());

		ProgramStartActivity start = Robolectric.buildActivity(ProgramStartActivity.class,
				programIntent(ProgramStartActivity.class)).setup().get();
		// Once the program is complete, the start button is labelled for a restart, and the
		// restart waits for the positive button of a confirmation dialog.
		Button restart = (Button) start.findViewById(R.id.start_program_button);
		assertEquals("Restart program", restart.getText().toString());
		restart.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleAndWait();
		Intent again = shadowOf(start).getNextStartedActivity();
		// A restart starts again at day 1, and both days of twoDays are incomplete again.
		assertEquals(1, again.getIntExtra("program_day_numer", -1));
		assertEquals(2, LB_DBStore.getIncompleteDaysForProgram(app, 1).size());
	}

	@Test
	public void anAddedReminderArmsTheAlarmWhoseBroadcastPostsTheNotification() {
		LB_DBStore.storeProgramCompositions(app, 1, twoDays());
		ActivityController<ProgramRemindersActivity> screen = Robolectric.buildActivity(ProgramRemindersActivity.class,
				programIntent(ProgramRemindersActivity.class)).setup();
		// Adding a reminder adds one row; the screen is then destroyed, so the alarm checked below
		// has to stay armed without it.
		screen.get().findViewById(R.id.button_add_reminder).performClick();
		assertEquals(1, screen.get().getListAdapter().getCount());
		screen.pause().stop().destroy();

		List<Intent> armed = reminderAlarms();
		assertEquals(1, armed.size());
		Intent fired = armed.get(0);
		int id = LB_DBStore.getProgramReminderIds(app, 1).iterator().next();
		assertEquals("bible://reminder/1/" + id, fired.getDataString());

		app.sendBroadcast(fired);
		idleAndWait();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder posts notification 205; its content intent is read from the shadow of its
		// PendingIntent.
		Intent opens = shadowOf(shadowOf(manager).getNotification(205).contentIntent).getSavedIntent();
		assertEquals(ProgramCompositionActivity.class.getName(), opens.getComponent().getClassName());
		ProgramCompositionActivity day = Robolectric.buildActivity(ProgramCompositionActivity.class, opens).setup().get();
		assertEquals("Day 1", AppStart.text(day, R.id.composition_day_label));
		// Day 1 of twoDays has one reading, so the opened screen shows one row.
		assertEquals(1, day.getListAdapter().getCount());
	}

	@Test
	public void aOneShotReminderIsDroppedWhenItFiresWhileBootReArmsTheRepeatingOne() {
		LB_DBStore.storeProgramCompositions(app, 1, twoDays());
		// Two reminders a minute ahead, with repeat values 0 and 127; nothing is armed until the
		// boot broadcast below, which then arms one alarm for each.
		LB_DBStore.storeProgramReminder(app, reminder(0));
		LB_DBStore.storeProgramReminder(app, reminder(127));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idleAndWait();
		List<Intent> armed = reminderAlarms();
		assertEquals(2, armed.size());

		// Both alarms fire in the order they were scheduled, with the looper drained after each so
		// the receiver finishes before the next one fires.
		for (Intent fired : armed) {
			app.sendBroadcast(fired);
			idleAndWait();
		}
		// After both fire, only reminder id 2 is left for program 1; the other was removed when it
		// fired.
		assertEquals("[2]", LB_DBStore.getProgramReminderIds(app, 1).toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Six days from now, 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms ahead; an alarm for reminder
		// 2 must trigger later than that, not at its first time one minute ahead.
		long nextWeek = System.currentTimeMillis() + 6L * 24 * 60 * 60 * 1000;
		boolean rearmed = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The flag is or-ed, so any one scheduled alarm with the reminder action, data ending
			// in /2 and a late enough trigger is enough.
			rearmed |= REMINDER.equals(intent.getAction()) && intent.getDataString().endsWith("/2")
					&& alarm.triggerAtTime > nextWeek;
		}
		assertTrue(rearmed);
	}

	@Test
	public void theMenusProgramsScreenShowsComingSoon() {
		UpdatesActivity from = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
		// The programs item must be enabled; selecting it through onOptionsItemSelected records
		// the start of ProgramsActivity, which is then built from that intent.
		Menu menu = AppStart.menu(from);
		assertTrue(menu.findItem(R.id.main_menu_programs).isEnabled());
		from.onOptionsItemSelected(menu.findItem(R.id.main_menu_programs));
		Intent programs = shadowOf(from).getNextStartedActivity();
		ProgramsActivity screen = Robolectric.buildActivity(ProgramsActivity.class, programs).setup().get();
		assertTrue(shows(screen.findViewById(android.R.id.content), "Reading programs are coming soon."));
	}

	/**
	 * Returns the saved intents of the scheduled alarms that carry the reminder action, in the
	 * shadow's order; the list is empty when none are armed.
	 */
	private List<Intent> reminderAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<Intent> found = new ArrayList<Intent>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (REMINDER.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * Builds the map LB_DBStore.storeProgramReminder takes for program 1, due 60,000 ms (one
	 * minute) from now so that the alarm lies in the future, with the given repeat value and
	 * notify settings.
	 */
	private static Map<String, Object> reminder(int repeat) {
		Map<String, Object> notify = new HashMap<String, Object>();
		notify.put("sound", "");
		notify.put("led", true);
		notify.put("vibrate", false);
		Map<String, Object> reminder = new HashMap<String, Object>();
		reminder.put("program_id", 1);
		reminder.put("time", System.currentTimeMillis() + 60000L);
		reminder.put("repeat", repeat);
		reminder.put("notify", notify);
		return reminder;
	}

	/**
	 * Ticks the checkbox of row 0 on a row built fresh through getView with no recycled view.
	 */
	private static void checkFirstRow(ProgramCompositionActivity day) {
		ListView list = day.getListView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.chk_program_composition_item).performClick();
	}

	/**
	 * Searches depth first; a TextView matches only when it is shown and its text equals the given
	 * text exactly, a ViewGroup matches when any child does, and every other view gives false.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			return view.isShown() && ((TextView) view).getText().toString().equals(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private Intent programIntent(Class<?> screen) {
		// Program id 1 and the title that the completion dialog quotes.
		return new Intent(app, screen).putExtra("program_id", 1).putExtra("program_title", "Rencana Baca 3 Hari");
	}

	/** Two days of one reading each, as programs/program hands them over. */
	private static JSONArray twoDays() {
		// The day, book and chapter values are JSON strings, not numbers.
		return (JSONArray) JSONValue.parse("[{\"day\":\"1\",\"book_id\":\"Matt\",\"chapter_id\":\"1\"},"
				+ "{\"day\":\"2\",\"book_id\":\"Mark\",\"chapter_id\":\"1\"}]");
	}

	/**
	 * Five rounds of running the main looper's queued tasks and sleeping 20 ms, about 100 ms in
	 * all, so work finished on other threads can post back and be run in a later round.
	 */
	private static void idleAndWait() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown unchecked so callers need not declare InterruptedException.
				throw new RuntimeException(e);
			}
		}
	}
}
