/*
 * Robolectric tests of the Play Integrity client. They check its string slots in ServiceJNI: a
 * stable nonce in slot 8, the token in slot 9 and the latest error code in slot 10. They also
 * check that transient errors are retried at most twice per instance, that nested JWE/JWS payloads
 * are decrypted and checked against a public key, and that showDialog broadcasts error results to
 * this package only. Private members are reached by reflection, and the main looper is idled on
 * simulated time so that posted retries run.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.welrovio.touchmacro.ServiceJNI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIntegrityTest {
    /**
     * The shared Robolectric application. Slot values written through it outlive a single
     * AppIntegrity instance.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Slots are read and written by integer index with the context, so every instance below sees
     * the same values.
     */
    private final ServiceJNI values = new ServiceJNI();

    private void advance(long ms) {
        // Runs main-looper tasks that fall due within ms of simulated time, which lets delayed
        // retries fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands the instance an error as Play would report it, then waits 10 s for any retry. */
    private void fail(AppIntegrity integrity, int code) throws Exception {
        // handleError is private, so it is fetched by reflection and given a library exception
        // built through its non-public (int, Throwable) constructor.
        Method handleError = AppIntegrity.class.getDeclaredMethod("handleError", Context.class, Exception.class);
        Constructor<IntegrityServiceException> error = IntegrityServiceException.class.getDeclaredConstructor(int.class, Throwable.class);
        handleError.setAccessible(true);
        error.setAccessible(true);
        handleError.invoke(integrity, context, error.newInstance(code, null));
        // The error code must be in slot 10, as text, before any retry runs.
        assertEquals(String.valueOf(code), values.getStringValue(context, 10));
        // Ten simulated seconds are enough for a scheduled retry to run and to write its own
        // result.
        advance(10000);
    }

    @Test
    public void aTokenLandsInSlot9AndARefusalInSlot10() throws Exception {
        String nonce = values.getStringValue(context, 8);
        // The nonce must be URL-safe Base64 of at least 16 bytes, and reading it again must give
        // the same value.
        assertTrue(Base64.decode(nonce, Base64.URL_SAFE).length >= 16);
        assertEquals(nonce, values.getStringValue(context, 8));
        new AppIntegrity().requestIntegrityToken(context);
        // Idling for zero time delivers the library's failure callback, which was queued on the
        // main looper.
        advance(0);
        // Robolectric has no Play Store, so the library refuses with PLAY_STORE_NOT_FOUND.
        assertEquals("-2", values.getStringValue(context, 10));
        assertNull(values.getStringValue(context, 9));
        // storeResponse lives on the companion object, so it is invoked there with a stub
        // response. Only token() matters; showDialog is never expected to be called.
        Method storeResponse = AppIntegrity.Companion.class.getDeclaredMethod("storeResponse", Context.class, IntegrityTokenResponse.class);
        storeResponse.setAccessible(true);
        storeResponse.invoke(AppIntegrity.Companion, context, new IntegrityTokenResponse() {
            @Override
            public String token() {
                return "token";
            }

            @Override
            public Task<Integer> showDialog(Activity activity, int type) {
                return null;
            }
        });
        assertEquals("token", values.getStringValue(context, 9));
    }

    /** A retry asks Play again, whose refusal (-2) replaces the code that was handed in. */
    @Test
    public void retriesTransientCodesTwiceInTheInstancesLife() throws Exception {
        AppIntegrity integrity = new AppIntegrity();
        fail(integrity, -3);
        assertEquals("-2", values.getStringValue(context, 10));
        fail(integrity, -100);
        assertEquals("-2", values.getStringValue(context, 10));
        fail(integrity, -100);
        assertEquals("-100", values.getStringValue(context, 10));
        fail(new AppIntegrity(), -8);
        assertEquals("-8", values.getStringValue(context, 10));
        fail(new AppIntegrity(), -1);
        assertEquals("-1", values.getStringValue(context, 10));
    }

    @Test
    public void decryptsAndVerifiesThePayload() throws Exception {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(256);
        SecretKey decryptionKey = aes.generateKey();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair signer = ec.generateKeyPair();
        JsonWebSignature jws = new JsonWebSignature();
        // The token is built the way the client expects to unwrap it: an ES256 signature over the
        // JSON, wrapped in a JWE using AES-256 key wrap and AES-256-GCM content encryption.
        jws.setPayload("{\"verdict\":\"ok\"}");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        jws.setKey(signer.getPrivate());
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(jws.getCompactSerialization());
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.A256KW);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_256_GCM);
        jwe.setKey(decryptionKey);
        String token = jwe.getCompactSerialization();
        // The symmetric key goes in as standard Base64, and so does the signer's encoded public
        // key via encode.
        String key = Base64.encodeToString(decryptionKey.getEncoded(), Base64.DEFAULT);
        AppIntegrity integrity = new AppIntegrity();
        assertEquals("{\"verdict\":\"ok\"}", integrity.decryptAndVerifyPayload(token, key, encode(signer)));
        // A valid signature checked against another key pair's public key gives an empty string,
        // not an exception.
        assertEquals("", integrity.decryptAndVerifyPayload(token, key, encode(ec.generateKeyPair())));
        // A verification key that does not decode to a public key also gives an empty string.
        assertEquals("", integrity.decryptAndVerifyPayload(token, key, "AAAA"));
    }

    private static String encode(KeyPair pair) {
        // Standard Base64 of the X.509-encoded public key, as decryptAndVerifyPayload takes it.
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
    }

    @Test
    public void reportsAnErrorToThisApp() {
        // With a null context nothing is sent, so only the broadcast for result 7 is recorded.
        AppIntegrity.showDialog(null, 5);
        AppIntegrity.showDialog(context, 7);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.welrovio.touchmacro.integrity.error", sent.get(0).getAction());
        // The intent is limited to this app's own package.
        assertEquals(context.getPackageName(), sent.get(0).getPackage());
        assertEquals(7, sent.get(0).getIntExtra("result", 0));
    }
}
