/*
 * Reads a whole macro file, parses it into a flat list of nodes in walk order, then serves as the
 * replay's cursor over that list. Each step object fills the public MacroStep fields named by its
 * keys, and relative paths are taken from the file's folder. The navigation methods move one
 * shared position and return the node there, or null past either end. The Cursor holds the
 * deadline of an image-group wait, which pause and reset shift by the time spent paused; the
 * cycle, per-step counters and cycle limit are kept here for the replay.
 */
package macro;

import android.os.SystemClock;

import core.LoopCounter;
import core.MacroNode;
import core.MacroSource;
import core.MacroStep;
import core.ScreenRegion;
import core.TimeRange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loaded macro file (.tmc): a JSON text {"cycles": n, "steps": [step, ...]} whose step objects
 * use MacroStep's field names as keys; "children" holds the steps of an image group. The steps
 * are walked in file order, a group's children following the group's step.
 */
public class MacroFile {
    public String directory;
    public String fileName;
    /**
     * Flat list in walk order; a group's children directly follow its node, which getNextInGroup
     * relies on.
     */
    private final List<MacroNode> nodes = new ArrayList<>();
    /**
     * Per-step counts kept for the replay, emptied only by close.
     */
    private final Map<Integer, Integer> counters = new HashMap<>();
    private final Cursor cursor = new Cursor();
    /**
     * Index into nodes; after a move past either end it can be -1 or nodes.size(), which
     * getMacroNode reports as null.
     */
    private int position;
    private int cycle;
    private int maxCycles;
    /**
     * elapsedRealtime at the last pause, 0 when not paused.
     */
    private long pauseStart;

