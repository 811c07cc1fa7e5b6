package app.startup;

import android.content.Context;
import android.content.res.AssetManager;

import com.evrivel.unreal.TaggedLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads and holds the engine-independent startup playlist -- startup_movies.txt from Android
 * assets.
 *
 * Each non-blank line that does not start with '#' is one entry, tokens separated by commas
 * and trimmed. Keywords are case-insensitive. At most 8 entries are used.
 *
 *   name[fit]           the file for both orientations, with an optional fit
 *   L=name[fit]         the landscape file, with an optional landscape fit
 *   P=name[fit]         the portrait file, with an optional portrait fit
 *   letterbox           fit inside the screen, bars where the aspect differs
 *   crop                center-crop to fill the screen
 *   loop                loop the entry
 *   hold                stop on the last frame
 *   fade                fade out over 250 milliseconds
 *   fade=400            fade out over 400 milliseconds
 *   exo                 obsolete, logged and ignored
 *
 * A missing landscape or portrait file falls back to the other one. A per-orientation fit
 * falls back to the entry's letterbox/crop token; a fit that is given nowhere stays -1.
 * Only the last entry may loop or hold, and only the last entry's fade is used; without a
 * fade token the fade is 0 ms, a hard cut.
 *
 * Example:
 *   test1080p.mp4[crop],P=testportrait.mp4,hold
 */

public final class StartupPlaylist
{
    private static final TaggedLogger log = new TaggedLogger("UE", "StartupMovie");

    private static StartupPlaylist instance;

    /** Same array as landscapeFiles: the landscape file per entry. */
    public final String[] files;

    /** Landscape file name per entry. */
    public final String[] landscapeFiles;
    /** Portrait file name per entry. */
    public final String[] portraitFiles;
    /** Loop mode per entry: 0=play once, 1=loop, 2=hold. */
    public final int[] loopModes;
    /** Landscape fit per entry: 0=letterbox, 1=crop, -1=unspecified. */
    public final int[] landscapeFits;
    /** Portrait fit per entry: 0=letterbox, 1=crop, -1=unspecified. */
    public final int[] portraitFits;
    /** The last entry's fade-out duration in ms. 0 (default, or "fade=0") = hard cut. */
    public final int fadeMs;

    private StartupPlaylist(String[] landscapeFiles, String[] portraitFiles,
                           int[] loopModes, int[] landscapeFits, int[] portraitFits, int fadeMs)
    {
        this.landscapeFiles = landscapeFiles;
        this.portraitFiles = portraitFiles;
        this.files = landscapeFiles;
        this.loopModes = loopModes;
        this.landscapeFits = landscapeFits;
        this.portraitFits = portraitFits;
        this.fadeMs = fadeMs;
    }

    /** The playlist set by setInstance(), or null. */
    public static StartupPlaylist getInstance() { return instance; }

    /** Maps a fit token value to 1 (crop), 0 (letterbox) or -1 (unknown). */
    private static int parseFit(String value, String file)
    {
        String v = value.toLowerCase(Locale.US);
        if ("crop".equals(v)) return 1;
        if ("letterbox".equals(v)) return 0;
        log.warn("PLAYLIST: unknown fit '" + value + "' on '" + file + "'");
        return -1;
    }

    public static boolean isLoaded() { return instance != null; }

