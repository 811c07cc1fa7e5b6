package com.evrivel.ue4.touch;

/**
 * Interface for a class that builds one motion event at a time and reads it back
 */
public interface MotionEventHelperBase {

	void obtain(long downTime, long eventTime, int action, float x, float y, int metaState);

	int getDeviceId();

	int getPointerId(int pointerIndex);

	int getAction();

	int getSource();

	float getX();

	float getY();

	void recycle();
}
