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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Films: the background film check fills the list and the reader's film button, another language
 * lists its own films, and a chosen film plays in VideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest {

	private Application app;
	private String base;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		base = StandInServer.use(app);
		BibleIs.extractDatabase(app);
		app.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("dam_id", "INZNTVO2ET").putString("book_id", "Matt").putInt("chapter_number", 3)
				.commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void filmCheckFillsFilmListAndReaderFilmButton() throws Exception {
		BibleIs.startFilmCheck(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		alarm.operation.send();
		idleUntil(() -> LB_DBStore.getFilmIds(app, "Bahasa Indonesia").size() == 2);

		FilmListActivity list = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		assertEquals("Di Tepi Sungai | Matt 3: 1-3\nPerjamuan di Desa | Luke 1: 1-3, 5", rows(list));
		assertEquals("Bahasa Indonesia", text(list, R.id.film_list_language_label));
		list.findViewById(R.id.btn_film_list_info).performClick();
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(FilmInfoActivity.class.getName(), info.getComponent().getClassName());
		Robolectric.buildActivity(FilmInfoActivity.class, info).setup();

		BibleActivity reader = openReader();
		final View filmButton = reader.findViewById(R.id.btn_jesus_film);
		idleUntil(() -> filmButton.getVisibility() == View.VISIBLE);
		filmButton.performClick();
		Intent chapterFilms = shadowOf(reader).getNextStartedActivity();
		FilmListActivity chapterList = Robolectric.buildActivity(FilmListActivity.class, chapterFilms).setup().get();
		assertEquals("Di Tepi Sungai | Matt 3: 1-3\n" + app.getString(R.string.txt_see_all_videos) + " | ",
				rows(chapterList));
		assertEquals("Matius 3 " + app.getString(R.string.txt_videos), text(chapterList, R.id.film_list_title_text));
		click(chapterList, 1);
		idleUntil(() -> rowCount(chapterList) == 2);
		assertEquals(app.getString(R.string.txt_jesus_film), text(chapterList, R.id.film_list_title_text));

		final Button title = (Button) reader.findViewById(R.id.bible_info_text);
		reader.findViewById(R.id.player_btn_next).performClick();
		idleUntil(() -> title.isEnabled() && !title.getText().toString().equals("Matius 3"));
		assertEquals(View.INVISIBLE, filmButton.getVisibility());
	}

	@Test
	public void choosingAnotherLanguageListsItsFilms() {
		FilmListActivity list = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		list.findViewById(R.id.btn_film_list_language).performClick();
		Intent pick = shadowOf(list).getNextStartedActivity();
		FilmLanguageListActivity languages = Robolectric.buildActivity(FilmLanguageListActivity.class, pick)
				.setup().get();
		ListView lv = languages.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		View current = lv.getAdapter().getView(0, null, lv);
		assertEquals("Bahasa Indonesia", text(current, R.id.film_language_list_item_name));
		assertEquals(View.VISIBLE, current.findViewById(R.id.film_language_list_item_checkmark).getVisibility());
		shadowOf(lv).performItemClick(1);
		assertTrue(languages.isFinishing());

		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
		idleUntil(() -> rowCount(list) == 2);
		assertEquals("By the River | Matt 3: 1-3\nThe Village Meal | Luke 1: 1-3, 5", rows(list));
		assertEquals("English", text(list, R.id.film_list_language_label));
	}

	@Test
	public void choosingFilmPlaysItsUrlAndMarksItViewed() {
		BibleIs.getNewFilms(app, "Bahasa Indonesia");
		idleUntil(() -> LB_DBStore.getFilmIds(app, "Bahasa Indonesia").size() == 2);
		FilmListActivity list = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		assertEquals(0xFFFFFFFF, background(list, 0));
		click(list, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		String url = base + "/video/INZJFVS2DV_1.mp4";
		assertEquals(url, play.getStringExtra("video_url"));
		assertEquals(1, (int) LB_DBStore.getFilm(app, "Bahasa Indonesia", 1).getInt("film_viewed"));

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
		assertEquals(url, player.getVideoURIString());
		assertEquals("com.mitemex.android.in.bibleis.PAUSE_AUDIO",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		player.getOnErrorListener().onError(null, 1, 0);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_video_error), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isFinishing());

		FilmListActivity again = Robolectric.buildActivity(FilmListActivity.class,
				new Intent(app, FilmListActivity.class)).setup().get();
		assertEquals(0xFFEEEEEE, background(again, 0));
		assertEquals(0xFFFFFFFF, background(again, 1));
	}

	private BibleActivity openReader() {
		BibleService service = Robolectric.buildService(BibleService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, BibleService.class),
				service.onBind(new Intent(app, BibleService.class)));
		final BibleActivity reader = Robolectric.buildActivity(BibleActivity.class,
				new Intent(app, BibleActivity.class)).setup().get();
		final Button title = (Button) reader.findViewById(R.id.bible_info_text);
		// The film button shows before the chapter has loaded; a click needs the listener updateUI attaches.
		final View filmButton = reader.findViewById(R.id.btn_jesus_film);
		idleUntil(() -> title.isEnabled() && filmButton.hasOnClickListeners());
		return reader;
	}

	private static String rows(FilmListActivity list) {
		// The task sends its rows one at a time; read them once it has finished.
		idleUntil(() -> list.m_update_films_task.getStatus() == AsyncTask.Status.FINISHED);
		ListView lv = list.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(i > 0 ? "\n" : "").append(text(row, R.id.film_item_title_text)).append(" | ")
					.append(text(row, R.id.film_item_subtitle_text));
		}
		return sb.toString();
	}

	private static int rowCount(FilmListActivity list) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
	}

	private static int background(FilmListActivity list, int position) {
		idleUntil(() -> rowCount(list) > position);
		ListView lv = list.getListView();
		return ((ColorDrawable) lv.getAdapter().getView(position, null, lv).getBackground()).getColor();
	}

	private static void click(FilmListActivity list, int position) {
		idleUntil(() -> rowCount(list) > position);
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
