// Stand-in for Google Play Integrity's error: an Exception carrying its error code.
package u1;

public class c_2 extends Exception {
    private final int code;

    public c_2(int code) {
        super("Integrity API error (" + code + ")");
        this.code = code;
    }

    public int d() {
        return code;
    }
}
