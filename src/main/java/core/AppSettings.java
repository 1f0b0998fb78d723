/*
 * Process-wide static fields, so each new replay overwrites what any earlier one read; logTag is
 * the tag TextRecognizer logs under.
 */
package core;

/**
 * Settings shared by the replay: copied from the app's preferences when a replay starts.
 */
public class AppSettings {
    public static boolean debugMode;
    /** Capture mode; 4 means the frames come with red and blue swapped. */
    public static int mode;
    /** Replays counted while a licence limit applies. */
    public static int replayCount;
    public static String logTag = "MacroReplay";
}
