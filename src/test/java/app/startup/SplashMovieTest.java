package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SplashMovieTest {

	@Test
	public void theMovieFadesOutInTheSplashAndItsEndActionRunsOnce() throws Exception {
		List<MediaPlayer> players = MovieHost.feedClip();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Robolectric's music volume is 0, and a silent music stream starts the movie muted.
		assertTrue(MovieHost.log().contains("audio=muted"));
		ViewGroup screen = splash.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) screen.getChildAt(0);
		AtomicInteger ended = new AtomicInteger();
		StartupMovie.setEndAction(ended::incrementAndGet);
		MovieSurfaceView view = (MovieSurfaceView) layout.getChildAt(0);

		// The shipped entry crops, so the view keeps its full size whatever the video's.
		MediaPlayer player = players.get(0);
		MovieHost.reportVideoSize(player, 320, 180);
		MovieHost.idleUntil(() -> !view.isLayoutRequested());
		assertEquals(layout.getHeight(), view.getHeight());

		// The clip ends after 1 s; the fade (250 ms) puts a cover over it.
		MovieHost.idleUntil(() -> layout.getChildCount() == 2);
		assertEquals(5, Mp4Player.getCurrentState());

		MovieHost.idleUntil(() -> !StartupMovie.isRunning());
		assertEquals(0, layout.getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(1, ended.get());
		assertFalse(StartupMovie.requestDismiss());

		// Opened again after its release, the player plays the clip anew.
		assertTrue(Mp4Player.open(splash, StartupPlaylist.getInstance(), true));
		MovieHost.idleUntil(() -> players.size() == 2 && players.get(1).isPlaying());
		assertEquals(1, Mp4Player.getCurrentState());
	}
}
