package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.MessageCheckReceiver;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 8: pick a language and a version, a version's copyright, and the background refresh of
 * the language list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
public class VersionsTest {

	// Fetched again in every setUp.
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Must run before any picker is built, so the tabs fetch from the URL it writes.
		StandInServer.use(app);
		BibleIs.extractDatabase(app);
		AppStart.readAt("INZNTVO2ET", "Gen", 1);
	}

	// With English removed, the language list holds one entry until the refresh stores the second.
	// Picking English then lists its single ESV version, whose cell opens the reader on an ENGESV
	// dam_id that shows that version's text.
	@Test
	public void refreshAddsTheSecondLanguageWhoseVersionOpensInTheReader() {
		forgetEnglish();
		VersionsActivity versions = loaded(Robolectric.buildActivity(VersionsActivity.class).setup().get());
		// Tab 0 is the language tab. Switching to it starts its load, so loaded is called again.
		versions.getTabHost().setCurrentTab(0);
		loaded(versions);
		final ListView languages = (ListView) versions.findViewById(R.id.language_list);

		refreshLanguages();
		// A count of 2 means the refresh has stored English and the list has picked it up.
		AppStart.pollUntil(() -> languages.getAdapter().getCount() == 2);
		// performItemClick takes the row's position in the cursor. position finds it by
		// language_name and returns -1 if the name is missing.
		languages.performItemClick(null, position(languages, "English"), 0);
		loaded(versions);

		ListView list = (ListView) versions.findViewById(R.id.versions_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ESV", ((TextView) row.findViewById(R.id.version_code)).getText().toString());
		row.findViewById(R.id.version_cell).performClick();
		Intent reader = nextActivity();
		assertEquals(BibleActivity.class.getName(), reader.getComponent().getClassName());

		// The reader is built only after the Bible service is bound.
		AppStart.bindBibleService();
		BibleActivity bible = Robolectric.buildActivity(BibleActivity.class, reader).setup().get();
		final WebView web = (WebView) bible.findViewById(R.id.bible_webview);
		// The page is loaded asynchronously, so the poll waits for the first loadDataWithBaseURL
		// call before its data is read.
		AppStart.pollUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
				.contains("In the morning the sun rose over the quiet hills."));
		assertTrue(app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE)
				.getString("dam_id", "").startsWith("ENGESV"));
	}

	// No refresh runs here: opening the language tab alone stores and lists both languages, and
	// picking English makes the versions tab fetch that language's versions.
	@Test
	public void theTabsFetchTheLanguagesAndThePickedLanguagesVersions() {
		forgetEnglish();
		VersionsActivity versions = loaded(Robolectric.buildActivity(VersionsActivity.class).setup().get());
		TabHost tabs = versions.getTabHost();
		tabs.setCurrentTab(0);
		loaded(versions);
		// The tab's load stores the stand-in's languages and, with no filter, lists them when it ends.
		ListView languages = (ListView) versions.findViewById(R.id.language_list);
		assertEquals(2, languages.getAdapter().getCount());

		// Only the language's name is stored yet; the versions tab fetches its versions.
		languages.performItemClick(null, position(languages, "English"), 0);
		loaded(versions);
		ListView list = (ListView) versions.findViewById(R.id.versions_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("ESV", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.version_code)).getText().toString());
	}

	// Spinner item 0 is Audio with its (P) mark. Selecting item 1 switches the OT section to the
	// text mark with two organisation rows. A hand-made NT entry then checks the NT section
	// separately, and the holder row opens its page only after a confirm dialog.
	@Test
	public void copyrightShowsTheVersionsMarkAndHolderAndAsksBeforeLeaving() {
		VersionsActivity versions = loaded(Robolectric.buildActivity(VersionsActivity.class).setup().get());
		ListView list = (ListView) versions.findViewById(R.id.versions_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_copyrights).performClick();
		CopyrightActivity copyright = Robolectric
				.buildActivity(CopyrightActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		final Spinner media = (Spinner) copyright.findViewById(R.id.SpinnerCopyright);
		AppStart.pollUntil(() -> media.getAdapter() != null);
		assertEquals("Audio", media.getSelectedItem());
		assertEquals("(P) 2013 Rekaman Contoh",
				((TextView) copyright.findViewById(R.id.txt_ot_copyright)).getText().toString());
		media.setSelection(1);
		// Idling delivers the selection change, after which the OT text is read again.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("\u00a9 2013 Lembaga Contoh",
				((TextView) copyright.findViewById(R.id.txt_ot_copyright)).getText().toString());
		LinearLayout organizations = (LinearLayout) copyright.findViewById(R.id.layout_ot_orgs);
		assertEquals(2, organizations.getChildCount());
		// The New Testament sections show the NT text's own copyright.
		JSONObject nt = new JSONObject();
		// The mark is given as an HTML entity, and the expected text shows it decoded to ©.
		nt.put("mark", "&copy; 2014 Lembaga Lain");
		JSONArray metadata = new JSONArray();
		metadata.add(nt);
		// Keyed by the New Testament dam id; showCopyrightInfo(false) then redraws the sections
		// from this map.
		copyright.m_copyright_data.put("INZNTVN2ET", metadata);
		copyright.showCopyrightInfo(false);
		assertEquals("\u00a9 2014 Lembaga Lain", AppStart.text(copyright, R.id.txt_nt_copyright));
		// The entry has no organisations, so the NT organisation block is hidden, while the OT
		// text and its two rows stay as they were.
		assertEquals(View.GONE, copyright.findViewById(R.id.layout_nt_orgs).getVisibility());
		assertEquals("\u00a9 2013 Lembaga Contoh", AppStart.text(copyright, R.id.txt_ot_copyright));
		assertEquals(2, organizations.getChildCount());
		View holder = organizations.getChildAt(0);
		assertEquals("Lembaga Contoh", ((TextView) holder.findViewById(R.id.org_title)).getText().toString());
		View licensor = organizations.getChildAt(1);
		// A row without a link shows an invisible icon and takes no clicks.
		assertEquals(View.INVISIBLE, licensor.findViewById(R.id.link_icon).getVisibility());
		assertFalse(licensor.hasOnClickListeners());

		holder.performClick();
		AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNull(shadowOf(app).getNextStartedActivity());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page is the server's base URL plus the organisation path. use returns the same base
		// URL on a repeated call.
		assertEquals(StandInServer.use(app) + "/org/lembaga-contoh", browser.getDataString());
	}

	// The filter field narrows the language list: "indo" leaves one row. "Zzz" matches none, and
	// once the reload ends the adapter is empty rather than still holding the old rows.
	@Test
	public void prefixMatchingNoLanguageLeavesTheListEmpty() {
		VersionsActivity versions = loaded(Robolectric.buildActivity(VersionsActivity.class).setup().get());
		versions.getTabHost().setCurrentTab(0);
		ListView languages = (ListView) versions.findViewById(R.id.language_list);
		EditText filter = (EditText) versions.findViewById(R.id.language_list_submit);
		filter.setText("indo");
		assertEquals(1, languages.getAdapter().getCount());
		filter.setText("Zzz");
		loaded(versions);
		assertEquals(0, languages.getAdapter().getCount());
	}

	// When the picker is reached from Downloads' download-more button, a version cell starts
	// DownloadSegmentedActivity with a language extra holding the version's dam id. It finishes
	// the picker instead of opening the reader.
	@Test
	public void fromDownloadsAVersionOpensTheDownloadScreen() {
		DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		downloads.findViewById(R.id.button_download_more).performClick();
		VersionsActivity versions = loaded(Robolectric
				.buildActivity(VersionsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
		ListView list = (ListView) versions.findViewById(R.id.versions_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.version_cell).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadSegmentedActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("language").contains("INZNTVO2ET"));
		assertTrue(versions.isFinishing());
	}

	// Offline, the picker finishes as soon as it is built and starts the reader.
	@Test
	public void offlineTheScreenGoesBackToTheReader() {
		AppStart.network(false);
		VersionsActivity versions = loaded(Robolectric.buildActivity(VersionsActivity.class).setup().get());
		assertTrue(versions.isFinishing());
		assertEquals(BibleActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// The screen goes offline between a stop and a restart, so the resume finishes it. The
	// following pause, stop and destroy must then complete without an exception, even though
	// unbindService now throws for an unbound connection.
	@Test
	public void stoppedAgainAfterAnOfflineResumeTheScreenClosesCleanly() {
		AppStart.bindBibleService();
		ActivityController<VersionsActivity> controller = Robolectric.buildActivity(VersionsActivity.class).setup();
		loaded(controller.get());
		controller.pause().stop();
		AppStart.network(false);
		controller.restart().start().resume();
		assertTrue(controller.get().isFinishing());
		// As on a device, unbinding a connection that is no longer bound throws.
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		controller.pause().stop().destroy();
	}

	// A language given only a family name and iso code is still stored, with an empty string
	// rather than null in language_name_english.
	@Test
	public void aLanguageWithoutAnEnglishNameIsStored() {
		JSONObject language = new JSONObject();
		language.put("language_family_name", "Basa Jawa");
		language.put("language_family_iso", "jav");
		JSONArray languages = new JSONArray();
		languages.add(language);
		LB_DBStore.storeLanguages(app, languages);
		SQLiteDatabase db = new LB_DBStore.DatabaseHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT language_name_english FROM language_table WHERE language_name=?",
				new String[] {"Basa Jawa"});
		assertTrue(c.moveToFirst());
		assertEquals("", c.getString(0));
		c.close();
		db.close();
	}

	/** Leaves the default database's English volumes out of the language list, as before a refresh stored them. */
	private void forgetEnglish() {
		// Deletes through the helper's writable database, so the next language load starts with
		// English absent.
		SQLiteDatabase db = new LB_DBStore.DatabaseHelper(app).getWritableDatabase();
		db.delete("language_table", "language_name=?", new String[] {"English"});
		db.close();
	}

	/** The alarm that startLanguageUpdate arms fires into the receiver, which starts the service. */
	private void refreshLanguages() {
		// Arms the language-update alarm. Its saved intent is then sent straight into
		// MessageCheckReceiver instead of waiting for the alarm time.
		BibleIs.startLanguageUpdate(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		new MessageCheckReceiver().onReceive(app, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		// The last started service intent is the one the receiver just sent, and create plus
		// startCommand run it inside the test.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Robolectric.buildService(BibleService.class, started.get(started.size() - 1)).create().startCommand(0, 1);
	}

	/** Waits until the tabs' loads have ended. */
	private static VersionsActivity loaded(VersionsActivity versions) {
		// Both progress views being GONE means both tab loads have ended; the poll repeats the
		// check until then.
		View progress = versions.findViewById(R.id.version_loading_progress);
		View languages = versions.findViewById(R.id.language_list_loading);
		AppStart.pollUntil(() -> progress.getVisibility() == View.GONE && languages.getVisibility() == View.GONE);
		return versions;
	}

	private Intent nextActivity() {
		final Intent[] next = new Intent[1];
		// The intent is assigned inside the lambda through a one-element array, because a lambda
		// can capture only effectively final locals. Each getNextStartedActivity call removes the
		// intent it returns.
		AppStart.pollUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private static int position(ListView list, String languageName) {
		// Walks the adapter's own cursor and leaves it moved to the matching row, or to the last
		// row when none matches, in which case it returns -1.
		Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getString(c.getColumnIndex("language_name")).equals(languageName)) {
				return i;
			}
		}
		return -1;
	}
}
