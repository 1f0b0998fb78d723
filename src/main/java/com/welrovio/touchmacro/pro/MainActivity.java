/*
 * Listens for integrity-error broadcasts while the activity lives and, when created, asks the user
 * to allow screen capture. A granted result is forwarded unchanged in a CAPTURE intent to
 * MacroService, which starts the projection; a refused one does nothing.
 */
package com.welrovio.touchmacro.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks for screen-capture consent, hands it to MacroService, and shows integrity errors.
 */
public class MainActivity extends Activity {
    static final String ACTION_INTEGRITY_ERROR = "com.welrovio.touchmacro.integrity.error";
    private static final int REQUEST_CAPTURE = 1;

    /**
     * Shows the int extra "result" in the message, 0 when it is missing; only broadcasts that
     * arrive while the receiver is registered produce a dialog.
     */
    private final BroadcastReceiver integrityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.integrity_error_title)
                    .setMessage(getString(R.string.integrity_error_message, intent.getIntExtra("result", 0)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not exported, so only broadcasts from the app itself reach the receiver; onDestroy
        // removes it to match this call.
        registerReceiver(this.integrityReceiver, new IntentFilter(ACTION_INTEGRITY_ERROR), Context.RECEIVER_NOT_EXPORTED);
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // The answer arrives in onActivityResult under REQUEST_CAPTURE, and consent is asked again
        // each time the activity is created.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            startService(new Intent(this, MacroService.class)
                    .setAction(MacroService.ACTION_CAPTURE)
                    .putExtra(MacroService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(MacroService.EXTRA_DATA, data));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.integrityReceiver);
        super.onDestroy();
    }
}
