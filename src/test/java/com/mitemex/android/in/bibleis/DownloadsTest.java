package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Issue 9: download a version's text and chapter audio; list, open and delete downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/** Colour of a row whose download is complete. */
	private static final int DOWNLOADED = 0xff3688d4;

	/**
	 * The application, set fresh in setUp.
	 */
	private Application app;
	/**
	 * The single DownloadService that both the screens and the tests talk to.
	 */
	private DownloadService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandInServer.use(app);
		BibleIs.extractDatabase(app);
		// Refreshes the table so the English versions the tests download are listed.
		BibleIs.updateLanguageTable(app);
		// The tests download the English version: its shipped text is deleted first, as Downloads deletes a version.
		LB_DBStore.deleteBible(app, "ENGESVO2ET");
		// The reader stays on INZNTVO2ET, so the English version is not the one being read.
		AppStart.readAt("INZNTVO2ET", "Gen", 1);
		service = Robolectric.buildService(DownloadService.class).create().get();
		// Binding screens receive this instance, so work queued from a screen can be watched
		// through the service field.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(new Intent(app, DownloadService.class)));
	}

	@Test
	public void textDownloadStoresTheChaptersAndTheReaderShowsThemOffline() {
		DownloadSegmentedActivity screen = openDownloadScreen("ENGESVO2ET");
		ListView text = list(screen, R.id.text_downloads_list);
		assertEquals("Old Testament", name(text, 0).getText().toString());
		text.getAdapter().getView(0, null, text).findViewById(R.id.item_download_button).performClick();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 204 appearing marks the end of the text download; its title says whether
		// the download completed.
		AppStart.pollUntil(() -> shadowOf(notifications).getNotification(204) != null);
		assertEquals(5, LB_DBStore.getNLocalChapters(app, "ENGESVO2ET"));
		assertEquals("Download complete", shadowOf(shadowOf(notifications).getNotification(204)).getContentTitle());
		// A finished row is drawn in DOWNLOADED.
		assertEquals(DOWNLOADED, name(text, 0).getCurrentTextColor());

		AppStart.network(false);
		AppStart.readAt("ENGESVO2ET", "Exod", 2);
		// The reader binds BibleService, so a service has to be registered before the reader is
		// built.
		AppStart.bindBibleService();
		BibleActivity reader = Robolectric.buildActivity(BibleActivity.class).setup().get();
		WebView web = (WebView) reader.findViewById(R.id.bible_webview);
		// Offline, any page load at all must have come from the stored text.
		AppStart.pollUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
				.contains("The travellers rested for a week beside the spring."));
	}

	@Test
	public void audioDownloadStoresTheFileAndThePlayerUsesIt() {
		DownloadSegmentedActivity screen = openDownloadScreen("ENGESVO2ET");
		// Opening the screen shows the data warning; ticking its box stores show_data_warning as
		// false.
		ShadowDialog.getLatestDialog().findViewById(R.id.chk_data_warning).performClick();
		assertFalse(app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE)
				.getBoolean("show_data_warning", true));
		ListView audio = list(screen, R.id.audio_downloads_list);
		assertEquals("Genesis 1", name(audio, 0).getText().toString());
		audio.getAdapter().getView(0, null, audio).findViewById(R.id.item_download_button).performClick();

		// The first broadcast sent reports the end of the audio download.
		AppStart.pollUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent done = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.mitemex.android.in.bibleis.AUDIO_DOWNLOAD_COMPLETE", done.getAction());
		assertEquals("Gen", done.getStringExtra("book_id"));
		// The audio id's stored file name is resolved under the app directory's Audio folder; a
		// non-empty file means the bytes were written.
		String file = BibleIs.GetAppDir() + "Audio/" + LB_DBStore.getAudioFile(app, "ENGESVO2DA", "Gen", 1);
		assertTrue(new File(file).length() > 0);
		AppStart.pollUntil(() -> name(audio, 0).getCurrentTextColor() == DOWNLOADED);

		AppStart.network(false);
		app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("dam_id", "ENGESVO2ET").commit();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(60000, 0));
		// One-element array so the listener lambda can hand the shadow back.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		BibleService bible = Robolectric.buildService(BibleService.class,
				new Intent(app, BibleService.class).putExtra("play_button_pressed", true)).create().startCommand(0, 1).get();
		assertTrue(bible.isPlaying());
		assertEquals(DataSource.toDataSource(file), player[0].getDataSource());
	}

	@Test
	public void editModeDeletesOneAudioChapterAndATestamentsText() {
		// Queues directly on the service, without a screen: one audio chapter plus the whole text.
		service.queueDownload("ENGESVO2DA", "Gen", 1);
		service.queueDownload("ENGESVO2ET");
		service.startTextDownloads();
		AppStart.pollUntil(() -> LB_DBStore.getLanguageInformationByDamId(app, "ENGESVO2ET").isDownloaded
				&& !service.isCurrentlyDownloading());
		File file = new File(BibleIs.GetAppDir() + "Audio/" + LB_DBStore.getAudioFile(app, "ENGESVO2DA", "Gen", 1));
		assertTrue(file.exists());
		DownloadSegmentedActivity screen = openDownloadScreen("ENGESVO2ET");
		ListView audio = list(screen, R.id.audio_downloads_list);
		ListView text = list(screen, R.id.text_downloads_list);
		// Edit mode shows the delete buttons on the rows.
		screen.findViewById(R.id.button_edit_downloads).performClick();

		View gen1 = audio.getAdapter().getView(0, null, audio);
		assertEquals(View.VISIBLE, gen1.findViewById(R.id.download_item_delete_button).getVisibility());
		gen1.findViewById(R.id.download_item_delete_button).performClick();
		confirm();
		assertFalse(file.exists());
		// An empty stored name means the audio row was removed from the database as well as from
		// disk.
		assertEquals("", LB_DBStore.getAudioFile(app, "ENGESVO2DA", "Gen", 1));

		text.getAdapter().getView(0, null, text).findViewById(R.id.download_item_delete_button).performClick();
		confirm();
		// Text deletion finishes in the background, hence polling for zero chapters.
		AppStart.pollUntil(() -> LB_DBStore.getNLocalChapters(app, "ENGESVO2ET") == 0);
	}

	@Test
	public void aChapterWithoutAudioFailsWithANetworkError() {
		// Chapter 9 has no audio, so the download ends in a NETWORK_ERROR broadcast, no stored
		// file name, and the canceled title on notification 204.
		service.queueDownload("ENGESVO2DA", "Gen", 9);
		AppStart.pollUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals("com.mitemex.android.in.bibleis.NETWORK_ERROR", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("", LB_DBStore.getAudioFile(app, "ENGESVO2DA", "Gen", 9));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.msg_bible_download_canceled),
				shadowOf(shadowOf(notifications).getNotification(204)).getContentTitle());
	}

	@Test
	public void resumingAPartlyStoredTextFetchesOnlyTheMissingChapters() {
		// Stores the book list and then only Genesis 1 and 2, leaving the text partly downloaded.
		LB_DBStore.storeBooks(app, RestClient.CallFunction(app, "library/book", new String[] {"dam_id"},
				new String[] {"ENGESVO2ET"}));
		storeChapter("Gen", 1);
		storeChapter("Gen", 2);
		DownloadSegmentedActivity screen = openDownloadScreen("ENGESVO2ET");
		ListView text = list(screen, R.id.text_downloads_list);
		View pause = text.getAdapter().getView(0, null, text).findViewById(R.id.download_item_pause_button);
		// The first tap starts the download of the remaining chapters.
		pause.performClick();
		// A second tap on the same button, before the row is drawn again, pauses the download.
		pause.performClick();
		AppStart.pollUntil(() -> !service.isCurrentlyDownloading());
		// Stopped before all 5 chapters were stored.
		assertTrue(LB_DBStore.getNLocalChapters(app, "ENGESVO2ET") < 5);

		// A third tap resumes the download, which must reach all 5 chapters.
		pause.performClick();
		AppStart.pollUntil(() -> name(text, 0).getCurrentTextColor() == DOWNLOADED);
		assertEquals(5, LB_DBStore.getNLocalChapters(app, "ENGESVO2ET"));
		// A newly opened screen reads the finished state from storage and shows the row as
		// downloaded.
		assertEquals(DOWNLOADED, name(list(openDownloadScreen("ENGESVO2ET"), R.id.text_downloads_list), 0)
				.getCurrentTextColor());
	}

	@Test
	public void aSecondQueuedTextKeepsTheServiceRunningUntilItEnds() throws Exception {
		LB_DBStore.deleteBible(app, "ENGESVN2ET");
		boolean[] stoppedDuringSecond = new boolean[1];
		// Registers through the binder's interface, the same path a screen uses, to watch the
		// progress callbacks.
		IBibleDownloadService.Stub.asInterface(service.onBind(new Intent(app, DownloadService.class)))
				.registerTextDownloadCallback(new IDownloadTextActivityCallback.Stub() {
					public void updateProgress(String damId, int chapters, int maxChapters, int books, int maxBooks) {
						// Flags any progress report for the second text that arrives after the
						// service has stopped itself; the |= keeps a single true.
						stoppedDuringSecond[0] |= damId.equals("ENGESVO2ET") && shadowOf(service).isStoppedBySelf();
					}

					public void downloadComplete(String damId, int result) {
					}

					public void deleteBible(String damId, boolean dialog) {
					}
				});
		// Two texts queued back to back; the service must stop only after the second one ends.
		service.queueDownload("ENGESVN2ET");
		service.queueDownload("ENGESVO2ET");
		service.startTextDownloads();
		AppStart.pollUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(5, LB_DBStore.getNLocalChapters(app, "ENGESVO2ET"));
		assertFalse(stoppedDuringSecond[0]);
	}

	@Test
	public void cancelsBeforeAnyQueueAndAFailedBookListEndWithoutACrash() throws Exception {
		// Cancelling and pausing with nothing queued must not throw.
		service.cancelDownload("ENGESVO2DA", "Gen", 1);
		service.cancelDownload("ENGESVO2ET");
		service.pauseDownload("ENGESVO2ET");
		int port;
		// The socket is closed when the try block ends, leaving a port with nothing listening, so
		// the book list request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("api_base_url", "http://localhost:" + port).commit();
		service.queueDownload("ENGESVO2ET");
		service.startTextDownloads();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppStart.pollUntil(() -> shadowOf(notifications).getNotification(204) != null);
		// A failed book list ends with the canceled title on notification 204 and no stored
		// chapters.
		assertEquals(app.getString(R.string.msg_bible_download_canceled),
				shadowOf(shadowOf(notifications).getNotification(204)).getContentTitle());
		assertEquals(0, LB_DBStore.getNLocalChapters(app, "ENGESVO2ET"));
	}

	@Test
	public void anAudioFileTheServerDoesNotHaveIsNotStored() throws Exception {
		// Answers the audio path query with a file path, and every other request, including the
		// file fetch, with 404.
		HttpServer api = AppStart.serve(exchange -> {
			boolean path = exchange.getRequestURI().getPath().endsWith("/audio/path");
			byte[] body = (path ? "[{\"book_id\": \"Gen\", \"chapter_id\": \"1\", \"path\": \"ENGESVO2DA/missing.mp3\"}]"
					: "Not found").getBytes("UTF-8");
			AppStart.reply(exchange, path ? 200 : 404, body);
		});
		try {
			service.queueDownload("ENGESVO2DA", "Gen", 1);
			AppStart.pollUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
			assertEquals("com.mitemex.android.in.bibleis.NETWORK_ERROR", shadowOf(app).getBroadcastIntents().get(0).getAction());
			assertEquals("", LB_DBStore.getAudioFile(app, "ENGESVO2DA", "Gen", 1));
		} finally {
			// Stops the server even when an assertion fails.
			api.stop(0);
		}
	}

	@Test
	public void deletingAVersionInDownloadsRemovesItsText() {
		service.queueDownload("ENGESVO2ET");
		service.startTextDownloads();
		// Waits for the whole English text before opening Downloads.
		AppStart.pollUntil(() -> LB_DBStore.getLanguageInformationByDamId(app, "ENGESVO2ET").isDownloaded);
		DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		ListView list = (ListView) downloads.findViewById(R.id.downloads_list);
		// Two rows: the English version just downloaded and the version setUp reads at.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sample English Bible",
				((TextView) row.findViewById(R.id.list_item_text_1)).getText().toString().trim());

		// A row click opens that version's download screen.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadSegmentedActivity.class.getName(), open.getComponent().getClassName());

		downloads.findViewById(R.id.button_edit_downloads).performClick();
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_delete_button).getVisibility());
		row.findViewById(R.id.item_delete_button).performClick();
		confirm();
		// Deleting the English row leaves one row, and the English text and its downloaded flag
		// are both gone.
		AppStart.pollUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(0, LB_DBStore.getNLocalChapters(app, "ENGESVO2ET"));
		assertFalse(LB_DBStore.getLanguageInformationByDamId(app, "ENGESVO2ET").isDownloaded);

		// Deleting the remaining row rebuilds the list but keeps its one row, and INZNTVO2ET, the
		// version being read, keeps its text.
		Adapter shown = list.getAdapter();
		shown.getView(0, null, list).findViewById(R.id.item_delete_button).performClick();
		confirm();
		// The row count stays the same, so the wait is for a new adapter instead.
		AppStart.pollUntil(() -> list.getAdapter() != shown);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(LB_DBStore.getNLocalChapters(app, "INZNTVO2ET") > 0);
	}

	@Test
	public void eachDownloadsRowOpensTheVersionItNames() {
		// The bundled version's NT audio (volume 2) and an older audio edition (volume 1): the older
		// one's id sorts after the NT audio's, its root before it.
		SQLiteDatabase db = new LB_DBStore.DatabaseHelper(app).getWritableDatabase();
		// INSERT ... SELECT copies every column of the INZNTVO2DA row, giving only a new volume
		// name and dam id.
		db.execSQL("INSERT INTO language_table (language_name, language_name_english, language_iso, media, media_type,"
				+ " version_code, version_name, volume_name, right_to_left, dam_id, isdownloaded) SELECT language_name,"
				+ " language_name_english, language_iso, media, media_type, version_code, version_name, ?, right_to_left,"
				+ " ?, isdownloaded FROM language_table WHERE dam_id=?", new Object[] {"Alkitab Lama", "INZNTVO1DA", "INZNTVO2DA"});
		db.close();
		// Stored audio files make both audio ids show up as downloads.
		LB_DBStore.storeAudioFile(app, "INZNTVN2DA", "Mat", 1, "INZNTVN2DA_Mat_1.mp3");
		LB_DBStore.storeAudioFile(app, "INZNTVO1DA", "Gen", 1, "INZNTVO1DA_Gen_1.mp3");
		DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		ListView list = (ListView) downloads.findViewById(R.id.downloads_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String label = ((TextView) row.findViewById(R.id.list_item_text_1)).getText().toString().trim();
			list.performItemClick(row, i, 0);
			// Rebuilds the Language from the started activity's extra; its display name must equal
			// the row's label, so each row must open the version it shows.
			Language opened = new Language(shadowOf(app).getNextStartedActivity().getStringExtra("language"));
			assertEquals(label, opened.getDisplayName(app).trim());
		}
	}

	@Test
	public void offlineLaunchWithAVersionWithoutTextOpensDownloads() {
		// Offline, reading a version with no stored text.
		AppStart.network(false);
		app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("dam_id", "ENGESVO2ET").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		AppStart.pollUntil(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the neutral button's posted work so the Downloads start is recorded.
		idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());

		DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class, next).setup().get();
		ListView list = (ListView) downloads.findViewById(R.id.downloads_list);
		// Only one row is listed in this case.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent[] reader = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the predicate keeps what it
		// finds.
		AppStart.pollUntil(() -> (reader[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(BibleActivity.class.getName(), reader[0].getComponent().getClassName());
	}

	private DownloadSegmentedActivity openDownloadScreen(String damId) {
		Language language = LB_DBStore.getLanguageInformationByDamId(app, damId);
		// Passes the version as the JSON language extra, as a Downloads row click does.
		Intent intent = new Intent(app, DownloadSegmentedActivity.class).putExtra("language", language.toJSONString());
		return Robolectric.buildActivity(DownloadSegmentedActivity.class, intent).setup().get();
	}

	/** Answers Yes to the delete question. */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the Yes button posted.
		idle();
	}

	private void storeChapter(String book, int chapter) {
		try {
			LB_DBStore.storeVerses(app, "ENGESVO2ET", RestClient.CallFunction(app, "text/verse",
					new String[] {"dam_id", "book_id", "chapter_id"},
					new String[] {"ENGESVO2ET", book, String.valueOf(chapter)}));
		} catch (Exception e) {
			// Wraps any failure so the test fails at this point.
			throw new AssertionError(e);
		}
	}

	/** The download list once its background load has filled it. */
	private static ListView list(DownloadSegmentedActivity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		AppStart.pollUntil(() -> list.getAdapter() != null);
		return list;
	}

	private static TextView name(ListView list, int position) {
		// A newly built row view with no view to reuse, so it reflects the adapter's current data.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.download_name);
	}

	private static void idle() {
		// Runs only the main looper's queued work, without sleeping, unlike AppStart's polling
		// helpers.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
