package app.startup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part for the startup movie tests: other playlists, and the clip's media info. */
final class MovieHost {

	/** StartupPlaylist.load over a context whose assets hold a startup_movies.txt of this text. */
	static StartupPlaylist playlist(String text) throws IOException {
		File apk = File.createTempFile("playlist", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/startup_movies.txt"));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		return StartupPlaylist.load(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
	}

	/** Gives MediaPlayer the clip's media info (1 s); returns the players made from now on. */
	static List<MediaPlayer> feedClip() throws IOException {
		// Each openFd gives a new descriptor, so the clip is known by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor clip = RuntimeEnvironment.getApplication().getAssets().openFd("test1080p.mp4")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getFileDescriptor(),
				clip.getStartOffset(), clip.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/** The video size as the player reports it to Mp4Player's listener. */
	static void reportVideoSize(MediaPlayer player, int width, int height) {
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(player, width, height);
	}

	/** The app's log lines under "UE", one a line. */
	static String log() {
		return ShadowLog.getLogsForTag("UE").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	/** Runs the main looper a frame (16 ms) at a time until the condition holds, for at most 5 s. */
	static void idleUntil(BooleanSupplier condition) {
		// Otherwise a running animation advances the clock frame after frame until it ends.
		ShadowChoreographer.setPaused(true);
		for (int frame = 0; frame < 300 && !condition.getAsBoolean(); frame++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		assertTrue(condition.getAsBoolean());
	}
}