    /**
     * Returns null when the asset is missing or unreadable or has no usable entries; it does not
     * set the instance.
     */
    public static StartupPlaylist load(Context context)
    {
        AssetManager assets = context.getAssets();
       
        InputStream in;
        try
        {
            in = assets.open("startup_movies.txt");
        }
        catch (IOException e)
        {
            {
                // Absent is the normal case for a build without a movie: not an error,
                // fall back to the plain splash.
                log.debug("PLAYLIST: no startup_movies.txt in assets -- normal splash, no movie");
                return null;
            }
        }

        String text;
        try
        {
            try {
                StringBuilder sb = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String ln;
                // readLine strips "\n", "\r" and "\r\n" alike, so CRLF files parse the same once
                // the lines are rejoined with '\n'.
                while ((ln = r.readLine()) != null) { sb.append(ln).append('\n'); }
                text = sb.toString();
                // Drops a leading UTF-8 byte-order mark, so the first token matches its keyword or
                // file name without an invisible prefix.
                if (text.startsWith("\uFEFF")) text = text.substring(1);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            log.debug("PLAYLIST: no startup_movies.txt in assets -- normal splash, no movie");
            return null;
        }

        List<String>   landscapeFileList  = new ArrayList<String>();
        List<String>   portraitFileList  = new ArrayList<String>();
        List<Integer>  loopList  = new ArrayList<Integer>();
        List<Integer> fadeList = new ArrayList<Integer>();
        List<Integer> fitLand  = new ArrayList<Integer>(); // per-entry Landscape fit
        List<Integer> fitPort = new ArrayList<Integer>(); // per-entry Portrait fit

        for (String raw : text.split("\n"))
        {
            String line = raw.trim();
            // Trimmed first, so "  # note" is also a comment.
            if (line.isEmpty() || line.startsWith("#")) continue;

            String file = null;
            String portOverride = null;     // P= file; null = none
            String landOverride = null;    // L= file; null = none
            int loop = 0;                 // 0=play once, 1=loop, 2=hold
            int fade = 0; 
            int fit = -1;                      // base fit: 0=Letterbox, 1=Crop, -1=none
            int land = -1;                     // L= fit, same values
            int port = -1;                     // P= fit, same values

            // Unknown tokens are logged, not interpreted.
            for (String tok : line.split(","))
            {
                tok = tok.trim();
                if (tok.isEmpty()) continue;
                // Locale.US lower-casing makes "LOOP" and "Crop" match on any device locale.
                String lo = tok.toLowerCase(Locale.US);
                // The plain-file branch is tried last, so a file whose name is a keyword, or
                // starts with l=, p= or fade=, is read as that keyword instead.
                if (lo.startsWith("l="))
                {
                    String[] p = splitBracket(tok.substring(2).trim());
                    landOverride = p[0];
                   if (p[1] != null) { land = parseFit(p[1], landOverride); }
                }
                else if (lo.startsWith("p="))
                {
                    String[] p = splitBracket(tok.substring(2).trim());
                    portOverride = p[0];
                    if (p[1] != null) { port = parseFit(p[1], portOverride); }
                }
                // loop AND hold, only last file can use these
                else if ("loop".equals(lo)) loop = 1;
                else if ("hold".equals(lo)) loop = 2;
                // obsolete token, accepted and ignored
                else if ("exo".equals(lo)) log.debug("PLAYLIST: 'exo' is no longer needed -- ExoPlayer is used automatically for mp4 when built in");
                else if ("letterbox".equals(lo)) fit = 0;
                else if ("crop".equals(lo)) fit = 1;
                else if ("fade".equals(lo)) fade = 250;
                else if (lo.startsWith("fade="))
                {
                    String v = lo.substring(5).trim();
                    // Negative values clamp to 0, so "fade=-5" is a hard cut; a non-number falls
                    // back to 250.
                    try { fade = Math.max(0, Integer.parseInt(v)); }
                    catch (NumberFormatException e) { fade = 250; log.warn("PLAYLIST: bad fade duration '" + v + "' on '" + line + "'; using 250ms"); }
                }
                // the first plain token is the file for both orientations
                else if (file == null) { String[] p = splitBracket(tok); file = p[0]; if (p[1] != null) { fit = parseFit(p[1], file); } }
                else
                {
                    log.warn("PLAYLIST: unknown token '" + tok + "' on '" + line + "'");
                }
            }

            // A token such as "[crop]" gives an empty name, which counts as no name so the
            // fallbacks below apply.
            if (file != null && file.isEmpty()) file = null;
            if (landOverride != null && landOverride.isEmpty()) landOverride = null;
            if (portOverride != null && portOverride.isEmpty()) portOverride = null;

            // variant pairing: at least one of the base, landscape or portrait file must be named
            if (file != null)
            {
                // Examples: "a.mp4" gives a.mp4 for both; "a.mp4,P=b.mp4" gives landscape a,
                // portrait b; "a.mp4,L=c.mp4" gives landscape c, portrait a; "P=b.mp4" or
                // "L=c.mp4" alone serves both orientations.
                if (landOverride == null) { landOverride = file; }

                if (portOverride != null) { file = portOverride; }

            }
            else
            {
                // no base (universal) file, use the portrait file
                file = portOverride;
            }
            if (landOverride == null) landOverride = file;

            // 'file' now holds the portrait file if any; otherwise the landscape file serves
            // both orientations.
            String portFile = (file == null) ? landOverride : file;
            // Reached only when no base, L= or P= file was named.
            if (landOverride == null)
            {
                log.warn("PLAYLIST: no file named on '" + line + "'; skipping");
                continue;
            }

            // Per-orientation fit, else the line's base fit (-1 if none given).
           int landFit = (land != -1) ? land : fit;
            // Example: "a.mp4[letterbox],P=b.mp4[crop]" gives landscape fit 0 and portrait fit 1.
            int portFit = (port != -1) ? port : fit;

            // Checked only after a line parses, so skipped lines do not count; the ninth usable
            // line ends reading.
            if (landscapeFileList.size() >= 8)
            {
                log.warn("PLAYLIST: more than 8"
                      + " entries; ignoring '" + landOverride + "' and the rest");
                break;
            }

            landscapeFileList.add(landOverride);
            portraitFileList.add(portFile);
            loopList.add(loop);
            fadeList.add(fade);
            fitLand.add(landFit);
            fitPort.add(portFit);
        }

        if (landscapeFileList.isEmpty())
        {
            log.warn("PLAYLIST: startup_movies.txt has no usable entries -- normal splash");
            return null;
        }

        // Only the last entry may loop or hold.
        for (int i = 0; i < loopList.size()-1; i++)
        {
            // The bound stops before the last entry, the only one allowed to keep its loop or
            // hold.
            if (loopList.get(i) != 0)
            {
                log.warn("PLAYLIST: '" + landscapeFileList.get(i) + "' is not the last entry; its loop/hold is ignored");
                loopList.set(i, 0);
            }
        }

        String[]  landscapeFiles     = landscapeFileList.toArray(new String[0]);
        String[]  portraitFiles    = portraitFileList.toArray(new String[0]);
        int[]  loopModes  = new int[loopList.size()];
        for (int i = 0; i<loopList.size(); i++) loopModes[i] = loopList.get(i);
        int[] landscapeFits  = new int[fitLand.size()];
        int[] portraitFits = new int[fitPort.size()];
        for (int i=0;i<fitLand.size();i++) { landscapeFits[i] = fitLand.get(i); portraitFits[i] = fitPort.get(i); }
        // Only the last entry's fade survives; fades on earlier lines are parsed and dropped.
        int fadeMs = fadeList.get(fadeList.size()-1);


        return new StartupPlaylist(landscapeFiles, portraitFiles, loopModes, landscapeFits, portraitFits, fadeMs);
    }

       public static void setInstance(StartupPlaylist p) { instance = p; }

    /** True if entry 0's landscape file is an .mp4 clip. */
    public boolean isMp4()
    {
        // Entry 0 always exists: load returns null instead of building an empty playlist.
        return files[0].toLowerCase(Locale.US).endsWith(".mp4");
    }

    /** Number of entries */
    public int getEntryCount()
    {
        return files.length;
    }

    /**
     * Split a "Name[Fit]" token into {name, fitOrNull}. The name is trimmed; the fit string is
     * returned trimmed (the caller parses it). [fit] must be closed with ']'; an unclosed '['
     * is dropped and logged, never interpreted as a fit.
     */
    private static String[] splitBracket(String tok)
    {
        int open = tok.indexOf('[');
        if (open < 0) return new String[] { tok, null };
        // ']' is searched for only after '[', and text after ']' is dropped: "a[crop]x" gives
        // {"a", "crop"}.
        int close = tok.indexOf(']', open);
        if (close < 0)
        {
            log.warn("PLAYLIST: unclosed '[' in '" + tok + "'");
            return new String[] { tok.substring(0, open).trim(), null };
        }
        return new String[] { tok.substring(0, open).trim(), tok.substring(open + 1, close).trim() };
    }
}
