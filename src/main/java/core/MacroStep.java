/*
 * A plain record of one step's settings, filled field by field when a macro file is loaded;
 * parentTarget is private, so it comes only from the file's nesting and never from a key.
 */
package core;

/**
 * One step of a macro file. The macro file's step objects use these field names as keys.
 */
public class MacroStep {
    public String label;
    public int type;
    public int x;
    public int y;
    public int lastX;
    public int lastY;
    /** Milliseconds. */
    public int duration;
    public boolean useDelay;
    public float delaySeconds;
    /** Bit 0: a random delay from randomDelay. */
    public int flags;
    public TimeRange randomDelay;
    public boolean hasImage;
    public boolean imageEnabled;
    public String capturedImagePath;
    public int matchMode;
    public int matchThreshold;
    /** Milliseconds between image checks; negative means the default. */
    public int checkInterval = -1;
    public float timeoutSeconds;
    public int targetIndex;
    public int fallbackIndex;
    public boolean isInverted;
    public ScreenRegion region;
    public int textMode;
    public String textString;
    public String textFilter;
    public int textLimit;
    public int textCase;
    public int backupStep;
    public int resetCounterStep;
    public LoopCounter loopCounter;
    public String sourceName;
    public boolean replaceFile;
    private boolean parentTarget;

    public boolean isValid() {
        // The timeout and both step indexes must not be negative, so the default zeros pass; no
        // other field is checked here.
        return timeoutSeconds >= 0.0f && targetIndex >= 0 && fallbackIndex >= 0;
    }

    /** True for a step inside an image group. */
    public boolean hasParentTarget() {
        return parentTarget;
    }

    public void setParentTarget(boolean parentTarget) {
        this.parentTarget = parentTarget;
    }
}
