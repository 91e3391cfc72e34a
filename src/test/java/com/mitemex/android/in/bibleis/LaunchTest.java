package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Launch and read a chapter: the launcher's first-run setup, then the reading screen offline on the
 * bundled text and online against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Application app;
	/**
	 * The app's preferences file. Launch writes the chosen version, book and chapter here.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandInServer.use(app);
		prefs = app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void offlineLaunchShowsBundledChapter() {
		AppStart.network(false);
		BibleActivity reader = AppStart.launch();
		assertEquals("Kejadian 1", AppStart.title(reader));
		assertTrue(AppStart.page(reader).contains("Pada pagi hari matahari terbit di atas bukit yang sunyi."));
		// Launch also writes the bundled font to app file storage; a non-empty file shows the copy
		// happened.
		assertTrue(app.getFileStreamPath("DejaVuSans.ttf").length() > 0);
	}

	@Test
	public void onlineFirstLaunchPicksDefaultVersionAndReadsMatthew1FromServer() {
		AppStart.network(true);
		BibleActivity reader = AppStart.launch();
		assertEquals("Matius 1", AppStart.title(reader));
		assertTrue(AppStart.page(reader).contains("Seorang guru tinggal di sebuah kota kecil dekat laut."));
		// The flag is set once the default version has been picked on first launch.
		assertTrue(prefs.getBoolean("init_bible_selected", false));
	}

	@Test
	public void offlineSavedChapterNotStoredFallsBackToFirstStoredChapter() {
		// The saved position is Matt 2 in a version that has no stored text while offline, so
		// launch must fall back.
		AppStart.readAt("INZNTVN2ET", "Matt", 2);
		AppStart.network(false);
		BibleActivity reader = AppStart.launch();
		// The first stored book; the store orders by book only, so any of its chapters may come first.
		int chapter = prefs.getInt("chapter_number", 0);
		assertEquals("Gen", prefs.getString("book_id", null));
		assertEquals("Kejadian " + chapter, AppStart.title(reader));
		// The expected text is the first stored verse of whichever chapter was chosen, because the
		// chapter number is not fixed.
		JSONObject verse = (JSONObject) LB_DBStore.getVerses(app, "INZNTVO2ET", "Gen", chapter).get(0);
		assertTrue(AppStart.page(reader).contains(verse.getString("verse_text")));

		// The service was moved there too, so the next chapter follows the one shown.
		reader.findViewById(R.id.player_btn_next).performClick();
		AppStart.idleUntil(() -> AppStart.shows(reader, "Kejadian " + (chapter + 1)));
	}

	@Test
	public void offlineNoticeCancelledClosesAndVersionNotDownloadedOpensDownloads() {
		AppStart.network(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog notice = waitForNotice();
		// Cancelling the notice finishes the launcher, and no other screen is started.
		notice.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Saving a version that has not been downloaded makes the notice offer its neutral button,
		// which leads to DownloadsActivity.
		prefs.edit().putString("dam_id", "INZDRAN1ET").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitForNotice().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
	}

	private static AlertDialog waitForNotice() {
		// Posted work keeps running until the newest alert dialog exists and is showing, so the
		// test does not act on a dialog before it is displayed.
		AppStart.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
