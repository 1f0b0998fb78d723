/*
 * Measures how far one bitmap differs from another and cuts centred, bounds-checked crops out of a
 * larger frame. compare reads both images at b's size and skips every pixel where b has zero
 * alpha, so a template with transparent parts only counts its visible area. crop copies a
 * rectangle into a new ARGB_8888 bitmap, can swap red and blue, and can flag the result as having
 * no alpha. Neither method keeps state between calls.
 */
package util;

import android.graphics.Bitmap;

public class ImageComparer {
    /**
     * The difference of a and b in 0..1 (0 = the same): the mean absolute red, green and blue
     * difference over the pixels where b is not fully transparent.
     */
    public double compare(Bitmap a, Bitmap b) {
        // Both pixel arrays use b's size, so a must be at least width x height for the first
        // getPixels call to read a full frame.
        int width = b.getWidth();
        int height = b.getHeight();
        int[] pixelsA = new int[width * height];
        int[] pixelsB = new int[width * height];
        a.getPixels(pixelsA, 0, width, 0, 0, width, height);
        b.getPixels(pixelsB, 0, width, 0, 0, width, height);
        long sum = 0;
        long count = 0;
        for (int i = 0; i < pixelsB.length; i++) {
            int pb = pixelsB[i];
            // The unsigned shift leaves only the alpha byte, so b's alpha acts as the mask. Partly
            // transparent pixels still count in full.
            if ((pb >>> 24) == 0) {
                continue;
            }
            int pa = pixelsA[i];
            // Each channel is masked to 0..255 after the shift, so one pixel adds 0..765 to sum,
            // and count grows by 3 for every pixel that is not masked.
            sum += Math.abs(((pa >> 16) & 0xff) - ((pb >> 16) & 0xff))
                    + Math.abs(((pa >> 8) & 0xff) - ((pb >> 8) & 0xff))
                    + Math.abs((pa & 0xff) - (pb & 0xff));
            count += 3;
        }
        // When every pixel of b is masked the result is 0.0, not a division by zero. Example: a
        // all red; b has red at one pixel, cyan at the next, the rest transparent. That gives sum
        // 0 + 255 + 255 + 255 = 765 and count 6, so 765 / (255 * 6) = 0.5.
        return count == 0 ? 0.0d : sum / (255.0d * count);
    }

    /**
     * The width x height part of src centred at centerX, centerY; null when it is not wholly
     * inside srcWidth x srcHeight. alternateCapture swaps red and blue back; opaque marks the crop
     * as having no alpha.
     */
    public Bitmap crop(Bitmap src, int srcWidth, int srcHeight, int centerX, int centerY, int width, int height, boolean alternateCapture, boolean opaque) {
        // With integer halving an odd width puts the extra column right of centre. A 4x4 crop
        // centred at 1,1 starts at -1,-1 and is refused, while one centred at 2,2 starts at 0,0
        // and fits a 4x4 source exactly.
        int left = centerX - (width / 2);
        int top = centerY - (height / 2);
        // The bounds come from srcWidth and srcHeight as passed in, not from src itself, so the
        // caller must keep them in step with the bitmap.
        if (width <= 0 || height <= 0 || left < 0 || top < 0 || left + width > srcWidth || top + height > srcHeight) {
            return null;
        }
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, left, top, width, height);
        if (alternateCapture) {
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                // Alpha and green stay where they are, and bytes 2 and 0 trade places. Opaque red
                // 0xFFFF0000 becomes opaque blue 0xFF0000FF.
                pixels[i] = (p & 0xff00ff00) | ((p >> 16) & 0xff) | ((p & 0xff) << 16);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (opaque) {
            // Only the hasAlpha flag changes. Pixel alpha bytes are left as copied.
            bitmap.setHasAlpha(false);
        }
        return bitmap;
    }
}
