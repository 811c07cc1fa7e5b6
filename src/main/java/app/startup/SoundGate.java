package app.startup;

/**
 * Combines the OS foreground state and the sound-enabled state into one foreground flag
 * and pushes it to EngineDispatch when it changes.
 */
public abstract class SoundGate
{
    /*
     * While false, setEnabled() is ignored.
     */
    private static boolean gateOpen = true;

    /** Last-known OS-active state from ActivityTracker, false while stopped; starts true. */
    private static boolean active = true;

    /** Last-known sound-enabled state; starts true. */
    private static boolean enabled = true;

    /** Last foreground state pushed; starts true. */
    private static boolean published = true;

    /** Recompute (active and enabled) and push on a CHANGE only. */
    private static void publish()
    {
        boolean fg = active && enabled;
        // Equal inputs never reach EngineDispatch; only a change is pushed.
        if (fg == published) return;
        published = fg;
        EngineDispatch.setForeground(fg);
    }

    /** Treat the last pushed state as foreground, then push the current state if it differs. */
    public static void reset()
    {
        // With published forced to true, a push happens only if the current state is background.
        published = true;
        publish();
    }

    /** Sound-enabled input; ignored while the gate is closed. */
    public static void setEnabled(boolean en)
    {
        if (gateOpen && enabled != en)
        {
            enabled = en;
            publish();
        }
    }

    /** Opens or closes the gate; closing it re-enables sound. */
    public static void setGateOpen(boolean open)
    {
        gateOpen = open;
        // Closing while sound is disabled restores it and may push foreground.
        if (!open && !enabled)
        {
            enabled = true;
            publish();
        }
    }

    /** OS foreground input, from ActivityTracker. */
    public static void setActiveFlag(boolean a)
    {
        if (active != a)
        {
            active = a;
            publish();
        }
    }
}
