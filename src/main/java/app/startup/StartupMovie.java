package app.startup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BaseBundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrivel.unreal.StartupMovie.MoviePlayer;
import com.evrivel.unreal.TaggedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Starts the startup movie, attaches it to the splash or game views, polls the engine state and
 * tears the views down once the movie is done.
 */
public abstract class StartupMovie {
	private static View standaloneMovieView;

	private static View fadeCover;

	private static Runnable endAction;

	private static ViewGroup gameContainer;

	private static MovieSurfaceView movieView;

	private static ImageView heldFrameView;

	private static View movieFadeCover;

	private static boolean fadingOut;

	private static final TaggedLogger log = new TaggedLogger("UE", "StartupMovie");

	/**
	 * All polling, timeouts and dismiss work are posted to the main thread, where views may be
	 * changed.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// One-shot guard: later calls to start() return the first result.
	private static boolean startedOnce = false;

	/** True after a successful start(); cleared by endSession(). */
	private static volatile boolean running = false;

	/** Whether the current session started muted (audio focus denied or audio disabled). */
	private static boolean audioMuted = false;

	/** Polls the standalone movie: adds the fade cover, and restores the splash once it ends. */
	private static final Runnable splashPollTask = new Runnable() {
		// Reposts itself every 16 ms (about one 60 Hz frame) while standaloneMovieView is set.
		// attachMovieToGame clears that field and removes the task.
		@Override
		public void run() {
			if (standaloneMovieView != null) {
				try {
					int state = EngineDispatch.getState();
					ViewParent parent = standaloneMovieView.getParent();
					// State 5 starts the fade. The cover is added once, only for MP4 and Exo, and
					// only while the view is attached. Bink receives fadeMs through nativeStart
					// instead.
					if (state == 5 && fadeCover == null
						&& (MovieSurfaceView.isMp4Engine() || MovieSurfaceView.isExoEngine())
						&& parent instanceof ViewGroup) {
						int fadeMs = EngineDispatch.getFadeMs();
						if (fadeMs > 0) {
							fadeCover = addFadeCover((ViewGroup) parent, fadeMs);
						}
					}
					// State 6 means the movie is over. The views are removed, the engine is
					// stopped and the session is ended.
					if (state == 6) {
						if (parent instanceof ViewGroup) {
							((ViewGroup) parent).removeView(standaloneMovieView);
							if (fadeCover != null) {
								((ViewGroup) parent).removeView(fadeCover);
							}
						}
						standaloneMovieView = null;
						fadeCover = null;
						stopEngine();
						endSession();
						log.info("startup movie ended before GameActivity; splash restored");
						// Cleared before running, so the end action runs at most once even if it
						// re-enters.
						Runnable action = endAction;
						endAction = null;
						if (action != null) {
							action.run();
						}
						return;
					}
				} catch (Throwable t) {
					log.error("startup movie splash poll failed", t);
					return;
				}
				mainHandler.postDelayed(this, 16L);
			}
		}
	};

	/** Polls the movie over the game: swaps in the held frame, fades out, and tears down at the end. */
	private static final Runnable movieFrameTask = new Runnable() {
		@Override
		public void run() {
			try {
				int state = EngineDispatch.getState();
				// The held-frame swap is Bink-only and happens once. The image is added before the
				// surface is handed off and removed, so the game never shows through in between.
				if (heldFrameView == null && movieView != null && !MovieSurfaceView.isMp4Engine()
					&& !MovieSurfaceView.isExoEngine() && MoviePlayer.nativeHeldFrameReady()) {
					heldFrameView = HeldFrameView.createHeldFrameView(movieView.getContext());
					if (heldFrameView != null) {
						gameContainer.addView(heldFrameView, createFullScreenLayoutParams());
						MoviePlayer.nativeStillHandedOff();
						gameContainer.removeView(movieView);
						movieView = null;
					}
				}
				// fadingOut makes the fade start only once. The held frame fades to transparent
				// itself; a live surface gets a black cover fading in instead.
				if (state == 5 && !fadingOut) {
					StartupPlaylist playlist = StartupPlaylist.getInstance();
					int fadeMs;
					// With no playlist the fade length is 0, so no fade is started.
					if (playlist != null) {
						fadeMs = playlist.fadeMs;
					} else {
						fadeMs = 0;
					}
					if (fadeMs > 0 && heldFrameView != null) {
						fadingOut = true;
						heldFrameView.animate().alpha(0.0F).setDuration(fadeMs).start();
					} else if (fadeMs > 0 && movieView != null) {
						fadingOut = true;
						movieFadeCover = addFadeCover(gameContainer, fadeMs);
					}
				}
				if (state == 6) {
					finish();
					return;
				}
			} catch (Throwable t) {
				// Any error tears everything down rather than leave the movie over the game.
				log.error("startup movie poll failed -- tearing down", t);
				finish();
				return;
			}
			mainHandler.postDelayed(this, 16L);
		}
	};

