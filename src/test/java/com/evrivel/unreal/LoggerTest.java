/*
 * Checks that TaggedLogger puts its sub-tag in brackets before each message. It also checks that
 * every call reaches both the Logger callback and logcat with the matching priority, and that
 * error and exception calls given a throwable pass it on to logcat.
 */
package com.evrivel.unreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	// combinedNameMode has no setter and nothing sets it, so only the prefix mode can be reached.
	@Test
	public void subTagPrefixesTheTextAndTheCallbackStillHearsWithLogcatOff() {
		List<String> heard = new ArrayList<>();
		Logger.setCallback((level, tag, text) -> heard.add(level + tag + " " + text));
		TaggedLogger log = new TaggedLogger("UE", "Net");
		Exception boom = new Exception("boom");

		log.debug("d");
		log.info("i");
		log.warn("w");
		log.error("e");
		log.error("t", boom);
		log.exception("x", boom);
		new Logger("UE", null).logVerbose("v");

		assertEquals(Arrays.asList("D/UE [Net] d", "I/UE [Net] i", "W/UE [Net] w", "E/UE [Net] e",
				"E/UE [Net] t", "E/UE [Net] x", "V/UE v"), heard);
		List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("UE");
		int[] types = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR, Log.ERROR, Log.VERBOSE};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], logcat.get(i).type);
			// substring(5) drops the level, slash, tag and space, so "D/UE [Net] d" leaves "[Net]
			// d", the text that logcat received.
			assertEquals(heard.get(i).substring(5), logcat.get(i).msg);
		}
		assertNull(logcat.get(3).throwable);
		assertSame(boom, logcat.get(4).throwable);
		assertSame(boom, logcat.get(5).throwable);

		// After disableLogging the callback still receives the eighth line, while logcat keeps its
		// seven entries.
		Logger.disableLogging();
		log.info("off");
		assertEquals("I/UE [Net] off", heard.get(7));
		assertEquals(7, ShadowLog.getLogsForTag("UE").size());
	}
}
