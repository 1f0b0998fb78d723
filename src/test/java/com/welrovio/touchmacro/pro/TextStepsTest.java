/*
 * Checks the text search in processImageStep against a white screen carrying two drawn lines of
 * text. setUp readies a replay thread and a running clock, and tearDown stops the clock. Each test
 * builds a step with a fixed region and tells success from failure by whether the text, or a
 * number that reaches a limit, is found.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import core.MacroStep;
import core.ScreenRegion;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TextStepsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MacroReplayThread thread;
    private Thread clock;

    private static void screen(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(36);
        canvas.drawColor(Color.WHITE);
        // The first line's baseline is at y 100, which the lastY check relies on; the second line
        // holds the number 250 used by the limit test.
        canvas.drawText("HELLO WORLD", 20, 100, paint);
        canvas.drawText("Score 250", 20, 300, paint);
    }

    private static MacroStep step(int matchMode, int textMode) {
        MacroStep step = new MacroStep();
        step.type = 17;
        step.hasImage = true;
        step.matchMode = matchMode;
        step.textMode = textMode;
        step.matchThreshold = 90;
        // A half-second timeout lets the failing cases end quickly, with runClock moving the clock
        // forward.
        step.timeoutSeconds = 0.5f;
        step.region = new ScreenRegion(0, 50, 320, 80);
        return step;
    }

    @Before
    public void setUp() throws Exception {
        MacroService service = TestHost.capture().get();
        // The macro file only has to load; the tests call processImageStep on the thread directly
        // and never replay its step.
        thread = TestHost.behindLicence(service, TestHost.write(folder.newFile("m.tmc"), "{\"steps\": [{\"type\": 1}]}"));
        TestHost.show(service, TextStepsTest::screen);
        clock = TestHost.runClock();
    }

    @After
    public void tearDown() {
        clock.interrupt();
    }

    @Test
    public void findsATextOnTheScreenAndInARegion() {
        // Both match modes must find the lower-case "world" in the upper-case "WORLD", so the
        // match ignores case.
        for (int mode : new int[]{0, 3}) {
            MacroStep step = step(mode, 0);
            step.textString = "world";
            assertTrue(thread.processImageStep(step));
            // WORLD sits to the right of HELLO, so its x falls between 150 and 250, and lastY lies
            // just above the baseline at 100.
            assertTrue("x " + step.x, step.x > 150 && step.x < 250);
            assertTrue("y " + step.lastY, step.lastY > 70 && step.lastY < 100);
        }
        assertTrue(ShadowLog.getLogsForTag(MacroService.class.getName()).stream().anyMatch(log -> log.msg.contains("Error(1): HELLO WORLD")));
        MacroStep missing = step(0, 0);
        missing.textString = "goodbye";
        assertFalse(thread.processImageStep(missing));
    }

    @Test
    public void findsANumberThatReachesTheLimit() {
        MacroStep step = step(0, 1);
        step.textFilter = "score";
        // With the limit at 250 the shown number reaches it and the step passes; at 251 the number
        // falls short and the step fails.
        step.textLimit = 250;
        assertTrue(thread.processImageStep(step));
        assertEquals(1, thread.textRecognizer.getResultCount());
        step.textLimit = 251;
        assertFalse(thread.processImageStep(step));
    }
}
