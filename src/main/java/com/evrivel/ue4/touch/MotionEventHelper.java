/*
 * Wraps one pooled MotionEvent at a time: obtain must come before any getter, and recycle ends
 * that event's use.
 */
package com.evrivel.ue4.touch;

import android.view.MotionEvent;

/**
 * A helper class that builds the touch commands' motion events with android.view.MotionEvent
 */
public class MotionEventHelper implements MotionEventHelperBase
{
	private MotionEvent event;

	@Override
	public void obtain(long downTime, long eventTime, int action, float x, float y, int metaState) {
		event = MotionEvent.obtain(downTime, eventTime, action, x, y, metaState);
	}

	@Override
	public int getDeviceId() {
		return event.getDeviceId();
	}

	@Override
	public int getPointerId(int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	@Override
	public int getAction() {
		return event.getAction();
	}

	@Override
	public int getSource() {
		return event.getSource();
	}

	@Override
	public float getX() {
		return event.getX();
	}

	@Override
	public float getY() {
		return event.getY();
	}

	@Override
	public void recycle() {
		// After the event goes back to the pool, the field is cleared, so a getter called before
		// the next obtain throws NullPointerException.
		event.recycle();
		event = null;
	}
}
