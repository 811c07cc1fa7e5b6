/*
 * Drives the splash through stop and start, a hand-off to GameActivity and audio focus changes,
 * and checks that the first MediaPlayer made pauses and resumes to match. The music volume is set
 * to 5 so that a focus request is made, and the test later calls that request's listener directly.
 */
package app.startup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evrivel.unreal.GameActivity;
import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {

	@Test
	public void theMp4PlayerFollowsTheForegroundAndTheAudioFocus() throws Exception {
		List<MediaPlayer> players = MovieHost.feedClip();
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The list fills as the splash creates players, so the first entry is read only after
		// playback has begun.
		MovieHost.idleUntil(() -> players.get(0).isPlaying());
		MediaPlayer player = players.get(0);

		splash.pause().stop();
		// 250 ms is past the 200 ms grace for an activity switch, so this stop counts as going to
		// the background.
		idle(250);
		assertFalse(player.isPlaying());
		splash.start();
		assertTrue(player.isPlaying());

		// A switch to another activity within 200 ms is no background.
		splash.stop();
		// 150 ms is inside the grace; GameActivity then starts, and after 100 ms more (250 ms in
		// all) playback has still not paused.
		idle(150);
		assertTrue(player.isPlaying());
		Robolectric.buildActivity(GameActivity.class).setup();
		idle(100);
		assertTrue(player.isPlaying());

		// The listener comes from the last focus request the shadow recorded and is called by hand
		// to simulate focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss pauses the player at once, and AUDIOFOCUS_GAIN resumes it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player.isPlaying());
	}

	/**
	 * Advances the main looper's clock by the given time and runs whatever falls due in it.
	 */
	private static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
