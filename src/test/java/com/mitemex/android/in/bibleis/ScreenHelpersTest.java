/*
 * Robolectric checks of small screen helpers. AudioWidgetActivity passes the widget press on to
 * BibleService and finishes, and the terms page follows its extra. SimpleGestureFilter turns
 * horizontal drags into direction codes. LB_AlertDialog keeps a single progress dialog that it can
 * hide without being given a screen. Screens turn numbers into the digits stored for the current
 * language when no language code is given.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.SimpleGestureFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The widget's hand-over to BibleService, the terms page, swipe codes, the shared progress dialog
 * and the screens' translated numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

	@Test
	public void widgetButtonIsHandedToBibleService() {
		Intent press = new Intent(RuntimeEnvironment.getApplication(), AudioWidgetActivity.class)
				.putExtra("start_bible_service", true)
				.putExtra("forward_button_pressed", true)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		// Only create is run: the hand-over to BibleService happens there, and the activity is
		// already finishing.
		Activity activity = Robolectric.buildActivity(AudioWidgetActivity.class, press).create().get();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BibleService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("forward_button_pressed", false));
		assertEquals(7, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void termsExtraPicksThePage() {
		Intent privacy = new Intent(RuntimeEnvironment.getApplication(), TermsOfServiceActivity.class)
				.putExtra("terms_of_service", "PRIVACY");
		Activity activity = Robolectric.buildActivity(TermsOfServiceActivity.class, privacy).setup().get();
		assertTrue(body(activity).startsWith("Privacy Policy"));

		// Without the extra the page defaults to the Terms of Service.
		activity = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
		assertTrue(body(activity).startsWith("Terms of Service"));
	}

	private static String body(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_tos_body)).getText().toString().trim();
	}

	@Test
	public void swipesGiveThreeForLeftAndFourForRight() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> swipes = new ArrayList<Integer>();
		SimpleGestureFilter filter = new SimpleGestureFilter(activity, new SimpleGestureFilter.SimpleGestureListener() {
			public void onSwipe(int direction) {
				swipes.add(direction);
			}

			public void onDoubleTap() {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
		});
		// A drag from 400 to 100 is leftward and gives 3, a drag from 100 to 400 is rightward and
		// gives 4, and a 30 px drag from 200 to 230 is too short to count, so exactly two codes
		// are recorded.
		swipe(filter, 400, 100);
		swipe(filter, 100, 400);
		swipe(filter, 200, 230);
		assertEquals(2, swipes.size());
		assertEquals(3, (int) swipes.get(0));
		assertEquals(4, (int) swipes.get(1));
	}

	/**
	 * Each swipe is down, move to the midpoint, then up over 40 ms at a fixed y of 300, so only
	 * the horizontal distance varies.
	 */
	private static void swipe(SimpleGestureFilter filter, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		filter.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void oneProgressDialogIsHiddenFromAnywhere() {
		// The dialog is held in shared static state, so it is hidden first in case another test
		// left one showing.
		LB_AlertDialog.hideProgressDialog();
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		LB_AlertDialog.showProgressDialog(first, null, "one");
		Dialog one = ShadowDialog.getLatestDialog();
		// Showing a second dialog dismisses the first rather than stacking it; hiding twice must
		// not fail when nothing is left to hide.
		LB_AlertDialog.showProgressDialog(first, "Title", "two");
		assertFalse(one.isShowing());
		Dialog two = ShadowDialog.getLatestDialog();
		assertTrue(two.isShowing());
		LB_AlertDialog.hideProgressDialog();
		assertFalse(two.isShowing());
		LB_AlertDialog.hideProgressDialog();
	}

	@Test
	public void numbersWithoutALanguageCodeUseTheCurrentLanguagesDigits() {
		BibleIs.extractDatabase(RuntimeEnvironment.getApplication());
		JSONObject digits = new JSONObject();
		for (int i = 0; i < 10; i++) digits.put("num_" + i, String.valueOf((char) ('\u0e50' + i)));
		LB_DBStore.storeTranslatedNumbers(RuntimeEnvironment.getApplication(),
				BibleIs.getCurrentLanguageCode(RuntimeEnvironment.getApplication()), digits);
		// Each decimal digit is mapped on its own: 12 gives the stored digits for 1 and 2. A null
		// and an empty language code both fall back to the current language, across three
		// different screens.
		assertEquals("\u0e51\u0e52", Robolectric.buildActivity(WhatIsAccountActivity.class).get().getTranslatedNumber(12, null));
		assertEquals("\u0e53", Robolectric.buildActivity(BookChapterActivity.class).get().getTranslatedNumber(3, ""));
		assertEquals("\u0e54\u0e50", Robolectric.buildActivity(UpdatesActivity.class).get().getTranslatedNumber(40, null));
	}
}
