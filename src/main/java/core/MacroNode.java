/*
 * A tree link that never changes after construction: it keeps its parent, step and index among its
 * siblings, and a node's children are found by scanning MacroFile's flat list for nodes with that
 * parent.
 */
package core;

/**
 * A step's place in a macro file: the root node has no step, and the steps of an image group are
 * the children of the group's node.
 */
public class MacroNode {
    private final MacroNode parent;
    private final MacroStep step;
    private final int nodeIndex;

    public MacroNode(MacroNode parent, MacroStep step, int nodeIndex) {
        this.parent = parent;
        this.step = step;
        this.nodeIndex = nodeIndex;
    }

    public MacroStep getStep() {
        return step;
    }

    public MacroNode getParent() {
        return parent;
    }

    /** 0-based among its siblings. */
    public int getNodeIndex() {
        return nodeIndex;
    }
}
