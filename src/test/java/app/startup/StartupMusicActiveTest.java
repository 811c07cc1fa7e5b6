/*
 * When music is already active, the movie starts muted and audio focus is not requested, since the
 * shadow records no focus request.
 */
package app.startup;

import static org.junit.Assert.assertNull;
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
public class StartupMusicActiveTest {

	@Test
	public void musicAlreadyPlayingStartsTheMovieMutedWithoutAskingForFocus() throws Exception {
		MovieHost.feedClip();
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// A volume of 5 avoids the silent-stream mute, so the active music is what mutes the
		// movie.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		shadowOf(audio).setIsMusicActive(true);

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(MovieHost.log().contains("audio=muted"));
		// Null means requestAudioFocus was never called.
		assertNull(shadowOf(audio).getLastAudioFocusRequest());
	}
}
