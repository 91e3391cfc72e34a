package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.GetMessagesTask;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 14: update messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandInServer.use(app);
		BibleIs.extractDatabase(app);
		AppStart.network(true);
	}

	@Test
	public void messagesListNewestFirstAndAnOpenedOneShowsItsBodyAndTurnsRead() {
		UpdatesActivity updates = openMessagesFromTheMenu();
		ListView list = updates.getListView();
		assertEquals("Film baru", title(list, 0));
		assertEquals("Selamat datang", title(list, 1));
		// The newest message is unread at first, so its unread icon shows.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_message_unread_icon).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(updates).getNextStartedActivity();
		MessageViewerActivity viewer = Robolectric.buildActivity(MessageViewerActivity.class, open).setup().get();
		assertEquals("Film baru", ((TextView) viewer.findViewById(R.id.updates_title)).getText().toString());
		// The body is read from the data last loaded into the WebView, not from text views.
		String body = shadowOf((WebView) viewer.findViewById(R.id.message_webview)).getLastLoadData().data;
		assertTrue(body, body.contains("Dua film contoh sekarang tersedia dari menu Film."));
		// Row views are rebuilt from the adapter, so they reflect the read state after opening:
		// only the opened message loses its icon.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.img_message_unread_icon).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_message_unread_icon).getVisibility());
	}

	@Test
	public void aLongPressAsksAndThenDeletesTheMessage() {
		UpdatesActivity updates = openMessagesFromTheMenu();
		final ListView list = updates.getListView();
		// The long press is sent straight to the listener, with the row view and 1 as both
		// position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Film baru", title(list, 0));
		// The message is removed from the store as well as from the list.
		assertEquals(1, LB_DBStore.getMessageIds(app).size());

		// Opened again, the stand-in still serves the deleted message; it stays gone.
		final ListView again = openMessagesFromTheMenu(1).getListView();
		assertEquals("Film baru", title(again, 0));
		assertEquals(1, LB_DBStore.getMessageIds(app).size());
	}

	@Test
	public void withNoMessagesTheEmptyTextShows() {
		// Offline, the list shows only stored messages, and this database holds none, so the empty
		// view appears.
		AppStart.network(false);
		UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
		final ListView list = updates.getListView();
		idleUntil(() -> list.getAdapter() != null);
		TextView empty = (TextView) updates.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(updates.getString(R.string.msg_no_messages), empty.getText().toString());
	}

	@Test
	public void aBackgroundCheckThatFindsNewMessagesPostsANotificationThatOpensMessages() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs the background check directly with the same arguments both times. Its notification
		// is looked up under id 204.
		new GetMessagesTask(app).execute((Integer) (-1), (Boolean) true);
		idleUntil(() -> shadowOf(manager).getNotification(204) != null);
		Intent opens = shadowOf(shadowOf(manager).getNotification(204).contentIntent).getSavedIntent();
		assertEquals(UpdatesActivity.class.getName(), opens.getComponent().getClassName());

		// The second run finds nothing newer than what the first stored, so it posts no
		// notification even after the first one is cleared.
		manager.cancelAll();
		final GetMessagesTask again = new GetMessagesTask(app);
		again.execute((Integer) (-1), (Boolean) true);
		idleUntil(() -> again.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertNull(shadowOf(manager).getNotification(204));
	}

	@Test
	public void twoMessagesSentAtTheSameTimeAreBothListed() {
		AppStart.network(false);
		LB_DBStore.storeMessage(app, 71, "Satu", "", "<p>1</p>", 1577836800000L, false);
		// Both messages have an identical send time; each must still get its own row.
		LB_DBStore.storeMessage(app, 72, "Dua", "", "<p>2</p>", 1577836800000L, false);
		final ListView list = Robolectric.buildActivity(UpdatesActivity.class).setup().get().getListView();
		idleUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
	}

	/** The check asks by send date, then by update date, both from the last check (2020-01-01 here). */
	@Test
	public void bothQueriesOfACheckAskFromTheLastCheck() throws Exception {
		// The server handler runs on its own thread while the test thread reads the list, hence a
		// thread-safe list.
		final List<String> queries = new CopyOnWriteArrayList<String>();
		HttpServer server = AppStart.serve(exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// Replies with an empty update list, so each query completes with nothing to store.
			AppStart.reply(exchange, 200, "[{\"fcbh_updates\":[]}]".getBytes("UTF-8"));
		});
		try {
			// The last-check time both queries must use as their lower bound.
			app.getSharedPreferences("bibleis_preferences", 0).edit().putLong("last_update_check", 1577836800000L).commit();
			final GetMessagesTask task = new GetMessagesTask(app);
			task.execute((Integer) (-1), (Boolean) false);
			idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		} finally {
			server.stop(0);
		}
		// Exactly two requests are expected, in order: the query by send date, then the query by
		// update date.
		assertEquals(2, queries.size());
		assertTrue(queries.toString(), queries.get(0).contains("sent=2020-01-01+00:00:00"));
		assertTrue(queries.toString(), queries.get(1).contains("updated=2020-01-01+00:00:00"));
	}

	/** Picks Messages in the options menu of the programs screen and waits for the list. */
	private UpdatesActivity openMessagesFromTheMenu() {
		return openMessagesFromTheMenu(2);
	}

	/** Picks Messages in the options menu and waits for the fetch to end and the list to hold count rows. */
	private UpdatesActivity openMessagesFromTheMenu(final int count) {
		// The messages menu item must be enabled before it is selected.
		ProgramsActivity from = Robolectric.buildActivity(ProgramsActivity.class).setup().get();
		Menu menu = AppStart.menu(from);
		assertTrue(menu.findItem(R.id.main_menu_messages).isEnabled());
		from.onOptionsItemSelected(menu.findItem(R.id.main_menu_messages));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class, next).setup().get();
		final ListView list = updates.getListView();
		// Waiting for the expected row count also covers the fetch, which updates the list after
		// the adapter first appears.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return updates;
	}

	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	private static String title(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_message_title)).getText().toString();
	}

	private static void idleUntil(BooleanSupplier done) {
		// At most 300 rounds of idling plus a 20 ms sleep give a limit of about 6 seconds. The
		// sleep lets background threads progress.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked so the wait stops at once.
				throw new RuntimeException(e);
			}
		}
		// If the condition never held, the test fails here.
		assertTrue(done.getAsBoolean());
	}
}