    public void load(MacroSource macroSource) throws IOException {
        // The absolute path yields a parent folder even for a bare file name, which resolve needs
        // for relative paths.
        File file = new File(macroSource.getPath()).getAbsoluteFile();
        this.directory = file.getParent();
        this.fileName = file.getName();
        InputStream in = macroSource.open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the end of the stream; the stream stays open for the caller to close through
        // the MacroSource.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // A missing "cycles" gives 0, meaning no limit.
            this.maxCycles = json.optInt("cycles");
            // The root node has no step, so top-level steps are not marked as group children.
            addSteps(json.optJSONArray("steps"), new MacroNode(null, null, 0));
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IOException("Invalid macro file " + file, e);
        }
        this.cycle = 0;
        this.position = 0;
    }

    private void addSteps(JSONArray steps, MacroNode parent) throws JSONException, ReflectiveOperationException {
        // A missing "steps" or "children" array adds nothing. Example: [A with children [B, C], D]
        // gives the list A, B, C, D with node indexes 0, 0, 1, 1.
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject json = steps.getJSONObject(i);
            MacroStep step = parseStep(json);
            step.setParentTarget(parent.getStep() != null);
            MacroNode node = new MacroNode(parent, step, i);
            // Added before its children, which gives the walk order.
            this.nodes.add(node);
            addSteps(json.optJSONArray("children"), node);
        }
    }

    private MacroStep parseStep(JSONObject json) throws JSONException, ReflectiveOperationException {
        MacroStep step = new MacroStep();
        // Only public fields are set, so parentTarget never comes from the file, and a field whose
        // type is not handled below is skipped.
        for (Field field : MacroStep.class.getFields()) {
            String key = field.getName();
            if (!json.has(key)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == int.class) {
                // A value of the wrong type makes the JSON getter throw, which load turns into an
                // IOException.
                field.setInt(step, json.getInt(key));
            } else if (type == float.class) {
                field.setFloat(step, (float) json.getDouble(key));
            } else if (type == boolean.class) {
                field.setBoolean(step, json.getBoolean(key));
            } else if (type == String.class) {
                field.set(step, json.getString(key));
            } else if (type == TimeRange.class) {
                // Nested objects need all their keys, e.g. "region": {"x": 0, "y": 0, "width":
                // 100, "height": 50}.
                JSONObject range = json.getJSONObject(key);
                field.set(step, new TimeRange((float) range.getDouble("min"), (float) range.getDouble("max")));
            } else if (type == ScreenRegion.class) {
                JSONObject region = json.getJSONObject(key);
                field.set(step, new ScreenRegion(region.getInt("x"), region.getInt("y"), region.getInt("width"), region.getInt("height")));
            } else if (type == LoopCounter.class) {
                JSONArray array = json.getJSONArray(key);
                int[] targets = new int[array.length()];
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = array.getInt(i);
                }
                field.set(step, new LoopCounter(targets));
            }
        }
        // Paths are resolved once all fields are set, since either may be given relative to the
        // macro file's folder.
        step.capturedImagePath = resolve(step.capturedImagePath);
        step.sourceName = resolve(step.sourceName);
        return step;
    }

    /** A relative path is taken from the macro file's folder. */
    private String resolve(String path) {
        // Example: with the file in /data/macros, "img/a.png" becomes /data/macros/img/a.png,
        // while null or an absolute path is kept as it is.
        return path == null || new File(path).isAbsolute() ? path : new File(this.directory, path).getPath();
    }

    /** The current node; null once the walk has run past either end. */
    public MacroNode getMacroNode() {
        return this.position >= 0 && this.position < this.nodes.size() ? this.nodes.get(this.position) : null;
    }

    public MacroNode getNextNode(MacroNode node) {
        // indexOf compares by identity, since MacroNode does not override equals; a node not in
        // the list gives -1 and so moves to the first node, and the last node moves past the end.
        this.position = this.nodes.indexOf(node) + 1;
        return getMacroNode();
    }

    public MacroNode getPreviousNode(MacroNode node) {
        // From the first node the position becomes -1 and the result is null.
        this.position = this.nodes.indexOf(node) - 1;
        return getMacroNode();
    }

    /** Moves to the first step after node's group: after the parent's last child, or node's own. */
    public MacroNode getNextInGroup(MacroNode node) {
        // For a child the group is its parent; for a top-level step it is the step itself, so its
        // own children are skipped. Example: in A, B, C, D with B and C under A, both A and B move
        // to D.
        MacroNode group = node.getParent().getStep() != null ? node.getParent() : node;
        int next = this.nodes.indexOf(group) + 1;
        // Only direct children are skipped; a node whose parent is a child ends the run.
        while (next < this.nodes.size() && this.nodes.get(next).getParent() == group) {
            next++;
        }
        this.position = next;
        return getMacroNode();
    }

    /** Moves to the index-th step in file order, 1-based, children counted. */
    public boolean jumpTo(int index, boolean clearWait) {
        // Example: with 4 nodes, jumpTo(4) moves to the last one, while jumpTo(0) or jumpTo(5)
        // changes nothing and returns false.
        if (index < 1 || index > this.nodes.size()) {
            return false;
        }
        this.position = index - 1;
        // Dropping the wait stops an image group's deadline from sending the replay to its group
        // end after the jump.
        if (clearWait) {
            this.cursor.clear();
        }
        return true;
    }

    public boolean restart() {
        // An empty file leaves the position alone; otherwise the walk goes back to the first step
        // and any wait ends.
        if (this.nodes.isEmpty()) {
            return false;
        }
        this.position = 0;
        this.cursor.clear();
        return true;
    }

    public int getCycle() {
        return this.cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    /** 0 means no limit. */
    public int getMaxCycles() {
        return this.maxCycles;
    }

    public Map<Integer, Integer> getCounters() {
        return this.counters;
    }

    public void pause() {
        // A second pause before reset moves the mark later, so only the time since the last pause
        // is added.
        this.pauseStart = SystemClock.elapsedRealtime();
    }

    /** Moves the cursor's deadline on by the time spent paused. */
    public void reset() {
        if (this.pauseStart != 0) {
            // Example: a deadline 5000 ms away, paused for 2000 ms, is again 5000 ms away after
            // reset; without a running wait only the pause mark is dropped.
            if (this.cursor.deadline != 0) {
                this.cursor.deadline += SystemClock.elapsedRealtime() - this.pauseStart;
            }
            this.pauseStart = 0;
        }
    }

    public void close() {
        // Cycle and position keep their values.
        this.nodes.clear();
        this.counters.clear();
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    /**
     * The wait of an image group: a deadline in SystemClock.elapsedRealtime() ms and the step to
     * go to once it has passed.
     */
    public static class Cursor {
        private long deadline;
        private int groupEnd;

        public void setWait(float timeoutSeconds, int fallbackIndex) {
            // Zero or negative timeouts mean no wait. Example: 2.5 s sets a deadline 2500 ms from
            // now.
            if (timeoutSeconds > 0.0f) {
                this.deadline = SystemClock.elapsedRealtime() + (long) (timeoutSeconds * 1000.0f);
                this.groupEnd = fallbackIndex;
            } else {
                clear();
            }
        }

        /**
         * 0 when no wait is set.
         */
        public long getPending() {
            return this.deadline;
        }

        public boolean isActive() {
            return this.deadline != 0;
        }

        /** The group end once the deadline has passed, else 0. */
        public int takeGroupEnd() {
            // Once taken, the group end is 0 but the deadline stays set, so later calls return 0
            // and isActive stays true until clear or a new wait.
            if (this.deadline == 0 || SystemClock.elapsedRealtime() < this.deadline) {
                return 0;
            }
            int end = this.groupEnd;
            this.groupEnd = 0;
            return end;
        }

        public void clear() {
            this.deadline = 0;
            this.groupEnd = 0;
        }
    }
}
