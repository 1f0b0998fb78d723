/*
 * Prints the toast, the gesture count and both integrity slots after one real replay, for a file
 * that can be chosen on the command line.
 */
package com.welrovio.touchmacro.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welrovio.touchmacro.ServiceJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, doing only the host's part: starts MacroService with
 * play for -Dmacro=FILE (default examples/demo.tmc), waits for the replay thread to end, and
 * prints what the app reported. Run with: mvn -B test -Dtest=MacroLauncher -Dmacro=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class MacroLauncher {
    @Test
    public void launch() throws InterruptedException {
        // The service is created through Robolectric so that its onCreate runs first.
        MacroService service = Robolectric.buildService(MacroService.class).create().get();
        // startId 1. The macro path falls back to examples/demo.tmc when the property is not set.
        service.onStartCommand(new Intent(MacroService.ACTION_PLAY)
                .putExtra(MacroService.EXTRA_FILE, System.getProperty("macro", "examples/demo.tmc")), 0, 1);
        // Blocks until the replay thread ends on its own. A macro that never ends keeps the run
        // hanging here.
        service.replayThread.join();
        // Posted main-thread work, such as a final toast, only happens once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceJNI values = new ServiceJNI();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("gestures dispatched: " + shadowOf(service).getGesturesDispatched().size());
        System.out.println("slot 9 (integrity token): " + values.getStringValue(service, 9));
        System.out.println("slot 10 (integrity error): " + values.getStringValue(service, 10));
    }
}
