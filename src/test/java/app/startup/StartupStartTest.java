/*
 * With a 500 ms safety timeout, music volume 5 and a silent ringer, the splash starts the MP4
 * movie without a focus request. The timeout moves Mp4Player to state 5 while the 1 s clip still
 * plays, then the movie ends. A second StartupMovie.start returns false and makes no new player.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupStartTest {

	@Test
	public void theSplashStartsTheMp4MovieMutedByTheRingerTheTimeoutEndsItAndItRunsOnce() throws Exception {
		List<MediaPlayer> players = MovieHost.feedClip();
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("StartupMovie", 0).edit().putInt("SafetyTimeoutMs", 500).commit();
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The silent ringer, not the music volume, is what keeps the focus request from being
		// made.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(StartupMovie.isRunning());
		assertTrue(MovieSurfaceView.isMp4Engine());
		assertNull(shadowOf(audio).getLastAudioFocusRequest());

		// The timeout (0.5 s) ends the movie through the engine while the clip (1 s) still plays.
		MovieHost.idleUntil(() -> Mp4Player.getCurrentState() == 5);
		// The clip is still playing at state 5, so the timeout, not the clip's end, began the
		// finish.
		assertTrue(players.get(0).isPlaying());
		MovieHost.idleUntil(() -> !StartupMovie.isRunning());
		// start returns false once the movie has run, and a player count of 1 confirms no new
		// MediaPlayer was made.
		assertFalse(StartupMovie.start(splash));
		assertEquals(1, players.size());
	}
}
