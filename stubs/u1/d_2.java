// Stand-in for Google Play Integrity's token request and its builder.
package u1;

public class d_2 {
    public final String nonce;
    public final long cloudProjectNumber;

    d_2(String nonce, long cloudProjectNumber) {
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private String nonce;
        private long cloudProjectNumber;

        public Builder c(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder b(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        public d_2 a() {
            return new d_2(nonce, cloudProjectNumber);
        }
    }
}
