/*
 * Opens the file at its path as a stream on request. Each open closes the earlier stream first, so
 * at most one is open; close may be called again, or before any open, and then does nothing.
 */
package core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A macro file to read. Nothing is opened until the file is loaded.
 */
public class MacroSource {
    private final String path;
    private InputStream stream;

    public MacroSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public InputStream open() throws IOException {
        close();
        stream = new FileInputStream(path);
        return stream;
    }

    public void close() {
        if (stream != null) {
            try {
                // A failure to close is ignored, and the stream is dropped either way.
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }
}
