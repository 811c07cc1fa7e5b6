package com.evrivel.ue4.touch;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.evrivel.ue4.ui.UIHelperBase;
import com.evrivel.unreal.TaggedLogger;

import decoder.StringDecoder;

import org.json.JSONException;

public final class TouchHelper
{
	// Stores the last touch command info.
	// Used to supply the up event x,y and to verify the sequence of touch commands.
	private float lastX = NOT_AVAILABLE;
	private float lastY = NOT_AVAILABLE;
	private long lastCounter = COUNTER_START;
	private String lastFinger = "";

	private static final String CMD_TOUCH_END = StringDecoder.decodeKeyed("", '\u00e8', 'X', '\u0003');
	private static final String CMD_TOUCH_MOVE = StringDecoder.decode("", '\b', '\u0003');
	private static final String CMD_TOUCH_START = StringDecoder.decode("", '\u00ab', '\u0001');
	private static final String SUBSYSTEM_NATIVE = StringDecoder.decode("", '\u00ff', '\0');

	public static final TaggedLogger Log = new TaggedLogger(StringDecoder.decode("", '\u00bf', '\0'),
			StringDecoder.decode("", '\u00c7', '\u0002'));

	private static final int NOT_AVAILABLE = -1;
	private static final int COUNTER_START = -1;

	private boolean dispatchDownTouchEvent(@NonNull CustomTouchEventHandler touchEventHandler,
										   @NonNull MotionEventHelperBase motionEventHelper,
										   @NonNull TouchArguments args) {
		boolean isDispatched = dispatchTouchEvent(touchEventHandler, motionEventHelper, MotionEvent.ACTION_DOWN, args);
		if (isDispatched) {
			lastX = args.x;
			lastY = args.y;
		}
		return isDispatched;
	}

	private boolean dispatchMoveTouchEvent(@NonNull CustomTouchEventHandler touchEventHandler,
										   @NonNull MotionEventHelperBase motionEventHelper,
										   @NonNull TouchArguments args) {
		boolean isDispatched = dispatchTouchEvent(touchEventHandler, motionEventHelper, MotionEvent.ACTION_MOVE, args);
		if (isDispatched) {
			lastX = args.x;
			lastY = args.y;
		}
		return isDispatched;
	}

	private boolean dispatchUpTouchEvent(@NonNull CustomTouchEventHandler touchEventHandler,
										 @NonNull MotionEventHelperBase motionEventHelper,
										 @NonNull TouchArguments args) {
		boolean isDispatched = dispatchTouchEvent(touchEventHandler, motionEventHelper, MotionEvent.ACTION_UP, args);

		// Reset the last position until the next touch starts.
		lastX = NOT_AVAILABLE;
		lastY = NOT_AVAILABLE;
		return isDispatched;
	}

	private boolean dispatchTouchEvent(@NonNull CustomTouchEventHandler touchEventHandler,
									   @NonNull MotionEventHelperBase motionEventHelper,
									   int touchAction, TouchArguments args) {
		boolean isDispatched = false;
		motionEventHelper.obtain(SystemClock.uptimeMillis(), 100 + SystemClock.uptimeMillis(), touchAction, args.x, args.y, 0);

		try {
			int id = motionEventHelper.getDeviceId();
			int pointerId = motionEventHelper.getPointerId(0);
			int action = motionEventHelper.getAction();
			int source = motionEventHelper.getSource();
			float x = motionEventHelper.getX();
			float y = motionEventHelper.getY();
			touchEventHandler.handleCustomTouchEvent(id, pointerId, action, source, x, y);
			isDispatched = true;
		} catch (Exception e) {
			Log.error(StringDecoder.decodeKeyed("", '\u00af', '\t', '\u0002') + e.getMessage());
		} finally {
			motionEventHelper.recycle();
		}
		return isDispatched;
	}

	@VisibleForTesting
	public long getLastCounter() {
		synchronized (this) {
			return lastCounter;
		}
	}

