/*
 * Copies a Bitmap into an AWT BufferedImage and runs Tesseract line recognition on one daemon
 * worker thread; callers start a search, then collect it with awaitResult. The text and number
 * searches differ only in the LineMatcher applied to each recognised line, which adds the boxes of
 * its matches. The worker then stores the joined text, match count and first match box. Results
 * belong to the latest start, which clears them first, so they should be read after awaitResult
 * returns.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import util.Logger;

/**
 * Finds a text or a number on a screen image with Tesseract, on a background thread.
 */
public class TextRecognizer {
    /**
     * The folder the Tesseract instance reads its language data from; setLanguage("eng") needs
     * that data to be there.
     */
    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * One worker keeps recognitions in order and means the lazily built Tesseract is used by one
     * thread only; as a daemon it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TextRecognizer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Built on the worker on first use, then reused by every later recognition.
     */
    private Tesseract tesseract;
    /**
     * The latest submitted recognition, read by awaitResult; it is null until a start method has
     * run.
     */
    private Future<Boolean> result;
    private Rect resultRect;
    private String resultText = "";
    private int resultCount;

    /** A match is a recognised line that contains text, ignoring case when textCase is 0. */
    public void startTextRecognition(Bitmap image, String text, int textCase) {
        start(image, (line, box, matches) -> {
            // Both sides follow the same case rule. Example: text "ok" on the line "Press OK"
            // starts at 6, so characters 6 to 8 are matched.
            int start = normalize(line, textCase).indexOf(normalize(text, textCase));
            if (start >= 0) {
                matches.add(span(box, line, start, start + text.length()));
            }
        });
    }

    /**
     * A match is a number that reaches textLimit on a recognised line that contains textFilter
     * (every line when it is empty).
     */
    public void startNumberRecognition(Bitmap image, String textFilter, int textLimit, int textCase) {
        start(image, (line, box, matches) -> {
            // A null filter accepts every line. Example: the line "Gold 1500" with limit 1000
            // matches the number at characters 5 to 9.
            if (textFilter == null || normalize(line, textCase).contains(normalize(textFilter, textCase))) {
                Matcher matcher = NUMBER.matcher(line);
                while (matcher.find()) {
                    if (Long.parseLong(matcher.group()) >= textLimit) {
                        matches.add(span(box, line, matcher.start(), matcher.end()));
                    }
                }
            }
        });
    }

    /** True when the running recognition found a match within ms. */
    public boolean awaitResult(long ms) {
        try {
            // Waits at most ms; a timeout, an interruption, a failure in the worker or a call
            // before any start is logged and reported as no match, and a timed-out recognition
            // keeps running.
            return this.result.get(ms, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e(AppSettings.logTag, "Text recognition failed: " + e);
            return false;
        }
    }

    /** The first match's box in the image's pixels: its share of the recognised line's box. */
    public Rect getResultRect() {
        return this.resultRect;
    }

    /** All the recognised text. */
    public String getResultText() {
        return this.resultText;
    }

    public int getResultCount() {
        return this.resultCount;
    }

    private static String normalize(String text, int textCase) {
        // Any textCase other than 0 compares exactly.
        return textCase == 0 ? text.toLowerCase(Locale.ROOT) : text;
    }

    /** The part of a line's box taken by its characters start to end, in proportion. */
    private static Rect span(Rect box, String line, int start, int end) {
        int width = box.width();
        // Splits the box width evenly among the line's characters, multiplying before dividing.
        // Example: a box from x 100 to 300 on "Press OK" (8 characters) with characters 6 to 8
        // gives left 100 + 200 * 6 / 8 = 250 and right 300.
        return new Rect(box.left + width * start / line.length(), box.top, box.left + width * end / line.length(), box.bottom);
    }

    private void start(Bitmap image, LineMatcher lineMatcher) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // The pixels are copied on the calling thread, so the Bitmap may change or be recycled
        // once start returns; TYPE_INT_RGB drops the alpha.
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        bufferedImage.setRGB(0, 0, width, height, pixels, 0, width);
        // Cleared before submitting, so the getters never show a previous search's results; they
        // are filled again only when the worker finishes.
        this.resultRect = null;
        this.resultText = "";
        this.resultCount = 0;
        this.result = this.executor.submit(() -> {
            if (this.tesseract == null) {
                this.tesseract = new Tesseract();
                this.tesseract.setDatapath(TESSDATA);
                this.tesseract.setLanguage("eng");
            }
            // RIL_TEXTLINE gives one Word per recognised line with its bounding box, so matching
            // works line by line.
            List<Word> lines = this.tesseract.getWords(Collections.singletonList(bufferedImage), ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
            StringBuilder text = new StringBuilder();
            List<Rect> matches = new ArrayList<>();
            for (Word word : lines) {
                String line = word.getText().trim();
                text.append(line).append('\n');
                Rectangle box = word.getBoundingBox();
                lineMatcher.match(line, new Rect(box.x, box.y, box.x + box.width, box.y + box.height), matches);
            }
            // Written before the task returns, so a caller whose awaitResult did not time out sees
            // these values.
            this.resultText = text.toString().trim();
            this.resultCount = matches.size();
            this.resultRect = matches.isEmpty() ? null : matches.get(0);
            return !matches.isEmpty();
        });
    }

    /**
     * Adds to matches the box of every hit in one line, in the image's pixels.
     */
    private interface LineMatcher {
        void match(String line, Rect box, List<Rect> matches);
    }
}
