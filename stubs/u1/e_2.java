// Stand-in for Google Play Integrity's token response.
package u1;

public class e_2 {
    private final String token;

    public e_2(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
