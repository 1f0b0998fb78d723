/*
 * A screen rectangle in pixels whose corner can be moved while its size stays fixed once it is
 * built.
 */
package core;

public class ScreenRegion {
    public int x;
    public int y;
    private final int width;
    private final int height;

    public ScreenRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
