package com.mitemex.android.in.bibleis.utility;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events an activity hands it into swipes, double taps and scrolls for its
 * listener. A swipe is a fling mostly along one axis, at least SWIPE_MIN_DISTANCE pixels long and
 * SWIPE_MIN_VELOCITY pixels a second fast.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	/** Finger moved from right to left. */
	public static final int SWIPE_LEFT = 3;
	/** Finger moved from left to right. */
	public static final int SWIPE_RIGHT = 4;

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private GestureDetector mDetector;
	private SimpleGestureListener mListener;

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();

		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		mDetector = new GestureDetector(context, this);
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		int direction = 0;
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) >= SWIPE_MIN_DISTANCE && Math.abs(velocityX) >= SWIPE_MIN_VELOCITY) {
				direction = dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
			}
		} else if (Math.abs(dy) >= SWIPE_MIN_DISTANCE && Math.abs(velocityY) >= SWIPE_MIN_VELOCITY) {
			direction = dy < 0 ? SWIPE_UP : SWIPE_DOWN;
		}
		if (direction == 0) return false;
		mListener.onSwipe(direction);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mListener.onDoubleTap();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return mListener.onScroll(e1, e2, distanceX, distanceY);
	}
}
