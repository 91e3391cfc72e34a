/*
 * Drives the account screens and SyncAPIService under Robolectric, checking sign-up, log-in,
 * log-out, settings edits and two-way sync of bookmarks, notes and highlights against the server
 * that StandInServer.use selects. signedInUser creates a user on that server through RestClient
 * and stores its id as the login id, so every later sync in the test runs as that user. The sync
 * helpers start a sync in different ways and wait on different signals: last_sync rising, or the
 * service stopping itself. remote reads back what reached the server, so a test can compare both
 * sides of each sync.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Verse;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: sign up, log in, greeting, wrong password, log out; annotation sync (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Application app;

	@Before
	public void setUp() {
		// Each test gets the application Robolectric builds for it, so preferences and the
		// database start empty here.
		app = RuntimeEnvironment.getApplication();
		// The database is extracted before any activity or LB_DBStore call reads it.
		BibleIs.extractDatabase(app);
		// Called before any RestClient call, so every request in the test goes to the URL
		// StandInServer sets up.
		StandInServer.use(app);
	}

	/**
	 * Sets the field's text directly, with no key events; the tests then check that the sign-up
	 * and log-in buttons become enabled from these texts.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void signUpThenLogInStoresTheIdAndTheAccountScreenGreetsByName() {
		// nanoTime makes the username unique, so a repeat run against the same server does not hit
		// an existing account.
		String name = "ann" + System.nanoTime();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.ButtonSignup).performClick();
		// The intent the sign-up button started is fed to the new activity, so it gets the same
		// extras the app sent.
		AccountSignupActivity signup = Robolectric.buildActivity(AccountSignupActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		type(signup, R.id.SignupFirstName, "Ann");
		type(signup, R.id.SignupLastName, "Lee");
		type(signup, R.id.SignupUsername, name);
		type(signup, R.id.SignupEmail, name + "@example.org");
		type(signup, R.id.SignupPassword, "pass1234");
		assertTrue(signup.findViewById(R.id.ButtonSignupBibleIs).isEnabled());
		signup.findViewById(R.id.ButtonSignupBibleIs).performClick();
		// A successful sign-up ends with result code 314 and leaves the new account's id stored as
		// the login id.
		assertEquals(314, shadowOf(signup).getResultCode());
		String id = BibleIs.getLoginID(app);
		assertNotNull(id);

		// The stored id is cleared so that only the log-in below can bring it back; the assertion
		// after it expects the same id.
		BibleIs.setLoginID(app, null);
		account.findViewById(R.id.ButtonLogin).performClick();
		Intent started = shadowOf(account).getNextStartedActivity();
		AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, started).setup().get();
		type(login, R.id.LoginUsername, name);
		type(login, R.id.LoginPassword, "pass1234");
		assertTrue(login.findViewById(R.id.ButtonLoginBibleIs).isEnabled());
		login.findViewById(R.id.ButtonLoginBibleIs).performClick();
		// The log-in reply arrives in the background, so the test waits until the activity
		// finishes itself.
		AppStart.waitFor(login::isFinishing);
		assertEquals(id, BibleIs.getLoginID(app));
		// Hands the log-in result back to the account screen as if the log-in had returned to it;
		// the account screen then finishes.
		shadowOf(account).receiveResult(started, shadowOf(login).getResultCode(), null);
		assertTrue(account.isFinishing());

		// A fresh account screen reads the stored login id and shows the dashboard instead of the
		// signed-out layout.
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(View.VISIBLE, account.findViewById(R.id.login_dashboard_layout).getVisibility());
		// The greeting joins first and last name and ends with a comma and a space, exactly as
		// asserted.
		assertEquals("Hi, Ann Lee, ", AppStart.text(account, R.id.dashboard_message_1));

		BibleIs.setLoginID(app, null);
		login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
		type(login, R.id.LoginUsername, name);
		// One extra character makes the password wrong: an alert with msg_invalid_password appears
		// and no login id is stored.
		type(login, R.id.LoginPassword, "pass12345");
		login.findViewById(R.id.ButtonLoginBibleIs).performClick();
		// The alert shows only after the background reply, so the test polls for it.
		AppStart.waitFor(() -> AppStart.alert() != null);
		assertEquals(app.getString(R.string.msg_invalid_password), AppStart.alert());
		assertNull(BibleIs.getLoginID(app));
	}

	@Test
	public void logOutLeavesTheSignedOutScreen() {
		signedInUser();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals("Hi, Sync, ", AppStart.text(account, R.id.dashboard_message_1));
		account.findViewById(R.id.ButtonAccountOptions).performClick();
		// Item 0 of the options list opens a confirmation; its positive button confirms the
		// log-out, and idling the main looper runs the work that follows.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(BibleIs.getLoginID(app));
		assertEquals(View.VISIBLE, account.findViewById(R.id.login_signed_out_layout).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.login_dashboard_layout).getVisibility());
	}

	/** The settings screen loads the user in the background, then an edit is saved. */
	@Test
	public void accountSettingsShowTheUserAndSaveAnEdit() {
		String id = signedInUser();
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		// The settings form is filled in the background, so the edit waits until the first name
		// shows the account's "Sync"; the form is then loaded before it is changed.
		AppStart.waitFor(() -> "Sync".equals(AppStart.text(settings, R.id.SetFirstName)));
		type(settings, R.id.SetFirstName, "Ann");
		settings.findViewById(R.id.ButtonSaveAccountSettings).performClick();
		assertEquals(314, shadowOf(settings).getResultCode());
		// Reads the user back from the server, so the assertion checks what was saved there, not
		// what the form shows.
		JSONArray user = RestClient.CallFunction(app, true, false, "users/user", new String[] {"id"}, new String[] {id});
		assertEquals("Ann", ((JSONObject) user.get(0)).getString("first_name"));
	}

	/** A new account on the stand-in, signed in. */
	private String signedInUser() {
		String name = "sync" + System.nanoTime();
		// Creates the account on the server directly, skipping the sign-up screen; the first
		// object of the reply carries its new id.
		JSONArray reply = RestClient.CallFunction(app, true, true, "users/user",
				new String[] {"first_name", "username", "email", "password"},
				new String[] {"Sync", name, name + "@example.org", "secret123"});
		String id = ((JSONObject) reply.get(0)).getString("id");
		BibleIs.setLoginID(app, id);
		return id;
	}

	/** A fresh SyncAPIService that bindService hands to the activities, as after its stopSelf. */
	private SyncAPIService syncService() {
		// One service instance is built here and its binder is registered for bindService, so
		// activities that bind get this instance and the test can inspect it afterwards.
		SyncAPIService service = Robolectric.buildService(SyncAPIService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncAPIService.class),
				service.onBind(null));
		return service;
	}

	/** Presses the Accounts sync button and waits for the sync to finish. */
	private SyncAPIService syncFromAccounts() {
		SyncAPIService service = syncService();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// Runs the work the new activity posted before the sync button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		account.findViewById(R.id.ButtonSync).performClick();
		// The sync counts as finished once last_sync holds a time above zero.
		AppStart.waitFor(() -> prefs().getLong("last_sync", 0) > 0);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; this is the preferences file where the app keeps
		// last_sync.
		return app.getSharedPreferences("bibleis_preferences", 0);
	}

	/**
	 * Builds a verse of the INZNTVN2ET text; bookName is the local name shown in lists and
	 * bookNumber the number LB_DBStore stores it under.
	 */
	private static Verse verse(String book, int bookNumber, int chapter, int verse) {
		Verse v = new Verse();
		v.damId = "INZNTVN2ET";
		v.bookName = book;
		v.bookNumber = bookNumber;
		v.chapterNumber = chapter;
		v.verseNumber = verse;
		v.verse = "text";
		return v;
	}

	private JSONArray remote(String kind, String user) {
		// Fetches all annotations of one kind for the user from the server.
		JSONArray reply = RestClient.CallFunction(app, true, false, "annotations/" + kind,
				new String[] {"user_id"}, new String[] {user});
		// The first object of the reply holds the list under the kind's plural, so "bookmark" is
		// read from "bookmarks".
		return (JSONArray) ((JSONObject) reply.get(0)).get(kind + "s");
	}

	@Test
	public void localBookmarkReachesTheStandInAndARemoteOneReachesTheBookmarkList() {
		String user = signedInUser();
		LB_DBStore.storeBookmark(app, verse("Matius", 40, 1, 1));
		SyncAPIService service = syncFromAccounts();
		// The sync ran as a foreground service with notification id 303 and left the foreground
		// once it ended.
		assertEquals(303, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());
		AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.msg_annotations_synced), ShadowToast.getTextOfLatestToast());
		// After the sync the app broadcasts REFRESH_VERSES, so open screens can reload.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.mitemex.android.in.bibleis.REFRESH_VERSES".equals(i.getAction())));
		JSONArray bookmarks = remote("bookmark", user);
		assertEquals(1, bookmarks.size());
		JSONObject uploaded = (JSONObject) bookmarks.get(0);
		// The local Matius, book 40, reaches the server with book_id "Matt", so the upload turns
		// book numbers into the server's book ids.
		assertEquals("INZNTVN2ET Matt 1:1", uploaded.getString("dam_id") + " " + uploaded.getString("book_id") + " "
				+ uploaded.getString("chapter_id") + ":" + uploaded.getString("verse_id"));

		// Adds a bookmark on the server only, so the next sync must bring it down to this device.
		RestClient.CallFunction(app, true, true, "annotations/bookmark",
				new String[] {"user_id", "dam_id", "book_id", "chapter_id", "verse_id"},
				new String[] {user, "INZNTVN2ET", "John", "3", "2"});
		syncFromAccounts();
		BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = list.getListView();
		assertEquals(2, view.getAdapter().getCount());
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			rows.append(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.search_item_description)).getText()).append(';');
		}
		// The list shows local book names, so the server's John 3:2 appears as "Yohanes 3:2",
		// after Matius 1:1.
		assertEquals("Matius 1:1;Yohanes 3:2;", rows.toString());
	}

	/** Opened while a sync runs and no bookmark is here yet, the list waits and shows what the sync brought. */
	@Test
	public void theBookmarkListOpenedDuringASyncShowsTheSyncedBookmark() throws Exception {
		String user = signedInUser();
		RestClient.CallFunction(app, true, true, "annotations/bookmark",
				new String[] {"user_id", "dam_id", "book_id", "chapter_id", "verse_id"},
				new String[] {user, "INZNTVN2ET", "John", "3", "2"});
		// The base URL of the server, which the gate below forwards to.
		final String standIn = StandInServer.use(app);
		final CountDownLatch hold = new CountDownLatch(1);
		// Each request to the gate waits for the latch, up to 20 seconds, then is forwarded with
		// the same path to the server and its body returned with status 200, so the sync stays
		// running while the list opens.
		HttpServer gate = AppStart.serve(exchange -> {
			try {
				hold.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			AppStart.reply(exchange, 200, new URL(standIn + exchange.getRequestURI()).openStream().readAllBytes());
		});
		try {
			SyncAPIService service = syncService();
			service.sync();
			// Waits until the service reports a running sync, so the list opens in the middle of
			// it.
			AppStart.waitFor(service::isSyncRunning);
			BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// With no bookmark stored yet the list does not finish, as it does with an empty list
			// outside a sync.
			assertFalse(list.isFinishing());

			// The app is pointed back at the server before the held requests are let go, so the
			// later requests of the sync go there directly.
			StandInServer.use(app);
			hold.countDown();
			// The list fills itself once the sync brings the bookmark down; no reopening is
			// needed.
			AppStart.waitFor(() -> list.getListView().getAdapter().getCount() == 1);
			assertFalse(list.isFinishing());
			View row = list.getListView().getAdapter().getView(0, null, list.getListView());
			assertEquals("Yohanes 3:2", AppStart.text(row, R.id.search_item_description));
		} finally {
			// The gate is stopped at once even when an assertion fails, so no later test reaches
			// it.
			gate.stop(0);
		}
	}

	/** Runs the sync a start_sync intent asks for (reader start, annotation saved or deleted). */
	private void syncStartedBy(Intent intent) {
		// The value before the run is kept, so the wait below asks for a newer last_sync and not
		// merely a nonzero one.
		long before = prefs().getLong("last_sync", 0);
		// startCommand(0, 1) delivers the intent with no flags and start id 1, as the system would
		// for a first start.
		Robolectric.buildService(SyncAPIService.class, intent).create().startCommand(0, 1);
		AppStart.waitFor(() -> prefs().getLong("last_sync", 0) > before);
	}

	@Test
	public void countMismatchDeletesHereWhatTheStandInLostAndThereWhatWasDeletedHere() {
		String user = signedInUser();
		LB_DBStore.storeBookmark(app, verse("Matius", 40, 1, 1));
		LB_DBStore.storeBookmark(app, verse("Matius", 40, 1, 2));
		syncFromAccounts();
		// last_sync goes out to the second: let the next sync's fall after these uploads
		long uploaded = prefs().getLong("last_sync", 0) / 1000;
		// Waits into the next whole second, so the delete below falls after the stored last_sync.
		AppStart.waitFor(() -> System.currentTimeMillis() / 1000 > uploaded);
		JSONObject first = (JSONObject) remote("bookmark", user).get(0);
		// The server takes a POST with _method "delete" and the annotation id as a deletion.
		RestClient.CallFunction(app, true, true, "annotations/bookmark", new String[] {"_method", "id"},
				new String[] {"delete", first.getString("id")});

		// fewer there than here: the one the stand-in lost goes here too
		syncStartedBy(new Intent(app, SyncAPIService.class).putExtra("start_sync", true));
		// The key set shows the local book name with chapter and verse; only the bookmark the
		// server still has remains.
		assertEquals("[Matius 1:2]", LB_DBStore.getBookmarksMap(app).keySet().toString());

		// more there than here: the one deleted from the bookmark list goes there too
		BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A long press on row 0 asks for confirmation; started services are cleared first, so the
		// next one taken is the one the deletion starts.
		list.onItemLongClick(list.getListView(), null, 0, 0);
		shadowOf(app).clearStartedServices();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the sync the deletion asked for, with the intent it started.
		syncStartedBy(shadowOf(app).getNextStartedService());
		// Neither bookmark is left on the server: one was deleted there and the other deleted here
		// and then sent.
		assertEquals(0, remote("bookmark", user).size());
	}

	@Test
	public void notesAndHighlightsTravelBothWays() {
		String user = signedInUser();
		LB_DBStore.storeNote(app, verse("Matius", 40, 2, 1), "my note", "");
		LB_DBStore.storeNote(app, verse("Matius", 40, 2, 2), "", "#CDEA69");
		LB_DBStore.storeNote(app, verse("Matius", 40, 2, 3), "", "#FFFFFF"); // white: no highlight, not sent
		syncFromAccounts();
		// The note text is uploaded as it was typed.
		assertEquals("my note", ((JSONObject) remote("note", user).get(0)).getString("note"));
		JSONArray highlights = remote("highlight", user);
		assertEquals(1, highlights.size());
		// The stored colour #CDEA69 reaches the server as the name "green", and the white entry is
		// not sent, so only one highlight exists.
		assertEquals("green", ((JSONObject) highlights.get(0)).getString("color"));

		RestClient.CallFunction(app, true, true, "annotations/note",
				new String[] {"user_id", "dam_id", "book_id", "chapter_id", "verse_id", "note"},
				new String[] {user, "INZNTVN2ET", "Mark", "1", "4", "from elsewhere"});
		RestClient.CallFunction(app, true, true, "annotations/highlight",
				new String[] {"user_id", "dam_id", "book_id", "chapter_id", "verse_id", "color"},
				new String[] {user, "INZNTVN2ET", "Mark", "1", "5", "pink"});
		syncFromAccounts();
		// The server's Mark is stored locally as book number 41.
		assertEquals("from elsewhere", LB_DBStore.getNote(app, "INZNTVN2ET", 41, 1, 4));
		// The server's "pink" comes down as #F663A6 in the colour map, keyed by verse number 5.
		assertEquals("#F663A6", LB_DBStore.getNoteColors(app, "INZNTVN2ET", 41, 1).get(5));
	}

	/** Runs one sync a start_sync intent asks for, to its end. */
	private void syncOnce() {
		SyncAPIService service = Robolectric.buildService(SyncAPIService.class,
				new Intent(app, SyncAPIService.class).putExtra("start_sync", true)).create().startCommand(0, 1).get();
		// Waits for the service to stop itself rather than for last_sync, because a failed sync
		// leaves last_sync at zero.
		AppStart.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** An upload the stand-in refuses (no book id here for book 99) fails the sync though a later one succeeds. */
	@Test
	public void aFailedUploadAmongOthersLeavesLastSyncUnset() {
		signedInUser();
		// Book 99 has no server book id, so this upload is refused while the Matius one goes
		// through.
		LB_DBStore.storeBookmark(app, verse("Ayub", 99, 1, 1));
		LB_DBStore.storeBookmark(app, verse("Matius", 40, 1, 1));
		syncOnce();
		// One refused upload is enough for last_sync to stay zero.
		assertEquals(0, prefs().getLong("last_sync", 0));

		// The same pattern is repeated with notes in place of bookmarks, with the same result.
		LB_DBStore.deleteBookmark(app, verse("Ayub", 99, 1, 1));
		LB_DBStore.storeNote(app, verse("Ayub", 99, 1, 1), "a", "");
		LB_DBStore.storeNote(app, verse("Matius", 40, 1, 1), "b", "");
		syncOnce();
		assertEquals(0, prefs().getLong("last_sync", 0));
	}

	/** A remote bookmark in a book without verse data is skipped; a second run of a bound service saves nothing of the first. */
	@Test
	public void aSecondSyncOfTheSameServiceKeepsADeletedBookmarkDeleted() {
		String user = signedInUser();
		// "Zzz" is a book with no verse data here, so the sync skips it and keeps only the John
		// bookmark.
		for (String book : new String[] {"Zzz", "John"}) {
			RestClient.CallFunction(app, true, true, "annotations/bookmark",
					new String[] {"user_id", "dam_id", "book_id", "chapter_id", "verse_id"},
					new String[] {user, "INZNTVN2ET", book, "3", "2"});
		}
		long made = System.currentTimeMillis() / 1000;
		// Waits into the next whole second, so the sync's last_sync falls after both bookmarks
		// were made.
		AppStart.waitFor(() -> System.currentTimeMillis() / 1000 > made);
		SyncAPIService service = syncService();
		service.sync();
		AppStart.waitFor(() -> prefs().getLong("last_sync", 0) > 0);
		assertEquals("[Yohanes 3:2]", LB_DBStore.getBookmarksMap(app).keySet().toString());

		// Deletes the synced bookmark on this device only; the second sync on the same service
		// must not bring it back.
		LB_DBStore.deleteBookmark(app, LB_DBStore.getBookmarks(app).get(0));
		long first = prefs().getLong("last_sync", 0);
		// Waits for the clock to pass the first last_sync, so the wait below can tell the second
		// sync's value from the first.
		AppStart.waitFor(() -> System.currentTimeMillis() > first);
		service.sync();
		AppStart.waitFor(() -> prefs().getLong("last_sync", 0) > first);
		assertTrue(LB_DBStore.getBookmarks(app).isEmpty());
	}

	/** A login id the stand-in does not know: the sync fails, so the next one sends everything again. */
	@Test
	public void aSyncTheStandInRefusesLeavesLastSyncUnset() {
		// An id the server does not know makes the sync fail, so last_sync stays zero.
		BibleIs.setLoginID(app, "999999");
		LB_DBStore.storeBookmark(app, verse("Matius", 40, 1, 1));
		syncOnce();
		assertEquals(0, prefs().getLong("last_sync", 0));
	}
}
