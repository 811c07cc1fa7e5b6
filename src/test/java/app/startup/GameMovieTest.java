/*
 * Plays a letterboxed clip that holds at its end in GameActivity, then dismisses it. The view's
 * height is expected to follow the video's aspect ratio, a surface given while the clip is held
 * gets a seek to the last frame, and a dismiss adds a cover as a second child before the container
 * empties and the player reaches END.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.ViewGroup;

import com.evrivel.unreal.GameActivity;
import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameMovieTest {

	@Test
	public void theLetterboxedMovieHoldsOverTheGameUntilDismissedAndFadesToBlack() throws Exception {
		List<MediaPlayer> players = MovieHost.feedClip();
		StartupPlaylist.setInstance(MovieHost.playlist("test1080p.mp4[letterbox],hold,fade=300"));
		Robolectric.buildActivity(SplashActivity.class).setup();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The movie's container is the first child of the content view, and the MovieSurfaceView
		// is its first child.
		ViewGroup container = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		MovieSurfaceView view = (MovieSurfaceView) container.getChildAt(0);

		MediaPlayer player = players.get(0);
		// 320x180 is 16:9, and letterbox fills the width, so the height is width*180/320: a 1080
		// wide container gives 607 by integer division.
		MovieHost.reportVideoSize(player, 320, 180);
		MovieHost.idleUntil(() -> !view.isLayoutRequested());
		assertEquals(container.getWidth(), view.getWidth());
		assertEquals(container.getWidth() * 180 / 320, view.getHeight());

		// Held at the clip's end, a new surface is given the last frame again.
		MovieHost.idleUntil(() -> Mp4Player.getCurrentState() == 4);
		// A new surface is handed to the view as if its holder had been created again.
		Surface surface = new Surface(new SurfaceTexture(false));
		view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		});
		// 999 ms is one millisecond before the 1000 ms end that feedClip gives the clip.
		assertEquals(999, shadowOf(player).getPendingSeek());

		// requestDismiss returns true because the movie is still running.
		assertTrue(StartupMovie.requestDismiss());
		// A second child is the cover added over the view, and the container empties once the 300
		// ms fade is done.
		MovieHost.idleUntil(() -> container.getChildCount() == 2);
		assertEquals(5, Mp4Player.getCurrentState());
		MovieHost.idleUntil(() -> container.getChildCount() == 0);
		assertFalse(StartupMovie.isRunning());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
