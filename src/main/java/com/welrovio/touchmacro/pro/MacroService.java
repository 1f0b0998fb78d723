/*
 * An accessibility service that performs macro taps as gestures and routes intent actions to the
 * current replay thread. PLAY loads a macro file and starts a new MacroReplayThread with this
 * service as its listener. Later PAUSE, RESUME, BACK, FORTH and STOP intents act on that thread
 * and are ignored while there is none. CAPTURE makes the service a foreground service and mirrors
 * the screen into an ImageReader, whose frames go to the shared ImageAvailableListener. The
 * listener callbacks only log, except the end of a replay, which shows a toast on the main thread.
 */
package com.welrovio.touchmacro.pro;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.welrovio.touchmacro.DebugFileManagerActivity;
import com.welrovio.touchmacro.ServiceJNI;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import core.AppSettings;
import core.MacroSource;
import core.MacroStep;

import util.Logger;

/**
 * Performs the taps of a replay and steers the replay thread by the actions of the intents it is
 * started with.
 */
public class MacroService extends AccessibilityService implements MacroReplayThread.ReplayListener {
    public static final String ACTION_PLAY = "com.welrovio.touchmacro.pro.PLAY";
    public static final String ACTION_PAUSE = "com.welrovio.touchmacro.pro.PAUSE";
    public static final String ACTION_RESUME = "com.welrovio.touchmacro.pro.RESUME";
    public static final String ACTION_BACK = "com.welrovio.touchmacro.pro.BACK";
    public static final String ACTION_FORTH = "com.welrovio.touchmacro.pro.FORTH";
    public static final String ACTION_STOP = "com.welrovio.touchmacro.pro.STOP";
    public static final String ACTION_CAPTURE = "com.welrovio.touchmacro.pro.CAPTURE";
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_DATA = "data";
    private static final String TAG = MacroService.class.getName();
    private static final String CAPTURE_CHANNEL = "capture";

    /**
     * Set by play and replaced on each PLAY, so the control actions always reach the most recent
     * replay only.
     */
    MacroReplayThread replayThread;
    /**
     * Held by the service so the projection, reader and display outlive startCapture; each CAPTURE
     * replaces all three.
     */
    MediaProjection mediaProjection;
    ImageReader imageReader;
    VirtualDisplay virtualDisplay;

