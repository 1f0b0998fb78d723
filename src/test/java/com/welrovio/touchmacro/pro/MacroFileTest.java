/*
 * Tests of MacroFile loaded from a macro whose second step, B, is a group holding C and D.
 * getNextNode walks steps in file order and moves the current node, descending into groups and
 * ending in null. jumpTo takes 1-based positions over the flattened order A, B, C, D, E.
 * getNextInGroup steps out of a group to the next outer step. The cursor's wait deadline does not
 * count time spent paused.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import core.MacroNode;
import core.MacroSource;

import java.io.File;
import java.time.Duration;

import macro.MacroFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MacroFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One instance per test. Each test's setUp loads it afresh from a temporary file.
     */
    private final MacroFile file = new MacroFile();

    private String label(MacroNode node) {
        return node.getStep().label;
    }

    @Before
    public void setUp() throws Exception {
        File macro = TestHost.write(folder.newFile("group.tmc"), "{\"steps\": [{\"label\": \"A\"},"
                + " {\"label\": \"B\", \"capturedImagePath\": \"b.png\", \"children\": [{\"label\": \"C\"}, {\"label\": \"D\"}]},"
                + " {\"label\": \"E\"}]}");
        MacroSource source = new MacroSource(macro.getPath());
        file.load(source);
        // The source is closed straight after load, so the tests below run on the loaded data
        // alone.
        source.close();
    }

    @Test
    public void walksThroughGroupsInFileOrder() {
        MacroNode a = file.getMacroNode();
        assertEquals("B", label(file.getNextNode(a)));
        // The relative image path "b.png" is resolved against the macro's folder.
        assertEquals(new File(folder.getRoot(), "b.png").getPath(), file.getMacroNode().getStep().capturedImagePath);
        MacroNode c = file.getNextNode(file.getMacroNode());
        assertEquals("C", label(c));
        assertTrue(c.getStep().hasParentTarget());
        assertEquals("B", label(c.getParent()));
        // D is at index 1 inside B's group.
        assertEquals(1, file.getNextNode(c).getNodeIndex());
        assertEquals("E", label(file.getNextNode(file.getMacroNode())));
        // Running off the end returns null and also clears the current node.
        assertNull(file.getNextNode(file.getMacroNode()));
        assertNull(file.getMacroNode());
        assertNull(file.getPreviousNode(a));
    }

    @Test
    public void jumpsAndLeavesGroups() {
        // Positions are 1-based over A, B, C, D, E, so 0 and 6 are refused.
        assertFalse(file.jumpTo(0, true));
        assertFalse(file.jumpTo(6, true));
        assertTrue(file.jumpTo(5, true));
        assertEquals("E", label(file.getMacroNode()));
        assertNull(file.getNextInGroup(file.getMacroNode()));
        // From C, getNextInGroup skips D and leaves the group for E. From B it skips B's own
        // children too.
        file.jumpTo(3, true);
        assertEquals("E", label(file.getNextInGroup(file.getMacroNode())));
        file.jumpTo(2, true);
        assertEquals("E", label(file.getNextInGroup(file.getMacroNode())));
        assertTrue(file.restart());
        assertEquals("A", label(file.getMacroNode()));
        file.close();
        // After close there is nothing left to restart.
        assertFalse(file.restart());
    }

    @Test
    public void theCursorsDeadlineWaitsOutPauses() {
        MacroFile.Cursor cursor = file.getCursor();
        // A zero wait does not make the cursor active.
        cursor.setWait(0.0f, 4);
        assertFalse(cursor.isActive());
        cursor.setWait(1.0f, 4);
        // The deadline is an absolute elapsedRealtime value, now + 1000 ms for one second.
        assertEquals(SystemClock.elapsedRealtime() + 1000, cursor.getPending());
        file.pause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // The 600 ms spent paused push the deadline back, so at 1200 ms nothing is due yet, and at
        // 1800 ms the group end 4 is handed out once and then reads 0.
        file.reset();
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertEquals(0, cursor.takeGroupEnd());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertEquals(4, cursor.takeGroupEnd());
        assertEquals(0, cursor.takeGroupEnd());
        // Jumping clears any pending wait.
        file.jumpTo(1, true);
        assertFalse(cursor.isActive());
    }
}
