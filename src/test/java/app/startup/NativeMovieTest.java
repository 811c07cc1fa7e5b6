/*
 * Runs a playlist of two .bk2 entries whose last one crops, holds and fades over 1000 ms. Once
 * GameActivity starts, the container's only child becomes an ImageView holding a frame bitmap. On
 * dismiss it fades out, is removed, and its bitmap is recycled.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrivel.unreal.GameActivity;
import com.evrivel.unreal.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMovieTest {

	@Test
	public void theNativeMovieHandsItsHeldFrameToTheGameAndFadesItOut() throws Exception {
		StartupPlaylist.setInstance(MovieHost.playlist("intro.bk2\nlogo.bk2[crop],hold,fade=1000"));
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(StartupMovie.isRunning());
		// 0 is the value getEngine gives for this playlist of .bk2 files.
		assertEquals(0, MovieSurfaceView.getEngine());

		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		ViewGroup container = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		MovieHost.idleUntil(() -> container.getChildAt(0) instanceof ImageView);
		ImageView held = (ImageView) container.getChildAt(0);
		assertEquals(1, container.getChildCount());
		// CENTER_CROP matches the [crop] on the last entry.
		assertEquals(ImageView.ScaleType.CENTER_CROP, held.getScaleType());
		Bitmap frame = ((BitmapDrawable) held.getDrawable()).getBitmap();

		// The stand-in fades for 1 s of real time after the dismiss.
		assertTrue(StartupMovie.requestDismiss());
		// Alpha below 1 shows the fade animation has started.
		MovieHost.idleUntil(() -> held.getAlpha() < 1f);
		// The sleep lets that second of wall-clock time pass before the looper runs again.
		Thread.sleep(1000);
		MovieHost.idleUntil(() -> container.getChildCount() == 0);
		// A recycled bitmap shows the held frame's memory was freed when the view went away.
		assertTrue(frame.isRecycled());
		assertFalse(StartupMovie.isRunning());
	}
}
