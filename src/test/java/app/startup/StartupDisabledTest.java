/*
 * Setting the Enabled preference in the "StartupMovie" file to false makes the splash skip the
 * movie. Nothing runs, the log names the preference, and the layout under the content view stays
 * empty.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupDisabledTest {

	@Test
	public void theEnabledPreferenceTurnsTheMovieOff() throws Exception {
		MovieHost.feedClip();
		RuntimeEnvironment.getApplication().getSharedPreferences("StartupMovie", 0).edit().putBoolean("Enabled", false).commit();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(StartupMovie.isRunning());
		assertTrue(MovieHost.log().contains("disabled by SharedPreferences -- ordinary splash"));
		// No children means no MovieSurfaceView was added to the layout.
		assertEquals(0, ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
	}
}
