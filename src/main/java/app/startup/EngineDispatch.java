package app.startup;

import com.evrivel.unreal.StartupMovie.MoviePlayer;

/**
 * Forwards startup-movie calls to the selected engine: ExoPlayer, MediaPlayer (MP4) or the
 * native Bink player.
 */
public abstract class EngineDispatch {

	/** Engine-specific dismiss: Exo release / Mp4 finish / Bink nativeDismiss. */
	public static void stopMovie() {
		// Throughout this class, isExoEngine routes to the ExoEngineStub calls, matching the order
		// in StartupMovie.stopEngine.
		if (MovieSurfaceView.isExoEngine()) {
			ExoEngineStub.release();
		} else if (MovieSurfaceView.isMp4Engine()) {
			Mp4Player.finishIfNotDone();
		} else {
			MoviePlayer.nativeDismiss();
		}
	}

	/** Engine-specific fade length in ms; 0 on Bink. */
	public static int getFadeMs() {
		// The Exo stub reports 0, so there is no fade.
		if (MovieSurfaceView.isExoEngine()) {
			return ExoEngineStub.getFadeMs();
		} else if (MovieSurfaceView.isMp4Engine()) {
			return Mp4Player.getFadeMs();
		}
		return 0;
	}

	/** Engine state; 6 while no playlist is loaded. */
	public static int getState() {
		// Checked before the engine, so with no playlist loaded every engine reports 6, the
		// finished state.
		if (!StartupPlaylist.isLoaded()) {
			return 6;
		} else if (MovieSurfaceView.isExoEngine()) {
			return ExoEngineStub.getDefaultState();
		} else if (MovieSurfaceView.isMp4Engine()) {
			return Mp4Player.getCurrentState();
		}
		return MoviePlayer.nativeGetState();
	}

	/** Foreground bit forwarding, only while the movie is running. */
	public static void setForeground(boolean isForeground) {
		// Ignored once endSession has run, so no engine is touched after the session.
		if (StartupMovie.isRunning()) {
			if (MovieSurfaceView.isExoEngine()) {
				ExoEngineStub.setForeground(isForeground);
			} else if (MovieSurfaceView.isMp4Engine()) {
				Mp4Player.setForeground(isForeground);
			} else {
				MoviePlayer.nativeSetForeground(isForeground);
			}
		}
	}
}
