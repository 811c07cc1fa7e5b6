package app.startup;

import android.content.Context;
import android.view.Surface;

import com.evrivel.unreal.TaggedLogger;

/**
 * Stub of the ExoPlayer engine, used when the build was made without {@code withExo}: it never
 * starts, so {@link StartupMovie} falls back to its ordinary splash.
 */
public abstract class ExoEngineStub {
	private static final TaggedLogger log = new TaggedLogger("UE", "StartupMovie");

	public static void attachSurface(Surface surface) {
	}

	public static void release() {
	}

	/**
	 * EngineDispatch.getFadeMs forwards this as the fade length, so 0 means no fade cover.
	 */
	public static int getFadeMs() {
		return 0;
	}

	/**
	 * 6 is the state the pollers treat as finished, so a poll on this engine tears down at once.
	 */
	public static int getDefaultState() {
		return 6;
	}

	/** Always false: no ExoPlayer engine in this build. */
	public static boolean isAvailable() {
		// Because this returns false, StartupMovie.start picks MediaPlayer (1) for MP4 playlists,
		// never 2.
		return false;
	}

	public static void setForeground(boolean gameInForeground) {
	}

	public static void detachSurface(Surface surface) {
	}

	/**
	 * Returning false makes StartupMovie.start release audio focus and fall back to the splash.
	 */
	public static boolean start(Context context, StartupPlaylist playlist, boolean startMuted) {
		log.warn("EXO: requested but not compiled into this build (rebuild with -PwithExo)");
		return false;
	}

	public static void stop() {
	}
}
