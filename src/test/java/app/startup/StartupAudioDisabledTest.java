/*
 * With AudioEnabled false and SafetyTimeoutMs 0, the movie starts muted even at music volume 5. A
 * held clip is still running after 50 s of looper time, so a timeout of 0 means no timeout rather
 * than an immediate end.
 */
package app.startup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupAudioDisabledTest {

	@Test
	public void theAudioPreferenceMutesTheMovieAndATimeoutOf0NeverEndsIt() throws Exception {
		MovieHost.feedClip();
		StartupPlaylist.setInstance(MovieHost.playlist("test1080p.mp4,hold"));
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the values are in the "StartupMovie" preferences before
		// the splash is built.
		app.getSharedPreferences("StartupMovie", 0).edit().putBoolean("AudioEnabled", false).putInt("SafetyTimeoutMs", 0).commit();
		// A volume of 5 rules out muting by a silent music stream, which leaves the preference as
		// the cause.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(MovieHost.log().contains("audio=muted"));

		// Held on its last frame, the clip ends only by a timeout: none comes past the default 45 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertEquals(4, Mp4Player.getCurrentState());
		assertTrue(StartupMovie.isRunning());
	}
}
