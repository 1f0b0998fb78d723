/*
 * Maps a pass number to a jump target through the array it was given, without copying it.
 */
package core;

/**
 * The jump targets of a loop step, one per pass. For example, [5, 5, 0] jumps to step 5 on the
 * first two passes, then goes on and starts over.
 */
public class LoopCounter {
    private final int[] targets;

    public LoopCounter(int[] targets) {
        this.targets = targets;
    }

    /** The target for the count-th pass (1-based), -1 when there is no entry for it. */
    public int next(int count) {
        // Example: for [5, 5, 0], next(2) is 5, next(3) is 0 and next(4) is -1.
        return count >= 1 && count <= targets.length ? targets[count - 1] : -1;
    }

    public int size() {
        return targets.length;
    }
}
