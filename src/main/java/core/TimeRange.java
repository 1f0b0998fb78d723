/*
 * A span of floats, valid when min is at least 0 and not above max, e.g. 1 to 3 but not 3 to 1.
 */
package core;

public class TimeRange {
    public float min;
    public float max;

    public TimeRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public boolean isValid() {
        return 0.0f <= min && min <= max;
    }
}
