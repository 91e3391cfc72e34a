package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.VideoView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Films: the background film check fills the list and the reader's film button, another language
 * lists its own films, and a chosen film plays in VideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest {

	private Application app;
	/**
	 * Base URL returned by StandInServer.use; expected video URLs are built from it, so they match
	 * what the store and player hold exactly.
	 */
	private String base;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		base = StandInServer.use(app);
		BibleIs.extractDatabase(app);
		// The reader opens on Matthew 3, which has one of the stored films; the chapter film list
		// and the title "Matius 3" asserted below depend on this.
		AppStart.readAt("INZNTVO2ET", "Matt", 3);
		AppStart.network(true);
	}

	@Test
	public void filmCheckFillsFilmListAndReaderFilmButton() throws Exception {
		BibleIs.startFilmCheck(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The film check runs from an alarm. Firing its PendingIntent by hand runs the check now
		// instead of at the scheduled time.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		alarm.operation.send();
		// The check stores films in the background, so the list is opened only once both
		// Indonesian film ids are in the store.
		AppStart.waitFor(() -> LB_DBStore.getFilmIds(app, "Bahasa Indonesia").size() == 2);

		FilmListActivity list = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		// Each row reads "title | subtitle", and the subtitle gives book, chapter and verses.
		// "Luke 1: 1-3, 5" shows a range and a separate verse joined by a comma.
		assertEquals("Di Tepi Sungai | Matt 3: 1-3\nPerjamuan di Desa | Luke 1: 1-3, 5", rows(list));
		assertEquals("Bahasa Indonesia", AppStart.text(list, R.id.film_list_language_label));
		list.findViewById(R.id.btn_film_list_info).performClick();
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(FilmInfoActivity.class.getName(), info.getComponent().getClassName());
		// setup() proves FilmInfoActivity starts from the intent the info button sent.
		Robolectric.buildActivity(FilmInfoActivity.class, info).setup();

		BibleActivity reader = openReader();
		final View filmButton = reader.findViewById(R.id.btn_jesus_film);
		// The button turns visible only once the reader has found a film for the chapter; clicking
		// earlier would hit a hidden view.
		AppStart.waitFor(() -> filmButton.getVisibility() == View.VISIBLE);
		filmButton.performClick();
		Intent chapterFilms = shadowOf(reader).getNextStartedActivity();
		FilmListActivity chapterList = Robolectric.buildActivity(FilmListActivity.class, chapterFilms).setup().get();
		// The chapter list holds the chapter's one film plus a "see all" row with an empty
		// subtitle, hence the trailing " | ".
		assertEquals("Di Tepi Sungai | Matt 3: 1-3\n" + app.getString(R.string.txt_see_all_videos) + " | ",
				rows(chapterList));
		assertEquals("Matius 3 " + app.getString(R.string.txt_videos), AppStart.text(chapterList, R.id.film_list_title_text));
		// Row 1 is the "see all" row. Clicking it reloads the same activity with every film, so
		// the count returns to 2 and the title changes to the general films title.
		click(chapterList, 1);
		AppStart.waitFor(() -> rowCount(chapterList) == 2);
		assertEquals(app.getString(R.string.txt_jesus_film), AppStart.text(chapterList, R.id.film_list_title_text));

		final Button title = (Button) reader.findViewById(R.id.bible_info_text);
		reader.findViewById(R.id.player_btn_next).performClick();
		// The next chapter has no stored film (the films cover Matt 3 and Luke 1 only), so once
		// the title has moved on, the button must be hidden again.
		AppStart.waitFor(() -> title.isEnabled() && !title.getText().toString().equals("Matius 3"));
		assertEquals(View.INVISIBLE, filmButton.getVisibility());
	}

	@Test
	public void choosingAnotherLanguageListsItsFilms() {
		FilmListActivity list = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		list.findViewById(R.id.btn_film_list_language).performClick();
		// The language button starts the picker only after some asynchronous work, so the test
		// waits for a started activity instead of reading it at once.
		AppStart.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent pick = shadowOf(list).getNextStartedActivity();
		FilmLanguageListActivity languages = Robolectric.buildActivity(FilmLanguageListActivity.class, pick)
				.setup().get();
		ListView lv = languages.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		View current = lv.getAdapter().getView(0, null, lv);
		assertEquals("Bahasa Indonesia", AppStart.text(current, R.id.film_language_list_item_name));
		// Row 0 is the current language and is the one marked with the checkmark.
		assertEquals(View.VISIBLE, current.findViewById(R.id.film_language_list_item_checkmark).getVisibility());
		shadowOf(lv).performItemClick(1);
		assertTrue(languages.isFinishing());

		// Robolectric does not route results between activities, so the picker's result intent is
		// handed back to the list by hand.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
		AppStart.waitFor(() -> rowCount(list) == 2);
		assertEquals("By the River | Matt 3: 1-3\nThe Village Meal | Luke 1: 1-3, 5", rows(list));
		assertEquals("English", AppStart.text(list, R.id.film_list_language_label));
	}

	@Test
	public void choosingFilmPlaysItsUrlAndMarksItViewed() {
		// Fetches films directly, skipping the alarm path used in the first test.
		BibleIs.getNewFilms(app, "Bahasa Indonesia");
		AppStart.waitFor(() -> LB_DBStore.getFilmIds(app, "Bahasa Indonesia").size() == 2);
		FilmListActivity list = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		// An unviewed film's row has an opaque white background.
		assertEquals(0xFFFFFFFF, background(list, 0));
		click(list, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		String url = base + "/video/INZJFVS2DV_1.mp4";
		assertEquals(url, play.getStringExtra("video_url"));
		// Choosing a film marks it viewed in the store before the player starts.
		assertEquals(1, (int) LB_DBStore.getFilm(app, "Bahasa Indonesia", 1).getInt("film_viewed"));

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
		assertEquals(url, player.getVideoURIString());
		// The first broadcast the app sends is the pause-audio action, sent when the video screen
		// opens.
		assertEquals("com.mitemex.android.in.bibleis.PAUSE_AUDIO",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The prepared callback is what starts playback, so the state reads START only after it
		// fires.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		// An error shows a dialog, and its neutral button finishes the activity once the posted
		// work runs on the main looper.
		player.getOnErrorListener().onError(null, 1, 0);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_video_error), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isFinishing());

		FilmListActivity again = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		// A fresh list shows the viewed film in light gray and the other film still in white.
		assertEquals(0xFFEEEEEE, background(again, 0));
		assertEquals(0xFFFFFFFF, background(again, 1));
	}

	@Test
	public void listCancelledByPauseLoadsOnResumeAndShowsAFilmWithNoVerses() {
		// The film's verse map gives Matt 3 an empty verse list, so its subtitle ends after "Matt
		// 3: ".
		LB_DBStore.addFilm(app, 7, "Tanpa Ayat", "Bahasa Indonesia", "{\"Matt\":{\"3\":[]}}", base + "/video/x.mp4");
		// This executor drops tasks, so the list load started by setup never runs. Pausing then
		// cancels that load before it has done anything.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<FilmListActivity> controller = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup();
		controller.pause();
		// Restoring the default executor lets the load started again by resume actually run. The
		// exact match shows only the added film is listed.
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.resume();
		assertEquals("Tanpa Ayat | Matt 3: ", rows(controller.get()));
	}

	private BibleActivity openReader() {
		// The reader is built only after the bible service is bound; the test waits on the title
		// button, which must become enabled.
		AppStart.bindBibleService();
		final BibleActivity reader = Robolectric.buildActivity(BibleActivity.class,
				new Intent(app, BibleActivity.class)).setup().get();
		final Button title = (Button) reader.findViewById(R.id.bible_info_text);
		// The film button shows before the chapter has loaded; a click needs the listener updateUI attaches.
		final View filmButton = reader.findViewById(R.id.btn_jesus_film);
		AppStart.waitFor(() -> title.isEnabled() && filmButton.hasOnClickListeners());
		return reader;
	}

	private static String rows(FilmListActivity list) {
		// The task sends its rows one at a time; read them once it has finished.
		AppStart.waitFor(() -> list.m_update_films_task.getStatus() == AsyncTask.Status.FINISHED);
		ListView lv = list.getListView();
		StringBuilder sb = new StringBuilder();
		// getView with a null convertView builds a fresh row view for each position. Rows are
		// joined with newlines, and title and subtitle with " | ".
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(i > 0 ? "\n" : "").append(AppStart.text(row, R.id.film_item_title_text)).append(" | ")
					.append(AppStart.text(row, R.id.film_item_subtitle_text));
		}
		return sb.toString();
	}

	private static int rowCount(FilmListActivity list) {
		// Idling the main looper applies adapter updates the task has posted. A null adapter means
		// no rows yet and counts as 0.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
	}

	private static int background(FilmListActivity list, int position) {
		AppStart.waitFor(() -> rowCount(list) > position);
		ListView lv = list.getListView();
		// The cast requires the row background to be a plain ColorDrawable.
		return ((ColorDrawable) lv.getAdapter().getView(position, null, lv).getBackground()).getColor();
	}

	private static void click(FilmListActivity list, int position) {
		AppStart.waitFor(() -> rowCount(list) > position);
		ListView lv = list.getListView();
		// The position is passed as both position and row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}
}
