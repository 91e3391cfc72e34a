/*
 * Tests chapter audio from the reader's play button, offline play of a stored chapter file, and
 * the home-screen widget's buttons. Each test creates a BibleService and either binds it, so the
 * reader and the test share one instance, or feeds it command intents through a ServiceController.
 * ShadowMediaPlayer gets a 60000 ms MediaInfo for each audio source, so idling the main looper
 * past that length completes a chapter. Widget presses start AudioWidgetActivity, whose creation
 * starts the service with the command the test then delivers. The WidgetService shadow keeps the
 * widget's full views so partial updates build on them.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Chapter audio from the reader's play button, and the home-screen widget's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.WidgetService.class)
public class AudioTest {

	/**
	 * The widget service as a device runs it, which Robolectric's shadow lacks: a partial update
	 * is merged into the widget's last full views, and the merged views go to the widget.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetService extends ShadowAppWidgetManager {
		/**
		 * Last full RemoteViews per widget id, which later partial updates are merged into. A
		 * partial update for an id needs an earlier full update, since before one the map has no
		 * entry.
		 */
		private final Map<Integer, RemoteViews> views = new HashMap<Integer, RemoteViews>();

		/**
		 * Stores the views before passing them on, so they become the base that later partial
		 * updates merge into.
		 */
		@Implementation
		protected synchronized void updateAppWidget(int id, RemoteViews update) {
			views.put(id, update);
			super.updateAppWidget(id, update);
		}

		@Implementation
		protected synchronized void partiallyUpdateAppWidget(int id, RemoteViews update) {
			// Merges in place into the stored views, then goes through updateAppWidget so the
			// shown widget gets the merged whole rather than just the partial update.
			views.get(id).mergeRemoteViews(update);
			updateAppWidget(id, views.get(id));
		}
	}

	/**
	 * The application every test works against, set fresh in setUp.
	 */
	private Application app;
	/**
	 * Base URL returned by StandInServer.use; audio URLs in the tests are built from it, so they
	 * match what the service requests.
	 */
	private String base;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		base = StandInServer.use(app);
		BibleIs.extractDatabase(app);
		// Every test starts at Genesis 1 of INZNTVO2ET, which is the chapter the service plays
		// first and the one the widget forward button moves on from.
		AppStart.readAt("INZNTVO2ET", "Gen", 1);
	}

	@Test
	public void playStreamsChapterPausesKeepingPositionAndAdvancesOnCompletion() {
		String chapter1 = base + "/audio/INZNTVO2DA/INZNTVO2DA_Gen_1.mp3";
		String chapter2 = base + "/audio/INZNTVO2DA/INZNTVO2DA_Gen_2.mp3";
		// Duration 60000 ms and no preparation delay, so playback starts at once and ends only
		// after 60 s of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chapter1), new MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chapter2), new MediaInfo(60000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each player's shadow in creation order: index 0 is the first chapter's player,
		// and the last entry is the newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ServiceController<BibleService> controller = Robolectric.buildService(BibleService.class).create();
		BibleService service = controller.get();
		// Hands this very instance to any activity that binds, so the test can ask it for
		// isPlaying, position and chapter number.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BibleService.class),
				service.onBind(new Intent(app, BibleService.class)));
		BibleActivity reader = Robolectric.buildActivity(BibleActivity.class, new Intent(app, BibleActivity.class))
				.setup().get();
		final ImageButton play = (ImageButton) reader.findViewById(R.id.player_btn_play);
		// The reader attaches the play listener only after its background setup, so clicking
		// earlier would do nothing.
		idleUntil(() -> play.hasOnClickListeners());

		play.performClick();
		// The play button's icon switching to pause is the sign that playback has started.
		waitFor(play, R.drawable.player_btn_pause);
		assertEquals(DataSource.toDataSource(chapter1), players.get(0).getDataSource());
		assertTrue(service.isPlaying());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While playing, notification 281 must be an ongoing event.
		assertTrue((shadowOf(notifications).getNotification(281).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Advances looper time by 5 s, so the position stored on pause is at least 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		play.performClick();
		waitFor(play, R.drawable.player_btn_play);
		int kept = app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE)
				.getInt("current_audio_position", 0);
		assertTrue(kept >= 5000);
		play.performClick();
		waitFor(play, R.drawable.player_btn_pause);
		// Resuming continues from the stored position rather than from 0.
		assertTrue(service.getCurrentPosition() >= kept);

		// 60 s more passes the 60000 ms length from any position, so completion fires and the
		// service moves to chapter 2 with a new player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, service.getChapterNumber());
		assertEquals(DataSource.toDataSource(chapter2), players.get(players.size() - 1).getDataSource());
		assertTrue(service.isPlaying());
		final Button title = (Button) reader.findViewById(R.id.bible_info_text);
		// The reader's title follows the service to the next chapter.
		idleUntil(() -> title.getText().toString().equals("Kejadian 2"));
		controller.destroy();
	}

	@Test
	public void playCommandUsesStoredChapterFileOfflineAndPausesOnBroadcastAfterUnbind() {
		// No network, so the only source the service can play is the stored file.
		AppStart.network(false);
		LB_DBStore.storeAudioFile(app, "INZNTVO2DA", "Gen", 1, "INZNTVO2DA_Gen_1.mp3");
		// The stored name is looked up under the app directory's Audio folder, and that full path
		// must be the player's source.
		String file = BibleIs.GetAppDir() + "Audio/INZNTVO2DA_Gen_1.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(60000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		Intent play = new Intent(app, BibleService.class).putExtra("play_button_pressed", true);
		// No activity is involved: the play_button_pressed extra alone starts playback through
		// onStartCommand.
		ServiceController<BibleService> service = Robolectric.buildService(BibleService.class, play).create()
				.startCommand(0, 1);

		assertTrue(service.get().isPlaying());
		assertEquals(DataSource.toDataSource(file), players.get(0).getDataSource());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A screen that bound to the service leaves; the playing service still hears the pause.
		service.bind().unbind();
		assertTrue(service.get().isPlaying());
		app.sendBroadcast(new Intent("com.mitemex.android.in.bibleis.PAUSE_AUDIO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.get().isPlaying());
		// The pause stores the position, at least the 3000 ms of looper time that passed.
		assertTrue(app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE)
				.getInt("current_audio_position", 0) >= 3000);
		service.destroy();
	}

	@Test
	public void widgetForwardMovesServiceToNextChapter() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(BibleAudioWidgetProvider.class, R.layout.audio_widget);

		// The click launches AudioWidgetActivity; creating that activity starts the service with
		// the forward command, which moves the service from Genesis 1 to chapter 2.
		widgets.getViewFor(widgetId).findViewById(R.id.btn_audio_widget_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pressed = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(AudioWidgetActivity.class, pressed).create();
		Intent command = shadowOf(app).getNextStartedService();
		ServiceController<BibleService> service = Robolectric.buildService(BibleService.class, command).create()
				.startCommand(0, 1);

		assertEquals(2, service.get().getChapterNumber());
		TextView title = (TextView) widgets.getViewFor(widgetId).findViewById(R.id.txt_audio_widget_title);
		// The widget title is updated along with the chapter change.
		assertEquals("NTV Kejadian 2", title.getText().toString());
	}

	@Test
	public void widgetKeepsButtonsTitleModeAndProgressWhenRebuilt() {
		LB_DBStore.storeAudioFile(app, "INZNTVO2DA", "Gen", 1, "INZNTVO2DA_Gen_1.mp3");
		String file = BibleIs.GetAppDir() + "Audio/INZNTVO2DA_Gen_1.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(60000, 0));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(BibleAudioWidgetProvider.class, R.layout.audio_widget);

		ServiceController<BibleService> service = Robolectric.buildService(BibleService.class, press(widgets, widgetId, R.id.btn_audio_widget_play)).create()
				.startCommand(0, 1);
		assertTrue(service.get().isPlaying());
		final ProgressBar bar = (ProgressBar) widgets.getViewFor(widgetId).findViewById(R.id.audio_widget_progress);
		// The progress bar's maximum reaching the 60000 ms duration shows that the widget got the
		// playback update.
		AppStart.pollUntil(() -> bar.getMax() == 60000);
		// The same service instance receives the pause command, with start id 2.
		service.withIntent(press(widgets, widgetId, R.id.btn_audio_widget_pause)).startCommand(0, 2);
		assertFalse(service.get().isPlaying());

		// Rebuilds the widget from its stored views, which are the merged ones WidgetService kept,
		// so the title, the play and pause visibility and the progress maximum must all survive
		// the rebuild.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		View widget = widgets.getViewFor(widgetId);
		assertEquals("NTV Kejadian 1", ((TextView) widget.findViewById(R.id.txt_audio_widget_title)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_audio_widget_play).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.btn_audio_widget_pause).getVisibility());
		assertEquals(60000, ((ProgressBar) widget.findViewById(R.id.audio_widget_progress)).getMax());
		// After the rebuild, the play button must still send a command with play_button_pressed
		// set.
		assertTrue(press(widgets, widgetId, R.id.btn_audio_widget_play).getBooleanExtra("play_button_pressed", false));
		service.destroy();
	}

	/** Clicks a widget button and hands its press on as AudioWidgetActivity does; returns the service command. */
	private Intent press(ShadowAppWidgetManager widgets, int widgetId, int button) {
		widgets.getViewFor(widgetId).findViewById(button).performClick();
		// Runs the click's posted work so that the activity start is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(AudioWidgetActivity.class, shadowOf(app).getNextStartedActivity()).create();
		return shadowOf(app).getNextStartedService();
	}

	/** Lets the reader's background tasks finish until the play button shows the given icon. */
	private static void waitFor(final ImageButton play, final int icon) {
		// Identifies the icon by the resource id its background drawable was created from.
		idleUntil(() -> shadowOf(play.getBackground()).getCreatedFromResId() == icon);
	}

	private static void idleUntil(BooleanSupplier done) {
		// Up to 250 rounds of 20 ms, so about 5 s of sleep plus the looper work, before the final
		// assert.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		assertTrue(done.getAsBoolean());
	}
}
