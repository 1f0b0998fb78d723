/*
 * Robolectric tests of MacroService. They cover the token request at start, the licence stop on
 * play, the intent controls that reach the replay thread, the gesture and sub-macro results of
 * handleAction, the capture path that brings frames to ImageAvailableListener, and MainActivity
 * forwarding capture consent and showing integrity errors. Every test uses a service created
 * afresh with a temporary two-step macro.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.TextView;

import com.welrovio.touchmacro.ServiceJNI;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import core.MacroStep;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MacroServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MacroService service = Robolectric.buildService(MacroService.class).create().get();

    private File macro() throws Exception {
        return TestHost.write(folder.newFile("m.tmc"), "{\"steps\": [{\"label\": \"A\"}, {\"label\": \"B\"}]}");
    }

    private void send(String action) {
        // Control intents use startId 2 and carry only their action.
        service.onStartCommand(new Intent(action), 0, 2);
    }

    /** back and forth move the thread from a thread of their own. */
    private static void awaitStep(MacroReplayThread thread, String label) throws InterruptedException {
        // Polls for up to 500 x 10 ms, about 5 s, before the final assertion reports a mismatch.
        for (int i = 0; i < 500 && !label.equals(thread.getCurrentNode().getStep().label); i++) {
            Thread.sleep(10);
        }
        assertEquals(label, thread.getCurrentNode().getStep().label);
    }

    @Test
    public void startsAsksForATokenAndPlaysUpToTheLicenceCheck() throws Exception {
        // Idling delivers the refusal of the token request made at creation, which is stored as
        // -2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-2", new ServiceJNI().getStringValue(service, 10));
        MacroReplayThread thread = TestHost.play(service, macro());
        // play ends the thread at the licence check, before it leaves step A or logs "Replay
        // start".
        assertFalse(thread.isAlive());
        assertEquals("A", thread.getCurrentNode().getStep().label);
        assertTrue(ShadowLog.getLogsForTag(MacroService.class.getName()).stream().noneMatch(log -> log.msg.equals("Replay start")));
    }

    @Test
    public void controlsReachTheReplayThread() throws Exception {
        MacroReplayThread thread = TestHost.behindLicence(service, macro());
        thread.currentState = MacroReplayThread.ReplayState.ACTION;
        send(MacroService.ACTION_PAUSE);
        assertEquals(MacroReplayThread.ReplayState.PAUSE, thread.currentState);
        send(MacroService.ACTION_RESUME);
        assertEquals(MacroReplayThread.ReplayState.ACTION, thread.currentState);
        thread.currentState = MacroReplayThread.ReplayState.IDLE;
        // Forward and back moves are applied on another thread, so the test waits for the step to
        // change.
        send(MacroService.ACTION_FORTH);
        awaitStep(thread, "B");
        send(MacroService.ACTION_BACK);
        awaitStep(thread, "A");
        send(MacroService.ACTION_STOP);
        // Stop sets resultCode 3 and makes EXIT_LOOP the next state.
        assertEquals(3, thread.resultCode);
        assertEquals(MacroReplayThread.ReplayState.EXIT_LOOP, thread.nextState);
    }

    @Test
    public void actionsTapOpenSubMacrosAndWait() {
        MacroStep step = new MacroStep();
        step.x = 50;
        step.y = 60;
        step.duration = 120;
        // A default step is a tap: result 1, and one stroke at a single point, 50,60, lasting the
        // step's 120 ms duration.
        assertEquals(1, service.handleAction(step));
        GestureDescription.StrokeDescription stroke = shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0);
        RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        assertEquals(new RectF(50, 60, 50, 60), bounds);
        assertEquals(120, stroke.getDuration());
        shadowOf(service).setCanDispatchGestures(false);
        // When gestures cannot be dispatched, the tap gives -2.
        assertEquals(-2, service.handleAction(step));
        step.type = 3;
        // Type 3 gives 0 without a source name and 6 once sourceName is set.
        assertEquals(0, service.handleAction(step));
        step.sourceName = "sub.tmc";
        assertEquals(6, service.handleAction(step));
    }

    @Test
    public void consentStartsCaptureAndFramesReachTheListener() throws Exception {
        MacroService capturing = TestHost.capture().get();
        // Consent granted through TestHost starts capture, which must leave a virtual display in
        // place.
        assertNotNull(capturing.virtualDisplay);
        TestHost.show(capturing, canvas -> canvas.drawColor(Color.RED));
        // Frames drawn on the captured screen reach the listener, and copyImageForReplay returns
        // them as bitmaps.
        Bitmap frame = ImageAvailableListener.get().copyImageForReplay(true);
        assertEquals(Color.RED, frame.getPixel(10, 10));
    }

    @Test
    public void theActivityHandsOnConsentAndShowsIntegrityErrors() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent consent = TestHost.consent();
        // The activity starts the consent request on launch, and the granted result is passed on
        // as an ACTION_CAPTURE service start.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, consent);
        assertEquals(MacroService.ACTION_CAPTURE, shadowOf(activity).getNextStartedService().getAction());
        AppIntegrity.showDialog(activity, -12);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With an activity as the context, showDialog shows an alert whose message contains the
        // code.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("-12"));
    }
}
