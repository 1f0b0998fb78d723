package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.welrovio.touchmacro.ServiceJNI;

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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import u1.b_2;

@RunWith(RobolectricTestRunner.class)
public class AppIntegrityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ServiceJNI values = new ServiceJNI();

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Fails the first request with code, answers a token from then on, and waits 10 s. */
    private void failThenAnswer(AppIntegrity integrity, int code, int failures) {
        b_2.answer(null, code);
        integrity.requestIntegrityToken(context);
        for (int i = 1; i < failures; i++) {
            advance(2000L * i);
        }
        advance(0);
        assertEquals(String.valueOf(code), values.getStringValue(context, 10));
        b_2.answer("token", 0);
        advance(10000);
    }

    @After
    public void tearDown() {
        b_2.answer(null, -1);
    }

    @Test
    public void aTokenLandsInSlot9AndARefusalInSlot10() {
        String nonce = values.getStringValue(context, 8);
        assertTrue(Base64.decode(nonce, Base64.URL_SAFE).length >= 16);
        assertEquals(nonce, values.getStringValue(context, 8));
        new AppIntegrity().requestIntegrityToken(context);
        assertEquals(nonce, b_2.lastRequest().nonce);
        assertEquals(588561815953L, b_2.lastRequest().cloudProjectNumber);
        advance(10000);
        assertEquals("-1", values.getStringValue(context, 10));
        assertNull(values.getStringValue(context, 9));
        b_2.answer("token", 0);
        new AppIntegrity().requestIntegrityToken(context);
        advance(0);
        assertEquals("token", values.getStringValue(context, 9));
    }

    @Test
    public void retriesTransientCodesTwiceInTheInstancesLife() {
        failThenAnswer(new AppIntegrity(), -3, 1);
        assertEquals("token", values.getStringValue(context, 9));
        values.setStringValue(context, 9, null);
        AppIntegrity integrity = new AppIntegrity();
        failThenAnswer(integrity, -100, 3);
        assertNull(values.getStringValue(context, 9));
        failThenAnswer(new AppIntegrity(), -8, 1);
        assertNull(values.getStringValue(context, 9));
        failThenAnswer(new AppIntegrity(), -2, 1);
        assertNull(values.getStringValue(context, 9));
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
        jws.setPayload("{\"verdict\":\"ok\"}");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        jws.setKey(signer.getPrivate());
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(jws.getCompactSerialization());
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.A256KW);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_256_GCM);
        jwe.setKey(decryptionKey);
        String token = jwe.getCompactSerialization();
        String key = Base64.encodeToString(decryptionKey.getEncoded(), Base64.DEFAULT);
        AppIntegrity integrity = new AppIntegrity();
        assertEquals("{\"verdict\":\"ok\"}", integrity.decryptAndVerifyPayload(token, key, encode(signer)));
        assertEquals("", integrity.decryptAndVerifyPayload(token, key, encode(ec.generateKeyPair())));
        assertEquals("", integrity.decryptAndVerifyPayload(token, key, "AAAA"));
    }

    private static String encode(KeyPair pair) {
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
    }

    @Test
    public void reportsAnErrorToThisApp() {
        AppIntegrity.showDialog(null, 5);
        AppIntegrity.showDialog(context, 7);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.welrovio.touchmacro.integrity.error", sent.get(0).getAction());
        assertEquals(context.getPackageName(), sent.get(0).getPackage());
        assertEquals(7, sent.get(0).getIntExtra("result", 0));
    }
}
