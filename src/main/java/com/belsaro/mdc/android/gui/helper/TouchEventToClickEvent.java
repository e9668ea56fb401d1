package com.belsaro.mdc.android.gui.helper;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a raw stream of touch events into click events, for views whose own touch handling
 * (scroll, fling, pinch zoom) swallows the normal click. Feed every event of an OnTouchListener to
 * {@link #touch(MotionEvent)}; {@link #onClick()} is called on a single-finger tap: the finger goes
 * up within the tap time, close to where it went down, and no second finger touched meanwhile.
 */
public abstract class TouchEventToClickEvent {

	/** Longest press, in milliseconds, still taken as a tap. Longer presses are long presses. */
	private static final long MAX_CLICK_DURATION_MS = ViewConfiguration.getLongPressTimeout();

	/** Largest movement, in dp, still taken as a tap. */
	private static final float MAX_CLICK_DISTANCE_DP = 10f;

	private final float mMaxClickDistancePx;

	private boolean mCandidate = false;
	private float mDownX = 0f;
	private float mDownY = 0f;
	private long mDownTime = 0L;

	public TouchEventToClickEvent() {
		float density = 1f;
		try {
			density = Resources.getSystem().getDisplayMetrics().density;
		} catch (Exception e) {
			// Keep 1: the distance is then in pixels
		}
		mMaxClickDistancePx = MAX_CLICK_DISTANCE_DP * density;
	}

	/**
	 * Called when a tap is recognized.
	 */
	public abstract void onClick();

	/**
	 * Feeds one touch event.
	 * @param event the event received by the touch listener
	 * @return true when this event completed a tap (onClick has been called), false otherwise
	 */
	public boolean touch(MotionEvent event) {
		if (event == null) return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mCandidate = true;
				mDownX = event.getX();
				mDownY = event.getY();
				mDownTime = event.getEventTime();
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				// A second finger means a pinch, not a tap
				mCandidate = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mCandidate && isTooFar(event)) {
					mCandidate = false;
				}
				break;

			case MotionEvent.ACTION_UP:
				boolean click = mCandidate
						&& !isTooFar(event)
						&& (event.getEventTime() - mDownTime) <= MAX_CLICK_DURATION_MS;
				mCandidate = false;
				if (click) {
					onClick();
					return true;
				}
				break;
		}
		return false;
	}

	private boolean isTooFar(MotionEvent event) {
		float dx = event.getX() - mDownX;
		float dy = event.getY() - mDownY;
		return (dx * dx + dy * dy) > (mMaxClickDistancePx * mMaxClickDistancePx);
	}
}
