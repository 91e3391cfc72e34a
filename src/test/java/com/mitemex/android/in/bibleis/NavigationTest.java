/*
 * Robolectric tests of moving through chapters in BibleActivity: swiping, the previous and next
 * buttons across books and testaments, the book and chapter picker, and the text size setting.
 * setUp extracts the database and saves a reading position in Genesis 1, and each test then sets
 * its own book and chapter through reader() before opening the screen. swipe builds a fling from
 * raw touch events. pick drives BookChapterActivity and returns the reader it starts. Tests that
 * use the picker install RealTabs shadows for its tab host.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Navigate chapters (swipe, previous/next, across books), pick a book and chapter from the
 * reader's title, and change the text size in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandInServer.use(app);
		BibleIs.extractDatabase(app);
		prefs = app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
		AppStart.readAt("INZNTVO2ET", "Gen", 1);
	}

	private BibleActivity reader(String bookId, int chapter) {
		// commit() writes at once, so the activity reads the new position when it is created.
		prefs.edit().putString("book_id", bookId).putInt("chapter_number", chapter).commit();
		return AppStart.open(new Intent(app, BibleActivity.class));
	}

	/** A quick horizontal fling across the reader, right to left when dx is negative. */
	private static void swipe(BibleActivity reader, int dx) {
		long t = SystemClock.uptimeMillis();
		// A leftward swipe starts at x 600 and a rightward one at 100, so a 500 px move stays on
		// screen. For example, dx -500 moves through 475, 350, 225 and 100.
		int x = dx < 0 ? 600 : 100;
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves 10 ms apart, then the lift at 50 ms: 500 px in 50 ms is fast enough to
			// count as a fling.
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, 300, 0));
		}
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 300, 0));
	}

	private static void waitForTitle(BibleActivity reader, String title) {
		AppStart.idleUntil(() -> AppStart.shows(reader, title));
	}

	@Test
	public void swipeAndButtonsCrossIntoNextBookAndBack() {
		AppStart.network(false);
		BibleActivity reader = reader("Gen", 3);
		assertEquals("Kejadian 3", AppStart.title(reader));
		String gen3 = AppStart.verses(reader);

		// The first-use tip is showing: swipes are ignored until it is closed.
		swipe(reader, -500);
		// While the first-use tip is shown the swipe is ignored, so the saved position stays at
		// Gen 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gen", prefs.getString("book_id", null));
		assertEquals(3, prefs.getInt("chapter_number", 0));
		reader.findViewById(R.id.bible_tooltip_top).findViewById(R.id.tooltip_button_close).performClick();

		swipe(reader, -500);
		// Gen 3 is the last offline Genesis chapter, so the next chapter is the first chapter of
		// the following book.
		waitForTitle(reader, "Keluaran 1");
		assertTrue(AppStart.page(reader).contains("Sebuah keluarga besar mengemas kemah dan ternak mereka."));
		assertEquals("Exod", prefs.getString("book_id", null));
		assertEquals(1, prefs.getInt("chapter_number", 0));

		reader.findViewById(R.id.player_btn_prev).performClick();
		waitForTitle(reader, "Kejadian 3");
		// Going back restores the same verses, not just the same title.
		assertEquals(gen3, AppStart.verses(reader));
		assertEquals("Gen", prefs.getString("book_id", null));
		assertEquals(3, prefs.getInt("chapter_number", 0));

		// A positive dx swipes to the previous chapter.
		swipe(reader, 500);
		waitForTitle(reader, "Kejadian 2");
	}

	@Test
	public void firstAndLastBooksWrapIntoEachOtherAcrossTestaments() {
		AppStart.network(true);
		BibleActivity reader = reader("Gen", 1);
		reader.findViewById(R.id.player_btn_prev).performClick();
		// Previous from the first chapter of the first book wraps to the last book, and the saved
		// version switches to the one holding that book.
		waitForTitle(reader, "Yohanes 3");
		assertTrue(AppStart.page(reader).contains("Sahabat-sahabat itu bertemu di sebuah rumah dekat pasar."));
		assertEquals("INZNTVN2ET", prefs.getString("dam_id", null));
		reader.findViewById(R.id.player_btn_next).performClick();
		waitForTitle(reader, "Kejadian 1");
		assertEquals("INZNTVO2ET", prefs.getString("dam_id", null));
	}

	/** Taps the reader's title, then the book and the chapter at the given rows; returns the reader it opens. */
	private BibleActivity pick(BibleActivity reader, int bookRow, int chapterRow, int chapters) {
		reader.findViewById(R.id.bible_info_text).performClick();
		Intent picker = shadowOf(app).getNextStartedActivity();
		BookChapterActivity activity = Robolectric.buildActivity(BookChapterActivity.class, picker).setup().get();
		ListView books = (ListView) activity.findViewById(R.id.book_list);
		shadowOf(books).performItemClick(bookRow);
		ListView list = (ListView) activity.findViewById(R.id.chapter_list);
		// Clicking a book loads its chapters asynchronously, so the chapter row is clicked only
		// once the expected number of chapters is listed.
		AppStart.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == chapters);
		shadowOf(list).performItemClick(chapterRow);
		return AppStart.open(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
	public void pickerOpensChosenChapterOnlineAndOffline() {
		AppStart.network(true);
		// Online, book row 2 is Matthew with 3 chapters, and chapter row 1 opens chapter 2.
		BibleActivity matt2 = pick(reader("Gen", 1), 2, 1, 3);
		assertEquals("Matius 2", AppStart.title(matt2));
		assertTrue(AppStart.page(matt2).contains("Suatu hari orang banyak mengikuti guru itu ke atas bukit."));

		AppStart.network(false);
		// Offline, book row 1 is Exodus with its 2 stored chapters.
		BibleActivity exod2 = pick(reader("Gen", 1), 1, 1, 2);
		assertEquals("Keluaran 2", AppStart.title(exod2));
		assertTrue(AppStart.page(exod2).contains("Para pengembara beristirahat seminggu di dekat mata air itu."));
	}

	@Test
	@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
	public void pickingAnotherBookWhileChaptersLoadListsOnlyItsChapters() {
		AppStart.network(false);
		reader("Gen", 1).findViewById(R.id.bible_info_text).performClick();
		BookChapterActivity activity = Robolectric.buildActivity(BookChapterActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		ListView books = (ListView) activity.findViewById(R.id.book_list);
		shadowOf(books).performItemClick(0);
		activity.getTabHost().setCurrentTab(0);
		// A second book is picked while the first book's chapters may still be loading. The list
		// must then hold only Exodus's 2 chapters, not rows from the first load.
		shadowOf(books).performItemClick(1);
		View loading = activity.findViewById(R.id.chapters_list_loading);
		AppStart.idleUntil(() -> loading.getVisibility() == View.GONE);
		ListView list = (ListView) activity.findViewById(R.id.chapter_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Keluaran 2", list.getAdapter().getItem(1).toString());
	}

	@Test
	public void textSizeChangeReloadsReaderWithNewSize() {
		// Marks the tip as seen so it does not cover the reader.
		prefs.edit().putBoolean("tooltip_viewed_reading_view", true).commit();
		BibleActivity reader = reader("Gen", 1);
		// 14px is the default text size.
		assertTrue(AppStart.page(reader).contains("font-size:14px"));
		shadowOf(reader).clickMenuItem(R.id.main_menu_settings);
		ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		ListPreference size = (ListPreference) settings.findPreference("text_size");
		// The listener is called the way the framework would, and the value is stored only if it
		// accepts it.
		if (size.getOnPreferenceChangeListener().onPreferenceChange(size, "xlg")) {
			size.setValue("xlg");
		}
		// Settings finishes itself once the size is changed.
		assertTrue(settings.isFinishing());
		// The result is handed back by hand. The reader then reloads, and "xlg" maps to 22px.
		shadowOf(reader).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
		AppStart.idleUntil(() -> AppStart.page(reader).contains("font-size:22px"));
	}
}
