/*
 * Turns each frame from the screen-capture ImageReader into a Bitmap and keeps only the newest
 * one, counting frames so replay code can wait for a fresh one. The reader's handler thread writes
 * and the replay reads under this object's lock, and notifyAll wakes waiters. Pausing drops
 * incoming frames but keeps the last stored one.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import util.ImageComparer;

/**
 * The app's one screen-frame listener: keeps the newest frame of the screen capture as a Bitmap.
 */
public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    /**
     * One shared instance, so the capture in MacroService and the readers of frames meet on the
     * same object.
     */
    private static final ImageAvailableListener INSTANCE = new ImageAvailableListener();

    private final ImageComparer imageComparer = new ImageComparer();
    private Bitmap frame;
    /**
     * Only grows; awaitFrame compares it with an earlier value to tell that a new frame arrived.
     */
    private long frameCount;
    private volatile boolean paused;

    public static ImageAvailableListener get() {
        return INSTANCE;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireNextImage can give null when no image is ready, and every acquired image is
        // closed in finally so the reader, which holds two, does not run out.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            // While paused, frames are still acquired and closed, so the reader keeps flowing but
            // the stored frame stays unchanged.
            if (this.paused) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            // Rows can be padded, so the Bitmap is first as wide as the row stride in pixels.
            // Example: a 1080-wide image with a 4352-byte stride and 4-byte pixels gives a
            // 1088-wide Bitmap, which is then cut back to 1080.
            Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(plane.getBuffer());
            if (bitmap.getWidth() != image.getWidth()) {
                Bitmap cut = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight());
                bitmap.recycle();
                bitmap = cut;
            }
            synchronized (this) {
                // The previous frame is recycled here, so callers must not keep it;
                // copyImageForReplay hands out a copy.
                if (this.frame != null) {
                    this.frame.recycle();
                }
                this.frame = bitmap;
                this.frameCount++;
                notifyAll();
            }
        } finally {
            image.close();
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void pause(boolean paused) {
        this.paused = paused;
    }

    /**
     * A copy of the newest frame, null when there is none. Unless quick, it first waits up to 1 s
     * for a frame newer than the call.
     */
    public synchronized Bitmap copyImageForReplay(boolean quick) {
        Bitmap newest = awaitFrame(quick);
        return newest == null ? null : newest.copy(Bitmap.Config.ARGB_8888, false);
    }

    public synchronized Bitmap cropImageForReplay(int centerX, int centerY, int width, int height, boolean alternateCapture, boolean opaque, boolean quick) {
        Bitmap newest = awaitFrame(quick);
        return newest == null ? null : this.imageComparer.crop(newest, newest.getWidth(), newest.getHeight(), centerX, centerY, width, height, alternateCapture, opaque);
    }

    /** The newest frame itself, to be read only while holding this listener's lock. */
    private Bitmap awaitFrame(boolean quick) {
        // quick skips the wait and returns whatever frame is stored, which may be old or null.
        if (!quick) {
            long count = this.frameCount;
            long end = System.nanoTime() + 1000000000L;
            try {
                // Waits again after spurious wakeups and stops when the count changes or the
                // one-second budget, recomputed in ms on each pass, runs out; a left of 0 ends the
                // loop because wait(0) would never time out.
                for (long left; count == this.frameCount && (left = (end - System.nanoTime()) / 1000000L) > 0; ) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and falls through to return the current frame.
                Thread.currentThread().interrupt();
            }
        }
        return this.frame;
    }
}
