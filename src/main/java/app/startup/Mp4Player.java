package app.startup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.evrivel.unreal.TaggedLogger;

import java.io.IOException;

/**
 * Mp4Player: the MediaPlayer engine behind an MP4 startup clip. It plays only the first
 * playlist entry, picking the landscape or portrait file for the current orientation.
 *
 * Loop mode: 1 loops the clip, 2 holds on the last frame, 0 finishes after one play
 * (after the playlist's fade delay, if any).
 *
 * States: 0 = not started, 1 = playing, 3 = looping, 4 = frozen on the last frame,
 * 5 = finishing after the fade delay, 6 = done.
 */
public abstract class Mp4Player {
    private static final TaggedLogger log = new TaggedLogger("UE", "StartupMovie");
    private static final Handler handler   = new Handler(Looper.getMainLooper());

    private static String  movieName = "test1080p.mp4";
    private static Surface surface;
    private static MediaPlayer player;

    private static boolean foreground = true;
    private static boolean prepared;
    private static boolean letterbox;

    private static int     loopMode = 0;
    private static int     fadeMs = 0;
    private static int state = 0;

    static TaggedLogger getLog()        { return log; }

    static boolean isForeground() { return foreground; }
    static boolean isLetterbox()  { return letterbox; }
    static int     getLoop()  { return loopMode; }
    static int     getState()           { return state; }
    static void setPrepared(boolean b)  { prepared = b; }
    static void setState(int s)         { state = s; }
    static void refreshScaling()        { applyScalingMode(); }
    static void finishAfterFade()  { finish(); }
    static void beginFinish()           { scheduleFinish(); }

