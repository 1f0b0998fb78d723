/*
 * Decrypts an AES-GCM message whose decoded bytes carry the IV in front, returning the plaintext
 * read as UTF-8.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private static final int IV_LENGTH = 12;

    /**
     * Decrypts data, the Base64 of a 12-byte IV followed by AES/GCM ciphertext, with key, a Base64
     * AES key. Throws on any failure.
     */
    public static String unwrap(String key, String data) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is the first 12 decoded bytes and the tag is 128 bits, which GCM takes from the
        // end of the ciphertext; doFinal throws if the tag does not verify.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