	/** Dismisses the movie if the engine never did. */
	private static final Runnable safetyTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// endSession also removes this task; the running check covers a run that was already
			// queued.
			if (running) {
				log.warn("safety timeout reached -- dismissing; the engine never called dismiss()");
				requestDismiss();
			}
		}
	};

	/** Attach the movie view to a splash activity and start polling it. */
	public static MovieSurfaceView attachStandaloneMovie(Activity activity) {
		// Returns null unless a movie is running. A new view replaces any earlier standalone view.
		if (running && activity != null) {
			MovieSurfaceView view = new MovieSurfaceView(activity);
			standaloneMovieView = view;
			// Removed before posting, so only one poll chain is active.
			mainHandler.removeCallbacks(splashPollTask);
			mainHandler.postDelayed(splashPollTask, 16L);
			return view;
		}
		return null;
	}

	/** Ask the engine to dismiss the movie, on the main thread. */
	public static boolean requestDismiss() {
		// Returns false when no movie runs. Otherwise the stop happens later on the main thread,
		// so callers on other threads get only a request.
		if (!running) {
			return false;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mainHandler.removeCallbacks(safetyTimeoutTask);
				EngineDispatch.stopMovie();
			}
		});
		return true;
	}

	/**
	 * Engine numbers as chosen in start: 2, 1, anything else.
	 */
	private static String engineName(int engine) {
		if (engine == 2) {
			return "ExoPlayer";
		}
		if (engine == 1) {
			return "MediaPlayer";
		}
		return "Bink";
	}

	/** Remove the movie views from the game, release the held frame and stop the engine. */
	private static void finish() {
		// Teardown: views first, then the engine, then the session.
		if (movieView != null && gameContainer != null) {
			gameContainer.removeView(movieView);
			movieView = null;
		}
		if (heldFrameView != null) {
			// The fade is cancelled and the drawable detached before the bitmap is recycled, so
			// the view never draws a recycled bitmap.
			heldFrameView.animate().cancel();
			heldFrameView.setLayerType(View.LAYER_TYPE_NONE, null);
			Drawable drawable = heldFrameView.getDrawable();
			heldFrameView.setImageDrawable(null);
			if (gameContainer != null) {
				gameContainer.removeView(heldFrameView);
			}
			heldFrameView = null;
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		if (movieFadeCover != null && gameContainer != null) {
			gameContainer.removeView(movieFadeCover);
			movieFadeCover = null;
		}
		gameContainer = null;
		stopEngine();
		endSession();
		log.info("startup movie finished; views released");
	}

	private static String readFirstLine(InputStream stream) throws IOException {
		// Only the first line counts, trimmed. An empty file gives "".
		String line = new BufferedReader(new InputStreamReader(stream, "UTF-8")).readLine();
		return line != null ? line.trim() : "";
	}

	/** Token-based flag check so a longer token (e.g. -AndroidNoStartupMovie) cannot match. */
	private static boolean containsFlag(String commandLine, String flag) {
		// The line is split on whitespace and each token compared without its leading dash,
		// ignoring case. "-androidstartupmovie" matches; "AndroidStartupMovie" without a dash does
		// not. An empty line has no match.
		for (String token : commandLine.split("\\s+")) {
			if (token.startsWith("-") && token.substring(1).equalsIgnoreCase(flag)) {
				return true;
			}
		}
		return false;
	}

	/** True from a successful {@link #start} until {@link #endSession}. */
	public static boolean isRunning() {
		return running;
	}

	/** The "Enabled" preference, default on; a failing read counts as enabled. */
	private static boolean isEnabled(Context context) {
		try {
			// Missing key or failing read: enabled.
			return getPrefs(context).getBoolean("Enabled", true);
		} catch (Throwable t) {
			return true;
		}
	}

	/** The native decoder library; a load failure means no startup movie. */
	private static boolean loadNativeLibrary() {
		try {
			System.loadLibrary("startupmovie");
			return true;
		} catch (Throwable t) {
			log.error("libstartupmovie.so did not load -- no startup movie", t);
			return false;
		}
	}

	private static FrameLayout.LayoutParams createFullScreenLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	/** Mark the session over: clear the running flag, the safety timeout and the audio focus. */
	public static void endSession() {
		// running is cleared first so dispatch and the timeout see the session as over.
		running = false;
		mainHandler.removeCallbacks(safetyTimeoutTask);
		AudioFocus.abandonFocus();
	}

	private static SharedPreferences getPrefs(Context context) {
		// Private preferences file "StartupMovie".
		return context.getSharedPreferences("StartupMovie", Context.MODE_PRIVATE);
	}

	/** Fallback: the command line packaged in the assets. */
	private static String readAssetCommandLine(Context context) {
		try {
			// Any failure, including a missing asset, gives "".
			try (InputStream stream = context.getAssets().open("UECommandLine.txt")) {
				return readFirstLine(stream);
			}
		} catch (Throwable ignored) {
			return "";
		}
	}

	/** The launch command line: the project directory's file, else the packaged asset. */
	private static String readCommandLine(Context context) {
		// null means no readable file. An existing empty file returns "" and stops the asset
		// fallback.
		String commandLine = readFileCommandLine(context);
		if (commandLine != null) {
			return commandLine;
		}
		return readAssetCommandLine(context);
	}

	/** Read UECommandLine.txt from the project directory; null when there is none. */
	private static String readFileCommandLine(Context context) {
		try {
			String projectName = context.getPackageName();
			boolean useExternalFilesDir = false;
			BaseBundle metaData = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.metaData;
			if (metaData != null) {
				projectName = metaData.getString(
					"com.evrivel.unreal.GameActivity.ProjectName",
					projectName);
				useExternalFilesDir = metaData.getBoolean(
					"com.evrivel.unreal.GameActivity.bUseExternalFilesDir",
					false);
			}

			// Default base is external storage. With bUseExternalFilesDir the app's external files
			// directory is used.
			String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (useExternalFilesDir) {
				baseDirectory = context.getExternalFilesDir(null).getAbsolutePath();
			}

			// For example <base>/UnrealGame/<ProjectName>/, where ProjectName defaults to the
			// package name.
			String profileDirectory = baseDirectory + "/UnrealGame/" + projectName + "/";
			// Both spellings of the file name are accepted.
			String[] fileNames = new String[] { "UECommandLine.txt", "uecommandline.txt" };
			// The first file that exists wins, trying the exact spelling first.
			for (String fileName : fileNames) {
				File profile = new File(profileDirectory + fileName);
				if (!profile.isFile()) {
					continue;
				}

				try (InputStream stream = new FileInputStream(profile)) {
					return readFirstLine(stream);
				}
			}
		} catch (Throwable ignored) {}
		// Reached when no file exists or anything failed, so the asset is read instead.
		return null;
	}

	/** Engine-specific stop. */
	private static void stopEngine() {
		if (MovieSurfaceView.isExoEngine()) {
			ExoEngineStub.stop();
			return;
		}
		if (MovieSurfaceView.isMp4Engine()) {
			Mp4Player.release();
			return;
		}
		MoviePlayer.nativeStop();
	}

	/** Runs once when the standalone movie ends. */
	public static void setEndAction(Runnable action) {
		// Later calls replace the action. attachMovieToGame clears it, so it runs only when the
		// movie ends in the splash.
		endAction = action;
	}

	/** Start muted when audio is disabled, the ringer is not normal, music is silent or already playing. */
	private static boolean startsMuted(Context context) {
		boolean musicActive;
		try {
			if (!getPrefs(context).getBoolean("AudioEnabled", true)) {
				return true;
			}
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null) {
				return true;
			}
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				return true;
			}
			// Music volume at 0 counts as muted.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
				return true;
			}
			musicActive = audioManager.isMusicActive();
		} catch (Throwable t) {
			log.warn("could not read audio state -- starting muted: " + t);
			return true;
		}
		// Music already playing (for example from another app) starts the movie muted. Any failure
		// above also gives muted.
		return musicActive;
	}

	/** Add a black full-size cover that fades in over the given time. */
	private static View addFadeCover(ViewGroup group, int durationMs) {
		View cover = new View(group.getContext());
		// Opaque black, starting fully transparent. It is added last, so it draws above the movie
		// while fading in.
		cover.setBackgroundColor(Color.BLACK);
		cover.setAlpha(0.0F);
		group.addView(cover, createFullScreenLayoutParams());
		cover.animate().alpha(1.0F).setDuration(durationMs).start();
		return cover;
	}

	/** Post the safety timeout ("SafetyTimeoutMs", default 45 s; 0 or less disables it). */
	private static void armSafetyTimeout(Context context) {
		int timeoutMs = 45000;
		// A missing key or a non-int value keeps 45000.
		try {
			timeoutMs = getPrefs(context).getInt("SafetyTimeoutMs", 45000);
		} catch (Throwable ignored) {}
		if (timeoutMs > 0) {
			mainHandler.postDelayed(safetyTimeoutTask, timeoutMs);
		}
	}

	/** Attach the movie view to the game's container and start polling it. */
	public static void attachMovieToGame(Activity activity, ViewGroup container) {
		if (running && activity != null && container != null) {
			// Moving to the game ends the splash phase: the splash poll, the splash views and the
			// end action are dropped.
			mainHandler.removeCallbacks(splashPollTask);

			standaloneMovieView = null;
			fadeCover = null;
			endAction = null;

			try {
				MovieSurfaceView view = new MovieSurfaceView(activity);
				container.addView(view, createFullScreenLayoutParams());
				gameContainer = container;
				movieView = view;
				fadingOut = false;
				mainHandler.postDelayed(movieFrameTask, 16L);
				return;
			} catch (Throwable t) {
				// On failure nothing polls this session.
				log.error("could not attach the movie to GameActivity", t);
				return;
			}
		}
	}

	/**
	 * Start the startup movie when it is enabled, the command line has -AndroidStartupMovie and a
	 * playlist exists. Runs once; later calls return whether the movie is running. Returns true
	 * when the movie started.
	 */
	public static boolean start(Activity activity) {
		// Repeat calls only report the state; startedOnce is set before any check, so even a
		// failed first call is never retried.
		if (startedOnce) {
			return running;
		}
		startedOnce = true;
		if (activity == null) {
			return false;
		}
		try {
			Context context = activity.getApplicationContext();
			if (!isEnabled(context)) {
				log.info("disabled by SharedPreferences -- ordinary splash");
				return false;
			}

			if (!containsFlag(readCommandLine(context), "AndroidStartupMovie")) {
				log.info("no -AndroidStartupMovie -- ordinary splash");
				return false;
			}

			// A playlist set beforehand is reused; loading happens only when none is set.
			if (StartupPlaylist.getInstance() == null) {
				StartupPlaylist.setInstance(StartupPlaylist.load(context));
			}
			StartupPlaylist playlist = StartupPlaylist.getInstance();
			if (playlist == null) {
				log.info("no startup_movies.txt -- ordinary splash");
				return false;
			}
			// 0 = Bink, 1 = MediaPlayer, 2 = ExoPlayer.
			int engine = 0;
			if (playlist.isMp4()) {
				// ExoEngineStub.isAvailable is always false, so MP4 playlists get engine 1 here.
				engine = ExoEngineStub.isAvailable() ? 2 : 1;
			}

			// Only Bink needs the native library.
			if (engine == 0 && !loadNativeLibrary()) {
				return false;
			}

			// Focus is requested only when not already muted, and a denial mutes the session.
			audioMuted = startsMuted(context);
			if (!audioMuted && !AudioFocus.requestFocus(context)) {
				log.info("audio focus denied -- starting muted");
				audioMuted = true;
			}
			if (audioMuted) {
				SoundGate.setGateOpen(false);
			}

			// Set before starting, since isExoEngine and isMp4Engine read it.
			MovieSurfaceView.setEngine(engine);

			if (MovieSurfaceView.isExoEngine()) {
				if (!ExoEngineStub.start(context, playlist, audioMuted)) {
					// Every failing start releases the focus it may have taken.
					AudioFocus.abandonFocus();
					return false;
				}
			} else if (MovieSurfaceView.isMp4Engine()) {
				if (!Mp4Player.open(context, playlist, audioMuted)) {
					AudioFocus.abandonFocus();
					return false;
				}
			} else {
				// Orientation is read once, at start.
				boolean landscape = activity.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;
				if (!MoviePlayer.nativeStart(activity.getApplicationInfo().sourceDir,
					playlist.landscapeFiles, playlist.portraitFiles, playlist.loopModes,
					playlist.landscapeFits, playlist.portraitFits,
					1, false,
					playlist.fadeMs, landscape, audioMuted)) {
					log.error("native player failed to start -- ordinary splash");
					AudioFocus.abandonFocus();
					return false;
				}
			}

			// Set only after the engine started. The gate reset and the safety timeout follow.
			running = true;
			SoundGate.reset();
			armSafetyTimeout(context);

			log.info("started: engine=" + engineName(engine)
				+ " entries=" + playlist.getEntryCount()
				+ " audio=" + (audioMuted ? "muted" : "on"));
			return true;
		} catch (Throwable t) {
			// On any error the session is marked not running and focus is released. startedOnce
			// stays true.
			log.error("startup movie failed to begin -- continuing without it", t);
			running = false;
			AudioFocus.abandonFocus();
			return false;
		}
	}
}
