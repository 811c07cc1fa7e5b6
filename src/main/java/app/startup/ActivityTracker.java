package app.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Drives SoundGate from the app's foreground/background transitions, owning its own
 * started-Activity count.
 *
 *  Started-activity COUNT, not a single Activity reference, so switching from one Activity
 *  to another does not look like a background. If the count stays at zero the app is in the
 *  background.
 *
 *  register() does nothing if already registered or if the application is null.
 */
public abstract class ActivityTracker
{
    private static boolean registered = false;

    /** Number of started (i.e. not fully stopped) Activities. At zero the app is in the
        background; while > 0 some Activity is visible. */
    private static int startedCount = 0;

    /** Last-known foreground state. Starts true. */
    private static boolean active = true;

    /**
     * Main-looper handler, so the delayed check runs on the main thread alongside the lifecycle
     * callbacks that change the count.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted when the count reaches zero. Clears active (backgrounded) if no Activity has
     * started since.
     */
    private static final Runnable checkRunnable = new Runnable() {
        public void run()
        {
            // Both checks matter: a start during the delay has already raised the count, and
            // active may already be false, so SoundGate hears only a real change to background.
            if (startedCount == 0 && active)
            {
                active = false;
                SoundGate.setActiveFlag(false);
            }
        }
    };

    public static void register(Application application)
    {
        // A second registration would count every start and stop twice.
        if (registered || application == null) return;
        registered = true;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override public void onActivityCreated(Activity activity, Bundle bundle)        {}
            @Override public void onActivityResumed(Activity activity)                  {}
            @Override public void onActivityPaused(Activity activity)                   {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity)                {}
            @Override public void onActivityStarted(Activity activity)
            {
                // A new Activity may start before the old one stops: the count bridges it.
                startedCount++;
                // A start while a background check is pending cancels that check.
                handler.removeCallbacks(checkRunnable);
                // Only a real false-to-true change reaches SoundGate.
                if (!active)
                {
                    active = true;
                    SoundGate.setActiveFlag(true);
                }
            }
            @Override public void onActivityStopped(Activity activity)
            {
                // Guard keeps the count from going below zero when a stop arrives without a start
                // counted here.
                if (startedCount > 0) startedCount--;
                // The delay lets a following Activity start and cancel the check.
                // Anything that stays stopped past it is a real background.
                if (startedCount == 0)
                {
                    // Example: A stops with the count at 0, and B starts 150 ms later; its
                    // removeCallbacks cancels the check, active stays true, and nothing is pushed.
                    handler.postDelayed(checkRunnable, 200);
                }
            }
        });
    }
}
