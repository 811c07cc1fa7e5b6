package com.evrivel.ue4.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.InputDevice;

import com.evrivel.ue4.ui.UIHelper;

import decoder.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchHelperTest {

	// The tokens that the StringDecoder stand-in gives for TouchHelper's hidden subsystem and commands.
	private static final String TOUCH = StringDecoder.decodeKeyed("", '\u0002', '\u0093', '\u0001');
	private static final String DOWN = StringDecoder.decode("", 'B', '\u0001');
	private static final String MOVE = StringDecoder.decode("", 'X', '\0');
	private static final String UP = StringDecoder.decodeKeyed("", 'P', '\u00e4', '\u0002');

	private static final String TAG = StringDecoder.decode("", '\u00bf', '\0');

	// What MotionEvent.obtain gives as the source.
	private static final int SOURCE = InputDevice.SOURCE_CLASS_POINTER;

	private final TouchHelper touch = new TouchHelper();
	private final UIHelper ui = new UIHelper();
	private final List<String> events = new ArrayList<>();
	private CustomTouchEventHandler handler = (device, pointer, action, source, x, y) ->
			events.add(device + " " + pointer + " " + action + " " + source + " " + x + " " + y);

	@Before
	public void setUp() {
		ui.UEWidth = 1920;
		ui.UEHeight = 1080;
	}

	private boolean send(String command, String args) throws JSONException {
		return touch.processTouchCommand(ui, new MotionEventHelper(), TOUCH, command, args, handler);
	}

	// A position against a 1280x720 sender, which the UIHelper scales by 1.5 to 1920x1080.
	private static String at(long counter, int x, int y) {
		return "{\"counter\":" + counter + ",\"finger\":\"f" + counter + "\",\"x\":" + x + ",\"y\":" + y
				+ ",\"width\":1280,\"height\":720}";
	}

	private static String counter(long counter) {
		return "{\"counter\":" + counter + "}";
	}

	private long warnings() {
		return ShadowLog.getLogsForTag(TAG).stream().filter(log -> log.type == Log.WARN).count();
	}

	@Test
	public void downMoveAndUpReachTheHandlerAsMotionEvents() throws JSONException {
		assertTrue(send(DOWN, at(1, 100, 200)));
		assertTrue(send(MOVE, at(2, 200, 400)));
		assertTrue(send(UP, counter(3)));

		// device, pointer, action (down 0, up 1, move 2), source, x, y
		assertEquals(Arrays.asList(
				"0 0 0 " + SOURCE + " 150.0 300.0",
				"0 0 2 " + SOURCE + " 300.0 600.0",
				"0 0 1 " + SOURCE + " 300.0 600.0"), events);
	}

	@Test
	public void lastCounterFingerAndLocationTellTheLastAcceptedCommand() throws JSONException {
		send(DOWN, at(7, 100, 200));
		send(MOVE, at(6, 10, 20));

		assertEquals(7, touch.getLastCounter());
		assertEquals("f7", touch.getLastFinger());
		assertEquals(150f, touch.getLastLocation().x, 0f);
		assertEquals(300f, touch.getLastLocation().y, 0f);

		send(UP, counter(8));
		assertEquals(8, touch.getLastCounter());
		assertNull(touch.getLastFinger());
		assertEquals(-1f, touch.getLastLocation().x, 0f);
		assertEquals(-1f, touch.getLastLocation().y, 0f);
	}

	@Test
	public void isTouchCommandKnowsTheThreeTouchCommands() {
		assertTrue(touch.isTouchCommand(StringDecoder.decodeKeyed("", '9', 't', '\u0003')));
		assertTrue(touch.isTouchCommand(StringDecoder.decodeKeyed("", '\u0091', 'R', '\u0003')));
		assertTrue(touch.isTouchCommand(StringDecoder.decode("", '\u000f', '\u0002')));
		assertFalse(touch.isTouchCommand("tap"));
		assertFalse(touch.isTouchCommand(""));
		assertFalse(touch.isTouchCommand(null));
	}

	@Test
	public void aCounterNotAboveTheLastOneIsDroppedForEachCommand() throws JSONException {
		assertTrue(send(DOWN, at(5, 100, 200)));
		assertTrue(send(DOWN, at(5, 10, 20)));
		assertTrue(send(MOVE, at(4, 10, 20)));
		assertTrue(send(UP, counter(5)));

		assertEquals(1, events.size());
		assertEquals(3, warnings());
		assertEquals(5, touch.getLastCounter());
		assertEquals("f5", touch.getLastFinger());
	}

	@Test
	public void missingEmptyOrUnknownCommandsAndOtherSubsystemsAreNotHandled() throws JSONException {
		assertFalse(send(null, at(1, 100, 200)));
		assertFalse(send(DOWN, null));
		assertFalse(send("", at(1, 100, 200)));
		assertFalse(send(DOWN, ""));
		assertEquals(4, warnings());

		assertFalse(send("tap", at(1, 100, 200)));
		assertFalse(touch.processTouchCommand(ui, new MotionEventHelper(), "keys", DOWN, at(1, 1, 2), handler));
		assertFalse(touch.processTouchCommand(ui, new MotionEventHelper(), null, DOWN, at(1, 1, 2), handler));

		assertTrue(events.isEmpty());
		assertEquals(-1, touch.getLastCounter());
	}

	@Test
	public void aDownOrMoveNeedsItsPositionAndArgumentsMustBeJson() {
		assertThrows(JSONException.class, () -> send(DOWN, counter(1)));
		assertThrows(JSONException.class, () -> send(MOVE, "{\"counter\":1,\"x\":1,\"y\":2}"));
		assertThrows(JSONException.class, () -> send(UP, "up"));
		assertEquals(-1, touch.getLastCounter());
	}

	@Test
	public void aHandlerFailureKeepsTheCounterButNotThePosition() throws JSONException {
		handler = (device, pointer, action, source, x, y) -> {
			throw new IllegalStateException("engine gone");
		};

		assertTrue(send(DOWN, at(1, 100, 200)));
		assertEquals(1, touch.getLastCounter());
		assertEquals(-1f, touch.getLastLocation().x, 0f);
		assertTrue(ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.type == Log.ERROR && log.msg.endsWith("engine gone")));
	}
}
