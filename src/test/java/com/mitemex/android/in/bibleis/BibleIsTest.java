package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.ProgramReminderReceiver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Rules of BibleIs that the reading, sync, programs and versions jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BibleIsTest {
	private Application context;

	@Before
	public void installDefaultDatabase() {
		context = RuntimeEnvironment.getApplication();
		// Each test starts from the shipped database, which the dam id and language checks read.
		BibleIs.extractDatabase(context);
	}

	@Test
	public void damIdFromRootPicksTheBooksTestamentAndMedia() {
		// The book passed in chooses between the O and N ids of the root, and the boolean chooses
		// between the ET and DA endings.
		assertEquals("INZNTVN2ET", BibleIs.getDamIdFromRoot(context, "INZNTVO2ET", "Matt", true));
		assertEquals("INZNTVO2ET", BibleIs.getDamIdFromRoot(context, "INZNTV", "Gen", true));
		assertEquals("INZNTVN2DA", BibleIs.getDamIdFromRoot(context, "INZNTVO2", "John", false));
		// The overload without a book still completes a root to a full id.
		assertEquals("INZNTVO2DA", BibleIs.getDamIdFromRoot(context, "INZNTVO", false));
		assertEquals("ENGESVO2ET", BibleIs.getDamIdFromRoot(context, "ENGESVO", true));
		// A root with no matching row gives an empty string, not null.
		assertEquals("", BibleIs.getDamIdFromRoot(context, "INZDRAN", false));
	}

	@Test
	public void highlightColoursMapBothWaysAndWhiteHasAName() {
		assertEquals("yellow", BibleIs.mapColorRGBToName("#FEF75F"));
		// Lookup ignores case: lowercase #f663a6 maps to a name that maps back to uppercase
		// #F663A6.
		assertEquals("#F663A6", BibleIs.mapColorNameToRGB(BibleIs.mapColorRGBToName("#f663a6")));
		assertNotNull(BibleIs.mapColorRGBToName("#FFFFFF"));
		assertEquals("#FFFFFF", BibleIs.mapColorNameToRGB(BibleIs.mapColorRGBToName("#FFFFFF")));
		// An empty colour and an unknown name both give null.
		assertNull(BibleIs.mapColorRGBToName(""));
		assertNull(BibleIs.mapColorNameToRGB("purple"));
	}

	@Test
	public void numbersUseTheDigitsStoredForTheLanguage() {
		JSONObject digits = new JSONObject();
		String[] arabic = {"٠", "١", "٢", "٣", "٤", "٥", "٦", "٧", "٨", "٩"};
		// Digits are stored as num_0 to num_9 under the language code.
		for (int i = 0; i < 10; i++) digits.put("num_" + i, arabic[i]);
		LB_DBStore.storeTranslatedNumbers(context, "ara", digits);
		// 12 becomes the stored digit for 1 followed by the stored digit for 2.
		assertEquals("١٢", BibleIs.getTranslatedNumber(context, 12, "ara"));
		// A language with no stored digits, and the overload without a language, keep ASCII
		// digits.
		assertEquals("40", BibleIs.getTranslatedNumber(context, 40, "ind"));
		assertEquals("7", BibleIs.getTranslatedNumber(context, 7));
	}

	@Test
	public void reminderAlarmIsTheBroadcastTheReceiverReadsOnARepeatDay() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Repeat on one weekday only: two days from today (Sunday = 64 ... Saturday = 1).
		Calendar target = Calendar.getInstance();
		target.add(Calendar.DAY_OF_MONTH, 2);
		// For example, a target on Wednesday (DAY_OF_WEEK 4) gives 1 << 3 = 8.
		int mask = 1 << (7 - target.get(Calendar.DAY_OF_WEEK));
		Map<String, Object> notify = new HashMap<String, Object>();
		notify.put("sound", "");
		notify.put("led", true);
		notify.put("vibrate", false);
		Map<String, Object> reminder = new HashMap<String, Object>();
		reminder.put("id", 3);
		reminder.put("program_id", 1);
		// A start time in the past, so the helper has to search forward to the first weekday whose
		// bit is set, two days from now.
		reminder.put("time", yesterday.getTimeInMillis());
		reminder.put("repeat", mask);
		reminder.put("notify", notify);

		BibleIs.setProgramReminderAlarm(context, reminder);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(target.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.mitemex.android.in.bibleis.DISPLAY_PROGRAM_REMINDER", intent.getAction());
		// The data URI carries the program id and then the reminder id, 1 and 3 here.
		assertEquals("bible://reminder/1/3", intent.getDataString());
		assertEquals(ProgramReminderReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(alarm.getTriggerAtMs(), intent.getLongExtra("time", -1));
		assertEquals(mask, intent.getIntExtra("repeat", -1));
		assertTrue(intent.getBooleanExtra("led", false));

		BibleIs.removeProgramReminderAlarm(context, reminder);
		// Removing the alarm uses the same reminder map and must leave nothing scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void aOneShotReminderWhoseTimeHasPassedIsArmedForTheNextDayAtThatTime() {
		Calendar earlier = Calendar.getInstance();
		// One hour ago today, with repeat 0, is a one-shot time that has already passed.
		earlier.add(Calendar.HOUR_OF_DAY, -1);
		Map<String, Object> reminder = new HashMap<String, Object>();
		reminder.put("id", 4);
		reminder.put("program_id", 1);
		reminder.put("time", earlier.getTimeInMillis());
		reminder.put("repeat", 0);

		BibleIs.setProgramReminderAlarm(context, reminder);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		earlier.add(Calendar.DAY_OF_MONTH, 1);
		// The expected trigger is exactly the same clock time, one day later.
		assertEquals(earlier.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void languageUpdateReplacesTheTableAndKeepsDownloadedVersions() {
		StandInServer.use(context);
		BibleIs.updateLanguageTable(context);
		// A version that was not in the shipped table appears after the update.
		assertEquals("INZDRAN1DA", LB_DBStore.getLanguageInformationByDamId(context, "INZDRAN1DA").damId);
		assertEquals("English", LB_DBStore.getLanguageInformationByDamId(context, "ENGESVO2ET").languageName);
		// The isdownloaded flags of versions with stored text survive the table being replaced.
		assertTrue(LB_DBStore.getLanguageInformationByDamId(context, "INZNTVO2ET").isDownloaded);
		assertTrue(LB_DBStore.getLanguageInformationByDamId(context, "ENGESVO2ET").isDownloaded);
	}
}
