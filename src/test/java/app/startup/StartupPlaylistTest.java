/*
 * Parses playlist text through MovieHost.playlist and through the shipped assets. The tests check
 * per-orientation files and fit modes, that loop, hold and fade count only on the last entry, and
 * that a BOM, comments and bad tokens are skipped and entries past eight are dropped.
 */
package app.startup;

import static app.startup.MovieHost.playlist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupPlaylistTest {

	@Test
	public void theShippedPlaylistIsOneMp4EntryWithAFade() {
		StartupPlaylist shipped = StartupPlaylist.load(RuntimeEnvironment.getApplication());

		assertArrayEquals(new String[] { "test1080p.mp4" }, shipped.landscapeFiles);
		assertArrayEquals(new String[] { "test1080p.mp4" }, shipped.portraitFiles);
		assertTrue(shipped.isMp4());
		assertEquals(250, shipped.fadeMs);
	}

	@Test
	public void eachOrientationTakesItsOwnFileAndFitElseTheOther() throws Exception {
		StartupPlaylist p = playlist("a.mp4[letterbox],P=b.mp4[crop]\nL=c.bk2\nP=d.bk2[wide]\ne.bk2,l=f.bk2[CROP]\n");

		assertArrayEquals(new String[] { "a.mp4", "c.bk2", "d.bk2", "f.bk2" }, p.landscapeFiles);
		assertArrayEquals(new String[] { "b.mp4", "c.bk2", "d.bk2", "e.bk2" }, p.portraitFiles);
		// Fit codes are 0 for letterbox, 1 for crop in any case, and -1 for none or an unknown one
		// such as [wide].
		assertArrayEquals(new int[] { 0, -1, -1, 1 }, p.landscapeFits);
		assertArrayEquals(new int[] { 1, -1, -1, -1 }, p.portraitFits);
	}

	@Test
	public void loopHoldAndFadeCountOnTheLastEntryOnly() throws Exception {
		StartupPlaylist p = playlist("a.bk2,loop,fade\nb.bk2,HOLD,fade=400");
		// The options on a.bk2 are ignored because it is not the last entry, so its mode is 0;
		// HOLD gives 2 and Loop gives 1, in any case.
		assertArrayEquals(new int[] { 0, 2 }, p.loopModes);
		assertEquals(400, p.fadeMs);

		assertArrayEquals(new int[] { 1 }, playlist("a.bk2,Loop").loopModes);
		// A negative fade gives 0, and an unparsable one falls back to the 250 ms default.
		assertEquals(0, playlist("a.bk2,fade=-5").fadeMs);
		assertEquals(250, playlist("a.bk2,fade=soon").fadeMs);
	}

	@Test
	public void commentsMarkAndBadTokensAreSkippedAndEightEntriesKept() throws Exception {
		String text = "\uFEFFa.bk2,b.bk2,exo\r\n  # c.bk2\r\n\r\n[crop],loop\r\n";
		for (int i = 2; i <= 9; i++) {
			text += i + ".bk2\n";
		}

		assertArrayEquals(new String[] { "a.bk2", "2.bk2", "3.bk2", "4.bk2", "5.bk2", "6.bk2", "7.bk2", "8.bk2" },
			playlist(text).landscapeFiles);
		// Text with no entries gives null rather than an empty playlist.
		assertNull(playlist("# nothing to play\n\n"));
	}
}
