/*
 * Tests of MacroReplayThread on a six-step macro that exercises a jump, a counted loop, an image
 * step with a fallback and a counter reset. The tests also cover the sub-file stack, pausing and
 * stepping, fixed and random delays, the debug log format, status texts and refusal when the
 * licence values do not unwrap. Each test gets a fresh service and a thread built past the licence
 * check.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.welrovio.touchmacro.DebugFileManagerActivity;
import com.welrovio.touchmacro.ServiceJNI;

import core.MacroSource;
import core.MacroStep;
import core.TimeRange;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MacroReplayThreadTest {
    /**
     * Positions 1..6 are tap, jump (type 10 to 4), skipped, loop (type 11 back to 4 with a
     * counter), image (match to 1, fallback to 3) and reset (type 18). cycles 2 lets the macro run
     * twice.
     */
    private static final String MAIN = "{\"cycles\": 2, \"steps\": [{\"label\": \"tap\"},"
            + " {\"label\": \"jump\", \"type\": 10, \"targetIndex\": 4}, {\"label\": \"skipped\"},"
            + " {\"label\": \"loop\", \"type\": 11, \"backupStep\": 4, \"loopCounter\": [1, 0]},"
            + " {\"label\": \"image\", \"hasImage\": true, \"targetIndex\": 1, \"fallbackIndex\": 3},"
            + " {\"label\": \"reset\", \"type\": 18, \"resetCounterStep\": 268435460}]}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MacroService service;
    private MacroReplayThread thread;

    private String label() {
        return thread.getCurrentNode().getStep().label;
    }

    private void next() {
        // Moves on from the current step as if it had matched, and requires that moving on was
        // possible.
        assertTrue(thread.handleNextStep(thread.getCurrentNode().getStep(), true));
    }

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(MacroService.class).create().get();
        thread = TestHost.behindLicence(service, TestHost.write(folder.newFile("main.tmc"), MAIN));
    }

    @Test
    public void walksJumpsLoopsAndCountsCycles() {
        assertEquals("tap", label());
        next();
        // The jump at position 2 goes straight to 4 and passes over "skipped".
        next();
        assertEquals("loop", label());
        // The loop step sends replay back to tap once. On the second pass its counter is used up,
        // so replay falls through to image.
        for (String expected : new String[]{"tap", "image"}) {
            assertEquals(1, thread.executeAction(thread.getCurrentNode().getStep()));
            next();
            assertEquals(expected, label());
            thread.macroFile.jumpTo(4, true);
        }
        assertEquals(0, (int) thread.macroFile.getCounters().get(4));
        // Setting counter 4 to 5 shows that the reset step clears it back to 0.
        thread.macroFile.getCounters().put(4, 5);
        thread.macroFile.jumpTo(6, true);
        assertEquals(1, thread.executeAction(thread.getCurrentNode().getStep()));
        assertEquals(0, (int) thread.macroFile.getCounters().get(4));
        thread.macroFile.jumpTo(5, true);
        MacroStep image = thread.getCurrentNode().getStep();
        // An image step that did not match moves on to its fallback, position 3.
        assertTrue(thread.handleNextStep(image, false));
        assertEquals("skipped", label());
        thread.macroFile.jumpTo(6, true);
        next();
        // Passing the last step starts cycle 1 back at tap. Passing it again ends the replay with
        // resultCode 1.
        assertEquals(1, thread.getCycle());
        assertEquals("tap", label());
        thread.macroFile.jumpTo(6, true);
        assertFalse(thread.handleNextStep(thread.getCurrentNode().getStep(), true));
        assertEquals(1, thread.resultCode);
        // A target beyond the six steps stops the replay with resultCode -1.
        image.targetIndex = 9;
        assertFalse(thread.handleNextStep(image, true));
        assertEquals(-1, thread.resultCode);
    }

    @Test
    public void stacksAndReplacesSubFiles() throws Exception {
        String sub = TestHost.write(folder.newFile("sub.tmc"), "{\"steps\": [{\"label\": \"sub\"}]}").getPath();
        // pushFile makes the sub-file current. popFile then returns to main.tmc and reports true.
        thread.pushFile(new MacroSource(sub));
        assertEquals("sub", label());
        assertTrue(thread.popFile());
        assertEquals("main.tmc", thread.macroFile.fileName);
        // gotoFile replaces the top entry instead of stacking, so only one file is left and
        // popFile refuses.
        thread.gotoFile(new MacroSource(sub));
        assertEquals(java.util.List.of(thread.macroFile), thread.fileStack);
        assertFalse(thread.popFile());
    }

    @Test
    public void movesBackAndForthAndResumesAfterAPause() {
        thread.currentState = MacroReplayThread.ReplayState.ACTION;
        // pause2 moves ACTION to PAUSE, and advanceState brings back the state that was paused.
        thread.pause2();
        assertEquals(MacroReplayThread.ReplayState.PAUSE, thread.currentState);
        thread.advanceState();
        assertEquals(MacroReplayThread.ReplayState.ACTION, thread.currentState);
        thread.currentState = MacroReplayThread.ReplayState.IDLE;
        // Stepping is done from IDLE. Two moves back from jump leave getCycle() at 1, and
        // advanceState then moves IDLE to WAIT_DELAY.
        thread.moveForth();
        assertEquals("jump", label());
        thread.moveBack();
        thread.moveBack();
        assertEquals(1, thread.getCycle());
        thread.advanceState();
        assertEquals(MacroReplayThread.ReplayState.WAIT_DELAY, thread.currentState);
    }

    @Test
    public void waitsAFixedOrARandomDelay() throws Exception {
        // The clock helper is started for these timed waits and is interrupted at the end.
        Thread clock = TestHost.runClock();
        MacroStep step = new MacroStep();
        step.useDelay = true;
        step.delaySeconds = 0.3f;
        long start = SystemClock.elapsedRealtime();
        thread.waitDelay(step);
        // A fixed 0.3 s delay must take at least 300 ms of SystemClock time.
        assertTrue(SystemClock.elapsedRealtime() - start >= 300);
        // flags 1 selects the random range of 1.0..1.5 s, so the wait starts at no more than 1500
        // ms and getWaitDelay counts down while it runs.
        step.flags = 1;
        step.randomDelay = new TimeRange(1.0f, 1.5f);
        Thread waiting = new Thread(() -> thread.waitDelay(step));
        waiting.start();
        Thread.sleep(100);
        int first = thread.getWaitDelay();
        Thread.sleep(300);
        assertTrue(first + " then " + thread.getWaitDelay(), first <= 1500 && thread.getWaitDelay() < first);
        waiting.join();
        clock.interrupt();
    }

    @Test
    public void logsStepsWithGroupIds() throws Exception {
        // With debugMode on and a debug folder beside the macro, the thread writes a log file,
        // expected at DebugFileManagerActivity.debugDirectory + "log.txt".
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("debugMode", true).commit();
        File debug = folder.newFolder("logged");
        new File(debug, "debug").mkdir();
        File macro = TestHost.write(new File(debug, "log.tmc"),
                "{\"steps\": [{\"label\": \"A\"}, {\"label\": \"B\", \"children\": [{\"label\": \"C\", \"hasImage\": true}]}]}");
        thread = TestHost.behindLicence(service, macro);
        assertEquals(DebugFileManagerActivity.debugDirectory + "log.txt", thread.logFilePath);
        thread.writeLogHeader(thread.logStream = new FileOutputStream(thread.logFilePath, true));
        // Position 3 is C, the first child of the second top-level step, so the line reads "2-1 C
        // Match" and ends in CRLF.
        thread.macroFile.jumpTo(3, true);
        thread.logStep(thread.getCurrentNode().getStep(), true);
        thread.writeLogTitle("sub.tmc");
        thread.logStream.close();
        String log = new String(Files.readAllBytes(new File(thread.logFilePath).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("- Macro start: ") && log.matches("(?s).*\\s2-1\\s+C\\s+Match\r\n- sub.tmc: .*"));
    }

    @Test
    public void namesEachStatus() {
        // Indexed by code + 4 for codes -4..8. Code 8 gives an empty text.
        String[] texts = {"Replay terminated", "The macro has no step to replay", "Replay terminated",
                "Replay stopped: the jump target does not exist", "Replay ended", "Replay ended", "Replay time limit reached",
                "Replay interrupted", "The screen capture buffer is empty. Limited", "Replay error", "Sub-macro limit reached",
                "Replay ended", ""};
        for (int code = -4; code <= 8; code++) {
            assertEquals("code " + code, texts[code + 4], MacroReplayThread.getStatusText(service, code));
        }
    }

    @Test
    public void aLicenceThatDoesNotUnwrapEndsTheReplay() throws Exception {
        // Slots 11 and 12 are filled with values that do not unwrap to a licence. play must then
        // end the thread before "Replay start" is logged.
        new ServiceJNI().setStringValue(service, 11, "bm90IGEgbGljZW5jZQ==");
        new ServiceJNI().setStringValue(service, 12, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertFalse(TestHost.play(service, TestHost.write(folder.newFile("x.tmc"), MAIN)).isAlive());
        assertTrue(ShadowLog.getLogsForTag(MacroService.class.getName()).stream().noneMatch(log -> log.msg.equals("Replay start")));
    }
}
