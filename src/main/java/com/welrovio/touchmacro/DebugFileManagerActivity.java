package com.welrovio.touchmacro;

/**
 * Holds the folder for step logs.
 */
public class DebugFileManagerActivity {
    /** The folder, ending in "/", where MacroReplayThread writes step logs. */
    public static String debugDirectory;
}