    /*
     * Letterbox scales the video to fit; otherwise it is scaled and cropped to fill the surface.
     */
    private static void applyScalingMode() {
        try {
            player.setVideoScalingMode(letterbox
                    ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        } catch (IllegalStateException | IllegalArgumentException e) {
            log.warn("MP4: could not set the scaling mode: " + e);
        }
    }

    /**
     * Called when a surface is destroyed. If it is ours, the player stops drawing to it
     * but stays alive.
     */
    public static void onSurfaceDestroyed(Surface s) {
        if (s == surface) {
            surface = null;
            if (player != null) player.setSurface(null);
        }
    }

    public static void finishIfNotDone() {
        // States 5 and 6 mean a finish is already pending or done, so no second delayed finish is
        // queued.
        if (state != 5 && state != 6) scheduleFinish();
    }

    private static void finish() {
        // isPlaying throws on a player in the error state; that is ignored because the state
        // becomes done anyway.
        if (player != null) { try { if (player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) {} }
        state = 6;
        log.debug("MP4: DONE");
    }

    /** The fade-out length in ms, from the playlist. */
    public static int getFadeMs() { return fadeMs; }

    /** The playback state, see the class comment. */
    public static int getCurrentState() { return state; }

    /*
     * True while a frame is held: frozen at the end, or finishing with the player paused.
     */
    private static boolean isHeld() {
        if (state == 4) return true;
        // In state 5 a player that is still playing is running out its fade delay, not holding a
        // frame.
        if (state == 5) { try { return !player.isPlaying(); } catch (IllegalStateException ignored) {} }
        return false;
    }

    /*
     * A paused player does not draw into a newly attached surface; seeking to just before
     * the current position decodes and shows the held frame again.
     */
    private static void redrawHeldFrame() {
        try {
            // Example: at 5000 ms it seeks to 4999; at 0 it stays at 0.
            int pos = Math.max(0, player.getCurrentPosition() - 1);
            player.seekTo(pos, MediaPlayer.SEEK_CLOSEST);
           } catch (IllegalStateException e) {
            log.warn("MP4: could not redraw the held frame: " + e);
        }
    }


    /**
     * Foreground entry point: starts the prepared player in the foreground and pauses it in
     * the background, unless it is frozen, finishing or done.
     */
    public static void setForeground(boolean fg) {
        foreground = fg;
        // Before preparing, only the flag is recorded; onPrepared reads it to decide whether to
        // start.
        if (player == null || !prepared) return;
        // Calling start() on a completed player plays it again from the beginning, so frozen,
        // finishing and done states are left alone.
        if (state == 6 || state == 4 || state == 5) return;
        try {
            if (fg) { if (!player.isPlaying()) player.start(); }
            else {
                if (player.isPlaying()) player.pause();
            }
        } catch (IllegalStateException e) {
            log.error("MP4: setForeground(" + fg + ") on a bad player state: " + e);
        }
    }

    /**
     * Attach or detach the surface the player draws into.
     */
    public static void setSurface(Surface s) {
        surface = s;
        if (player != null) {
            player.setSurface(s);
            // Before preparing, onPrepared applies the scaling mode instead.
            if (prepared) applyScalingMode();  // re-applied per attach
            // a held frame is not redrawn on its own
            if (s != null && prepared && isHeld())
            {
                redrawHeldFrame();
            }
        }
    }

    // Lifecycle

    /**
     * Picks the first entry's file for the current orientation, resolves its fit, loop and
     * fade, and starts preparing the player.
     */
    public static boolean open(Context context, StartupPlaylist p, boolean startMuted) {
        // A second call keeps the first movie and reports success.
        if (player != null) return true;
        // A reopen after release() or a failed open() starts again from "not started".
        state = 0;

        boolean landscape =
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int i = 0;
        // Only entry 0 is used.
        movieName = landscape ? p.landscapeFiles[i] : p.portraitFiles[i];
        if (p.getEntryCount() > 1) {
            log.warn("MP4: playlist has " + p.getEntryCount() + " entries; this engine plays only the first ('"
                    + movieName + "'). Use a single entry with hold, or the .bk2 engine, for a real playlist.");
        }
        loopMode = p.loopModes[i];
        fadeMs = p.fadeMs;
        int fit = landscape ? p.landscapeFits[i] : p.portraitFits[i];
        // This engine crops when no fit is given on the line.
        if (fit == -1) fit = 1; // an unspecified fit crops
        letterbox = (fit == 0);

        AssetFileDescriptor fd = null;
        try {
            fd = context.getAssets().openFd(movieName); // throws unless STORED/uncompressed
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // With startMuted set, the clip plays muted.
            if (startMuted) player.setVolume(0, 0);
            player.setLooping(loopMode == 1);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    setPrepared(true);
                    refreshScaling();
                    // An early finish or an error may already have ended the movie.
                    if (getState() != 5
                            && getState() != 6) {
                        setState(getLoop() == 1
                                ? 3
                                : 1);
                        // Prepared in the background: it stays in state 1 or 3 unstarted until
                        // setForeground(true).
                        if (isForeground()) mp.start();
                    }
                }
            });


            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // Already finishing or done: do not start a second finish.
                    if (getState() == 5 || getState() == 6) return;
                    if (getLoop() == 2) {
                        setState(4);
                        getLog().debug("MP4: complete -> FROZEN (holding last frame)");
                    } else if (getLoop() == 0) {
                        beginFinish();
                    }
                    // Loop mode 1: setLooping already restarted it.
                }
            });

            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Letterboxed video keeps its aspect in the surface view.
                    MovieSurfaceView.setVideoSize(width, height, isLetterbox());
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    getLog().error("MP4: error what=" + what + " extra=" + extra);
                    setState(6);
                    // Returning true keeps MediaPlayer from calling the completion listener after
                    // the error.
                    return true;
                }
            });
            player.prepareAsync();
            return true;
        } catch (IOException | RuntimeException e) {
            log.error("MP4: failed to open " + movieName + ": " + e);
            // player goes back to null, so a later open() may try again.
            if (player != null) { player.release(); player = null; }
            state = 6;
            return false;
        } finally {
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so it
            // is closed on every path.
            if (fd != null) try { fd.close(); } catch (IOException ignored) {}
        }
    }

    public static void release() {
        // A later open() starts unprepared until its own onPrepared runs.
        if (player != null) { player.release(); player = null; prepared = false; }
        state = 6;
    }

    // ---- internals -----------------------------------------------------------

    /**
     * Finish the movie, after fadeMs when a fade is set, otherwise at once.
     */
    private static void scheduleFinish() {
        // Example: fade=400 sets state 5 now and done 400 ms later; the player keeps playing
        // during the delay. With 0 it finishes at once.
        if (fadeMs > 0) {
            state = 5;
            handler.postDelayed(new Runnable() { @Override public void run() { finishAfterFade(); } }, fadeMs);
        } 
        else finish();
    }

}
