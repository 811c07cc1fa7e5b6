package app.startup;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrivel.unreal.StartupMovie.MoviePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SurfaceView subclass that carries a surface id and hands its surface to the player
 * engine chosen for this session: engine 2 goes to ExoEngineStub, engine 1 to Mp4Player,
 * any other engine to the native MoviePlayer.
 */
public class MovieSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Ids start at 1 and are unique per view in the process; the native path clears its surface by
     * this id.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private final int surfaceId;

    /*
     * Aspect-fit state, static because it may be reported before any view exists.
     * 0 = source dimensions unknown: the view keeps its full measured size.
     */
    private static int videoWidth  = 0;
    private static int videoHeight = 0;
    /**
     * When true (and the size is known), the view shrinks to the video's aspect ratio
     * inside its parent.
     */
    private static boolean keepAspect = false;

    /*
     * Player engine: 1 = Mp4Player, 2 = ExoEngineStub, anything else = native MoviePlayer.
     */
    private static int engine;

    /**
     * Set by the first setEngine() call; later calls are ignored.
     */
    private static boolean engineLocked = false;

    public MovieSurfaceView(Context context) {
        super(context);
        surfaceId = idCounter.getAndIncrement();
        // Media-overlay Z order puts this surface above a regular SurfaceView in the window, still
        // behind the window's own views.
        setZOrderMediaOverlay(true);
        getHolder().addCallback(this);
    }

    /** Engine 2: the surface goes to ExoEngineStub. */
    public static boolean isExoEngine() { return engine == 2; }

    /** Engine 1: the surface goes to Mp4Player. */
    public static boolean isMp4Engine() { return engine == 1; }

    /**
     * Route a freshly-available surface to whichever path expects it.
     */
    private void applySurface(SurfaceHolder holder) {
        if (isExoEngine()) {
            ExoEngineStub.attachSurface(holder.getSurface());
        } else if (isMp4Engine()) {
            Mp4Player.setSurface(holder.getSurface());
        } else {
            MoviePlayer.nativeSetSurface(holder.getSurface(), surfaceId);
        }
    }

    /** Records the video size and aspect request, and re-lays out every attached view. */
    public static void setVideoSize(int w, int h, boolean keep) {
        videoWidth  = w;
        videoHeight = h;
        keepAspect  = keep;
        for (MovieSurfaceView view : surfaces) {
             view.requestLayout();
        }
    }

    /** Views currently attached to a window. */
    private static final List<MovieSurfaceView> surfaces = new ArrayList<>();

    public static int getEngine() { return engine; }

    public static void setEngine(int engine) {
        // The first call wins, so the create, change and destroy callbacks of one surface all go
        // to the same engine.
        if (engineLocked) return;
        MovieSurfaceView.engine = engine;
        engineLocked = true;
    }

    public int getSurfaceId() {
        return surfaceId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listed so setVideoSize can re-lay out this view; onDetachedFromWindow removes it.
        surfaces.add(this);
        // Center the view inside a FrameLayout parent when it is measured smaller.
        ViewGroup.LayoutParams params = getLayoutParams();
        // Gravity applies only with FrameLayout params; other parents place the view as they
        // would.
        if (params instanceof FrameLayout.LayoutParams)
        {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        surfaces.remove(this);
        super.onDetachedFromWindow();
    }

    /**
     * Fit the view to the video's proportions inside its measured size: a taller video keeps
     * the height and narrows the width, otherwise the width is kept and the height reduced.
     * When !keepAspect or the size is unknown, the full size is kept.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Example: measured 1080x1920 with a 1920x1080 video keeps the width and reduces the
        // height to 1080*1080/1920 = 607.
        if (!keepAspect || videoWidth <= 0 || videoHeight <= 0) return;
        if (!isMp4Engine() && !isExoEngine()) return; // other engines keep the full size
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Cross-multiplied compare in long, avoiding division and int overflow.
        if ((long) videoHeight * w > (long) videoWidth * h) {
              // Long arithmetic keeps the product below overflow before the division.
              w = (int) ((long) h * videoWidth / videoHeight);
              setMeasuredDimension(w, h);
        } else {
              h = (int) ((long) w * videoHeight / videoWidth);
              setMeasuredDimension(w, h);
         }
    }

    // Surface lifecycle

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Engines 1 and 2 already got the surface in surfaceCreated.
        if (isExoEngine()) return;
        if (isMp4Engine()) return;
        // The native engine gets the surface again on every change, with the same id.
        applySurface(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        applySurface(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (isExoEngine()) {
            ExoEngineStub.detachSurface(holder.getSurface());
        } else if (isMp4Engine()) {
            Mp4Player.onSurfaceDestroyed(holder.getSurface());
        } else {
            // The native path clears by surface id, not by Surface.
            MoviePlayer.nativeClearSurface(surfaceId);
        }
    }
}
