/*
 * At an audible music volume, a failed audio focus request starts the movie muted, and the log
 * records both the denial and audio=muted.
 */
package app.startup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupFocusDeniedTest {

	@Test
	public void aDeniedAudioFocusStartsTheMovieMuted() throws Exception {
		MovieHost.feedClip();
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// A nonzero volume keeps the silent-stream rule from muting the movie first, so the focus
		// answer decides it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The shadow answers the coming focus request with AUDIOFOCUS_REQUEST_FAILED.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

		Robolectric.buildActivity(SplashActivity.class).setup();
		String log = MovieHost.log();
		assertTrue(log.contains("audio focus denied -- starting muted"));
		assertTrue(log.contains("audio=muted"));
	}
}