    @Override
    public void onCreate() {
        super.onCreate();
        new AppIntegrity().requestIntegrityToken(this);
        // Step logs go into the app's private files folder, and the trailing slash lets file names
        // be appended directly.
        DebugFileManagerActivity.debugDirectory = getFilesDir().getAbsolutePath() + "/";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        String action = intent == null ? null : intent.getAction();
        // Read once, so every control branch tests and uses the same thread.
        MacroReplayThread thread = this.replayThread;
        // PLAY and CAPTURE work without a replay thread; every other action needs one from an
        // earlier PLAY.
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_FILE));
        } else if (ACTION_CAPTURE.equals(action)) {
            startCapture(intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED), intent.getParcelableExtra(EXTRA_DATA));
        } else if (thread != null && ACTION_PAUSE.equals(action)) {
            thread.pause2();
        } else if (thread != null && ACTION_RESUME.equals(action)) {
            thread.advanceState();
        } else if (thread != null && ACTION_BACK.equals(action)) {
            // Stepping back or forth runs on its own short-lived thread rather than on the thread
            // that delivers intents.
            new Thread(thread::moveBack).start();
        } else if (thread != null && ACTION_FORTH.equals(action)) {
            new Thread(thread::moveForth).start();
        } else if (thread != null && ACTION_STOP.equals(action)) {
            thread.stopReplay();
        }
        // The system does not restart the service with a null intent after killing it, so neither
        // a replay nor a capture resumes by itself.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These settings are static and read by the whole replay, so they are refreshed before the
        // thread is built; missing keys give false and 0.
        AppSettings.debugMode = preferences.getBoolean("debugMode", false);
        AppSettings.mode = preferences.getInt("mode", 0);
        ServiceJNI serviceJNI = new ServiceJNI();
        MacroSource source = new MacroSource(path);
        // Slots 11 and 12 come back null when unset, since only slot 8 is filled on demand.
        MacroReplayThread thread = new MacroReplayThread(this, source, serviceJNI.getStringValue(this, 11), serviceJNI.getStringValue(this, 12));
        // Releases any stream opened on the source while the thread was built; closing a source
        // that was never opened does nothing.
        source.close();
        // The listener is set before start, so the thread's first callbacks already reach this
        // service.
        thread.setListener(this);
        this.replayThread = thread;
        thread.start();
    }

    private void startCapture(int resultCode, Intent data) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so repeated CAPTURE intents can run
        // this again.
        notificationManager.createNotificationChannel(new NotificationChannel(CAPTURE_CHANNEL, getString(R.string.capture_channel), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CAPTURE_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(getString(R.string.capture_running))
                .build();
        // A media projection needs a foreground service of that type from targetSdk 29 on.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // resultCode and data must be the consent result delivered to MainActivity, passed on
        // unchanged.
        this.mediaProjection = manager.getMediaProjection(resultCode, data);
        // Frames and the projection's stop callback are handled on this background thread, which
        // quits when the projection stops.
        HandlerThread frames = new HandlerThread("ScreenFrames");
        frames.start();
        Handler handler = new Handler(frames.getLooper());
        this.mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                frames.quitSafely();
            }
        }, handler);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The reader matches the screen size in pixels, in RGBA, and holds up to two images, so
        // one frame can be read while the next arrives.
        this.imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        this.imageReader.setOnImageAvailableListener(ImageAvailableListener.get(), handler);
        // AUTO_MIRROR shows the default display's content, so the reader receives the screen's
        // frames at its density.
        this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ScreenCapture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.imageReader.getSurface(), null, handler);
    }

    /**
     * Returns a code to the replay thread: 6 for a step that names another macro file, 0 for type
     * 3, 1 for type 10 and for a tap the system accepted, -2 when it refuses the gesture. The file
     * check comes first, so a type-3 step with a source name still returns 6.
     */
    @Override
    public int handleAction(MacroStep macroStep) {
        if (macroStep.sourceName != null && !macroStep.sourceName.isEmpty()) {
            return 6;
        } else if (macroStep.type == 3) {
            return 0;
        } else if (macroStep.type == 10) {
            return 1;
        }
        Path path = new Path();
        // A path with only a move has one point, so the stroke is a press in place. Example: x
        // 100, y 200, duration 0 becomes a 1 ms press at (100, 200), since a stroke needs a
        // positive duration.
        path.moveTo(macroStep.x, macroStep.y);
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, macroStep.duration)))
                .build();
        // The gesture is handed over without waiting for it to finish, so 1 means only that it was
        // accepted.
        return dispatchGesture(gesture, null, null) ? 1 : -2;
    }

    @Override
    public void onActionBegin(MacroStep macroStep) {
        Logger.d(TAG, "Action begin: " + macroStep.label);
    }

    @Override
    public void onActionEnd(MacroStep macroStep) {
        Logger.d(TAG, "Action end: " + macroStep.label);
    }

    @Override
    public void onError(int result, String message) {
        Logger.d(TAG, "Error(" + result + "): " + message);
    }

    @Override
    public void onFileChanged(String fileName) {
        Logger.d(TAG, "File: " + fileName);
    }

    @Override
    public void onJump(MacroStep macroStep, String message) {
        Logger.d(TAG, "Jump: " + message);
    }

    @Override
    public void onProgress(int result, int score, String message) {
        Logger.d(TAG, "Progress(" + result + "): " + score + " " + message);
    }

    @Override
    public void onReplayEnd(int result) {
        // The end may be reported from the replay thread, and a toast needs a looper thread, so it
        // is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this, MacroReplayThread.getStatusText(this, result), Toast.LENGTH_LONG).show());
    }

    @Override
    public void onReplayStart() {
        Logger.d(TAG, "Replay start");
    }

    /**
     * Events and interruptions are ignored; the service is used only to dispatch gestures.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
