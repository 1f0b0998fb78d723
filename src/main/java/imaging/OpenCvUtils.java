/*
 * Loads the OpenCV native library once, when the class is first used, converts Bitmaps into
 * four-channel Mats and finds where a template fits an image best, returning a difference in which
 * 0 is an exact fit.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class OpenCvUtils {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    /** A CV_8UC4 Mat in R, G, B, A order. */
    public static Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each packed ARGB int is split into R, G, B, then A, moving the alpha from the top
            // byte into the fourth channel; e.g. 0xFF102030 becomes bytes 0x10, 0x20, 0x30, 0xFF.
            bytes[i * 4] = (byte) (p >> 16);
            bytes[i * 4 + 1] = (byte) (p >> 8);
            bytes[i * 4 + 2] = (byte) p;
            bytes[i * 4 + 3] = (byte) (p >>> 24);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
        return mat;
    }

    /**
     * The difference in 0..1 of the best match of template in image, with out set to the centre
     * of that match in image coordinates.
     */
    public static double matchTemplate(Mat image, Mat template, Point out, boolean grayscale) {
        Mat result = new Mat();
        // In grayscale mode the best fit has the highest correlation, otherwise the lowest squared
        // difference, so location and score are taken from max or min to match.
        Imgproc.matchTemplate(image, template, result, grayscale ? Imgproc.TM_CCOEFF_NORMED : Imgproc.TM_SQDIFF_NORMED);
        Core.MinMaxLocResult minMax = Core.minMaxLoc(result);
        result.release();
        org.opencv.core.Point location = grayscale ? minMax.maxLoc : minMax.minLoc;
        // The match location is the template's top-left corner, and adding half its size gives the
        // centre. Example: a 40x20 template found at (100, 50) gives (120, 60).
        out.set((int) location.x + template.cols() / 2, (int) location.y + template.rows() / 2);
        // A correlation of 1 becomes difference 0, while a negative correlation would go above 1,
        // so the result is clamped to 0..1.
        double difference = grayscale ? 1.0d - minMax.maxVal : minMax.minVal;
        return Math.max(0.0d, Math.min(1.0d, difference));
    }
}
