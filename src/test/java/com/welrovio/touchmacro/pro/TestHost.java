/*
 * Builds a Robolectric MacroService whose screen capture is started from a stand-alone consent
 * intent, then draws frames into its capture surface and starts replay threads through its play
 * action. Tests call capture first, then show to put a frame in place, then play or behindLicence
 * to get a thread, and runClock so timed waits in the replay can pass. The listener from
 * ImageAvailableListener.get() is shared across these helpers: show unpauses it and consumes the
 * frame it has just received.
 */
package com.welrovio.touchmacro.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Surface;

import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helper playing the host's part: the service with screen capture running, frames drawn into
 * its surface, and replay threads made by the service's play action.
 */
final class TestHost {
    private TestHost() {
    }

    /** Plays the system's consent dialog: a capture intent whose binder stands for the projection. */
    static Intent consent() throws Exception {
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        // Every call on the projection proxy is answered without doing anything: asBinder gives
        // back the binder, booleans return true, ints and longs return 0, anything else returns
        // null.
        Object proxy = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection}, (self, method, args) -> {
            Class<?> type = method.getReturnType();
            if (method.getName().equals("asBinder")) {
                return binder;
            } else if (type == boolean.class) {
                return true;
            } else if (type == int.class) {
                return 0;
            }
            return type == long.class ? (Object) 0L : null;
        });
        // Attaching the proxy lets an in-process queryLocalInterface on this binder hand back the
        // proxy itself, so the service gets a working projection object from the intent.
        binder.attachInterface((IInterface) proxy, projection.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    static ServiceController<MacroService> capture() throws Exception {
        ServiceController<MacroService> controller = Robolectric.buildService(MacroService.class).create();
        // RESULT_OK together with the consent intent stands for an accepted dialog; startCommand
        // passes flags 0 and start id 1.
        controller.withIntent(new Intent(MacroService.ACTION_CAPTURE)
                .putExtra(MacroService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(MacroService.EXTRA_DATA, consent())).startCommand(0, 1);
        return controller;
    }

    /** Draws one frame into the capture surface and waits until the listener holds it. */
    static void show(MacroService service, Consumer<Canvas> drawing) {
        // The listener is unpaused before drawing so the posted frame is taken in.
        ImageAvailableListener.get().pause(false);
        Surface surface = service.imageReader.getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        drawing.accept(canvas);
        surface.unlockCanvasAndPost(canvas);
        // Taking a copy only succeeds once the frame has arrived; the copy is recycled at once
        // because only the listener's own frame is needed.
        ImageAvailableListener.get().copyImageForReplay(false).recycle();
    }

    static File write(File file, String text) throws IOException {
        // The parent directory may not exist yet; mkdirs makes it and its result is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Plays a macro file through the service; the thread ends at the licence check. */
    static MacroReplayThread play(MacroService service, File macro) throws InterruptedException {
        service.onStartCommand(new Intent(MacroService.ACTION_PLAY).putExtra(MacroService.EXTRA_FILE, macro.getPath()), 0, 1);
        // join gives up after 10 seconds, so the returned thread may still be running if the
        // replay takes longer.
        service.replayThread.join(10000);
        return service.replayThread;
    }

    /** A replay thread of the service for the macro, set as a valid licence would set it. */
    static MacroReplayThread behindLicence(MacroService service, File macro) throws Exception {
        MacroReplayThread thread = play(service, macro);
        Field expireTime = MacroReplayThread.class.getDeclaredField("expireTime");
        expireTime.setAccessible(true);
        // Long.MAX_VALUE means the expiry time can never pass, so methods called directly on the
        // thread behave as if licensed.
        expireTime.setLong(thread, Long.MAX_VALUE);
        return thread;
    }

    /** Keeps Robolectric's clock moving with real time, so the replay's timeouts pass. */
    static Thread runClock() {
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Each loop moves the shadow clock by 10 ms and then sleeps 10 ms of real time, so
                // the clock keeps pace with the wall clock until the thread is interrupted.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the clock thread cannot keep the JVM alive if a test never interrupts it.
        clock.setDaemon(true);
        clock.start();
        return clock;
    }
}