	@Nullable
	@VisibleForTesting
	public String getLastFinger() {
		synchronized (this) {
			return lastFinger;
		}
	}

	@VisibleForTesting
	public Location getLastLocation() {
		synchronized (this) {
			return new Location(lastX, lastY);
		}
	}

	public boolean isTouchCommand(String command) {
		// Checks whether the command is one of the touch commands
		return !TextUtils.isEmpty(command) &&
				(StringDecoder.decodeKeyed("", '9', 't', '\u0003').equals(command) ||
						StringDecoder.decodeKeyed("", '\u0091', 'R', '\u0003').equals(command) ||
						StringDecoder.decode("", '\u000f', '\u0002').equals(command));
	}

	/**
	 * Processes a touch command.
	 */
	public boolean processTouchCommand(@NonNull UIHelperBase uiHelper,
									   @NonNull MotionEventHelperBase motionEventHelper,
									   @Nullable String subSystem,
									   @Nullable String command, @Nullable String argsString,
									   @NonNull CustomTouchEventHandler touchEventHandler)
			throws JSONException {

		boolean isHandled = false;

		synchronized (this) { // Serializes command handling and the last-state updates.
			if (subSystem != null && !subSystem.isEmpty()
					&& subSystem.equals(StringDecoder.decodeKeyed("", '\u0002', '\u0093', '\u0001'))) {

				if (command == null || argsString == null) {

					Log.warn(StringDecoder.decodeKeyed("", '\u00a1', '\u00ab', '\u0002')
						+ (command == null) + StringDecoder.decode("", '\u00ad', '\u0001')
						+ (argsString == null));
				} else if (command.isEmpty() || argsString.isEmpty()) {

					Log.warn(StringDecoder.decodeKeyed("", '\u00eb', '\u00e5', '\u0001')
						+ command.isEmpty() + StringDecoder.decode("", '\u0011', '\u0005')
						+ argsString.isEmpty());
				}
				else {

					TouchArguments args = new TouchArguments(uiHelper, command, argsString);

					String lowerCommand = command.toLowerCase();
					if (lowerCommand.equals(StringDecoder.decode("", 'B', '\u0001'))) {
						if (args.counter > lastCounter) { // We drop identically or out of order command-arg pairs.
							dispatchDownTouchEvent(touchEventHandler, motionEventHelper, args);
							lastCounter = args.counter;
							lastFinger = args.finger;
						} else
							Log.warn(StringDecoder.decode("", '\u00ab', '\u0005'));
						isHandled = true;

					} else if (lowerCommand.equals(StringDecoder.decode("", 'X', '\0'))) {
						if (args.counter > lastCounter) {
							dispatchMoveTouchEvent(touchEventHandler, motionEventHelper, args);
							lastCounter = args.counter;
							lastFinger = args.finger;
						} else
							Log.warn(StringDecoder.decode("", '\u00cc', '\u0005') + args.counter
									+ StringDecoder.decode("", '\u00a5', '\0') + lastCounter);
						isHandled = true;

					} else if (lowerCommand.equals(StringDecoder.decodeKeyed("", 'P', '\u00e4', '\u0002'))) {
						args.x = lastX;
						args.y = lastY;

						if (args.counter > lastCounter) {
							dispatchUpTouchEvent(touchEventHandler, motionEventHelper, args);
							lastCounter = args.counter;
							lastFinger = args.finger;
						} else
							Log.warn(StringDecoder.decode("", '\u0016', '\u0001') + args.counter
									+ StringDecoder.decode("", '\u0011', '\u0001') + lastCounter);
						isHandled = true;

					} else {
						Log.warn(StringDecoder.decode("", '\u00d4', '\0') + command);
						isHandled = false;
					}
				}
			}
		}
		return isHandled;
	}

	/** A position that getLastLocation gives (-1, -1 when there is none). */
	public final class Location
	{
		public final float x;
		public final float y;

		public Location(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
}
