package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacroServiceTest {
    @Test
    public void consentStartsCaptureAndFramesReachTheListener() throws Exception {
        MacroService service = TestHost.capture().get();
        assertNotNull(service.virtualDisplay);
        TestHost.show(service, canvas -> canvas.drawColor(Color.RED));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap frame = ImageAvailableListener.get().copyImageForReplay(false);
        assertNotNull(frame);
        assertEquals(Color.RED, frame.getPixel(10, 10));
    }
}
