/*
 * Robolectric tests of image steps on a simulated screen showing a red square with a blue quarter
 * and a black dot. The tests cover checking a PNG template at a fixed point, searching for it in
 * several modes, measuring screen change against a first capture, and serving crops from a frozen
 * screenshot. The last test runs ImageComparer on its own at the edges. setUp opens a capturing
 * service and a replay thread past the licence check, draws the target, and starts a clock thread
 * that tearDown interrupts.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import core.AppSettings;
import core.MacroStep;
import core.ScreenRegion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.ImageComparer;

@RunWith(RobolectricTestRunner.class)
public class ImageStepsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MacroService service;
    private MacroReplayThread thread;
    private Thread clock;

    /** A white screen with a red 40x40 square at 100..140, its top-left quarter blue, a black dot in its top-right one. */
    private static void target(Canvas canvas) {
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.RED);
        canvas.drawRect(100, 100, 140, 140, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(100, 100, 120, 120, paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(125, 105, 135, 115, paint);
    }

    private String template(boolean transparentBorder) throws Exception {
        // The template is drawn with the same routine shifted by -100, so its 40x40 pixels equal
        // the screen's 100..140 square.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-100, -100);
        target(canvas);
        if (transparentBorder) {
            // Two transparent corners are left out of the comparison by the alpha mask, so a match
            // must still be found around them.
            bitmap.setPixel(0, 0, Color.TRANSPARENT);
            bitmap.setPixel(39, 39, Color.TRANSPARENT);
        }
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // Lossless PNG keeps the template pixels exact.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private MacroStep step(int type, int matchMode, String image) {
        MacroStep step = new MacroStep();
        step.type = type;
        step.matchMode = matchMode;
        step.hasImage = true;
        step.capturedImagePath = image;
        // A 90 threshold and a 0.5 s timeout keep failing searches short.
        step.matchThreshold = 90;
        step.timeoutSeconds = 0.5f;
        return step;
    }

    @Before
    public void setUp() throws Exception {
        AppSettings.mode = 0;
        // The service comes from the TestHost capture helper, and later TestHost.show calls draw
        // frames onto its captured screen.
        service = TestHost.capture().get();
        // The thread is built from a one-step macro file through TestHost.behindLicence.
        thread = TestHost.behindLicence(service, TestHost.write(folder.newFile("m.tmc"), "{\"steps\": [{\"type\": 1}]}"));
        TestHost.show(service, ImageStepsTest::target);
        // Kept in a field so tearDown can interrupt it after each test.
        clock = TestHost.runClock();
    }

    @After
    public void tearDown() {
        clock.interrupt();
    }

    @Test
    public void checksTheTemplateAtThePosition() throws Exception {
        MacroStep step = step(1, 0, template(true));
        // 120,120 is the centre of the 100..140 square, where a type 1 step in match mode 0
        // compares the template.
        step.x = 120;
        step.y = 120;
        assertTrue(thread.processImageStep(step));
        // 80 pixels to the right the area is all white, so the check fails.
        step.x = 200;
        assertFalse(thread.processImageStep(step));
        step.x = 120;
        // A template file that does not exist also gives false.
        step.capturedImagePath = new File(folder.getRoot(), "none.png").getPath();
        assertFalse(thread.processImageStep(step));
    }

    @Test
    public void searchesTheWholeScreenAndARegion() throws Exception {
        for (int mode = 1; mode <= 4; mode++) {
            MacroStep step = step(2, mode, template(false));
            // Each of modes 1..4 must find the square inside this region and report its centre as
            // 120,120 through step.x and step.lastY.
            step.region = new ScreenRegion(60, 70, 120, 100);
            assertTrue("mode " + mode, thread.processImageStep(step));
            assertEquals("mode " + mode, 120, step.x);
            assertEquals(120, step.lastY);
        }
        TestHost.show(service, canvas -> canvas.drawColor(Color.GREEN));
        // On an all-green screen a type 1 step in mode 1 finds no match and returns false.
        assertFalse(thread.processImageStep(step(1, 1, template(false))));
        MacroStep missing = step(1, 1, new File(folder.getRoot(), "none.png").getPath());
        assertFalse(thread.processImageStep(missing));
        // A missing template in mode 1 leaves resultCode 3 on the thread.
        assertEquals(3, thread.resultCode);
    }

    @Test
    public void aScreenChangeMatchesAgainstTheFirstCapture() {
        MacroStep step = step(19, 0, null);
        step.region = new ScreenRegion(90, 90, 60, 60);
        // The first call records the region as the reference and returns 254.0. A second call on
        // the same screen gives 0.0, and after the screen turns white the change exceeds 0.2.
        assertEquals(254.0d, thread.computeImageChange(step), 0.0d);
        assertEquals(0.0d, thread.computeImageChange(step), 0.0d);
        TestHost.show(service, canvas -> canvas.drawColor(Color.WHITE));
        assertTrue(thread.computeImageChange(step) > 0.2d);
    }

    @Test
    public void aFrozenScreenshotServesLaterCrops() {
        MacroStep step = step(16, 0, null);
        // The type 16 step returns 1, and crops after it come from the frame captured then.
        assertEquals(1, thread.executeAction(step));
        TestHost.show(service, canvas -> canvas.drawColor(Color.GREEN));
        // After the screen has turned green, the crop at 130,130 is still red, because it is cut
        // from the frozen frame.
        assertEquals(Color.RED, thread.cropImage(130, 130, 2, 2, false, true, true).getPixel(0, 0));
        // With a wait set on the cursor, the same step returns 8 instead of 1.
        thread.macroFile.getCursor().setWait(5.0f, 1);
        assertEquals(8, thread.executeAction(step));
    }

    @Test
    public void comparesAndCropsAtTheEdges() {
        ImageComparer comparer = new ImageComparer();
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The 4x4 crop at 1,1 would start at -1,-1, so null comes back.
        assertNull(comparer.crop(frame, 4, 4, 1, 1, 4, 4, false, true));
        Bitmap swapped = comparer.crop(frame, 4, 4, 2, 2, 4, 4, true, true);
        // The swap turns the red source into blue, and the opaque flag clears hasAlpha.
        assertEquals(Color.BLUE, swapped.getPixel(0, 0));
        assertFalse(swapped.hasAlpha());
        Bitmap masked = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        masked.setPixel(0, 0, Color.RED);
        // Only the single visible red pixel is compared, and it matches exactly.
        assertEquals(0.0d, comparer.compare(frame, masked), 1e-9);
        masked.setPixel(1, 0, Color.CYAN);
        // A cyan pixel differs from red by 255 in each channel, which gives 765 / (255 * 6) = 0.5.
        assertEquals(0.5d, comparer.compare(frame, masked), 1e-9);
    }
}
