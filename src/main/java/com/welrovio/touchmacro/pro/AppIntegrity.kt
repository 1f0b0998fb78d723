/*
 * Requests a Play Integrity token and records the outcome through ServiceJNI. The nonce is read
 * from ServiceJNI slot 8. A successful token is written to slot 9, and a service error code to
 * slot 10. Transient service errors are retried on the main looper with a growing delay, counted
 * by a field on this instance. decryptAndVerifyPayload separately unwraps a token: it decrypts the
 * JWE layer with an AES key, then checks the inner JWS with an EC public key.
 */
package com.welrovio.touchmacro.pro

import org.jose4j.jwe.JsonWebEncryption

import org.jose4j.jws.JsonWebSignature

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64

import org.jose4j.jwx.JsonWebStructure
import org.jose4j.lang.JoseException

import com.welrovio.touchmacro.ServiceJNI

import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.spec.SecretKeySpec

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.android.play.core.integrity.model.IntegrityErrorCode

/**
 * retryCount is shared by every request made through this instance, including the retries that
 * handleError schedules.
 */
class AppIntegrity {
    private var retryCount = 0
    private val secureRandom: SecureRandom = SecureRandom()

    /**
     * The request is asynchronous and this method returns at once; the result arrives only through
     * the success or failure listener.
     */
    fun requestIntegrityToken(context: Context) {
        val integrityManager = IntegrityManagerFactory.create(context)
        val nonce = ServiceJNI().getStringValue(context, 8)

        integrityManager.requestIntegrityToken(
            IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .setCloudProjectNumber(588561815953L)
                .build()
        )
        .addOnSuccessListener { response: IntegrityTokenResponse ->
            storeResponse(context, response)
        }
        .addOnFailureListener { exception: Exception ->
            handleError(context, exception)
        }
    }

    /**
     * Both keys are base64 strings. The AES key is used as raw bytes, and the EC key must be
     * X.509-encoded.
     */
    fun decryptAndVerifyPayload(
        integrityToken: String,
        appDecryptionKey: String,
        appVerificationKey: String
    ): String {
        // Any of the three caught exceptions yields an empty string, so callers must treat "" as a
        // failed or unverified payload.
        return try {
            // Decode decryption AES key.
            val base64Key = Base64.decode(appDecryptionKey, Base64.DEFAULT)
            val decryptionKey = SecretKeySpec(base64Key, 0, base64Key.size, "AES")

            // Decode verification ECDSA key.
            val encodedKey = Base64.decode(appVerificationKey, Base64.DEFAULT)
            val factory = KeyFactory.getInstance("EC")
            val keySpec = X509EncodedKeySpec(encodedKey)
            val verificationKey = factory.generatePublic(keySpec)

            // Decrypt and verify.
            val jwe = JsonWebStructure.fromCompactSerialization(integrityToken) as JsonWebEncryption
            // The key has to be set before jwe.payload is read, because reading the payload is
            // what performs the decryption.
            jwe.key = decryptionKey
            val jws = JsonWebStructure.fromCompactSerialization(jwe.payload) as JsonWebSignature
            jws.key = verificationKey
            // In jose4j, reading a JWS payload checks the signature against the key and throws a
            // JoseException subtype on mismatch, which the catch below turns into "".
            jws.payload
        } catch (e: NoSuchAlgorithmException) {
            // Cryptographic verification failed, assume payload is untrustworthy.
            ""
        } catch (e: JoseException) {
            ""
        } catch (e: InvalidKeySpecException) {
            ""
        }
    }

    private fun handleError(context: Context, exception: Exception) {
        if (exception is IntegrityServiceException) {
            val errorCode = exception.errorCode
            if (errorCode == IntegrityErrorCode.INTERNAL_ERROR || errorCode == IntegrityErrorCode.CLIENT_TRANSIENT_ERROR ||
                errorCode == IntegrityErrorCode.GOOGLE_SERVER_UNAVAILABLE || errorCode == IntegrityErrorCode.TOO_MANY_REQUESTS ||
                errorCode == IntegrityErrorCode.NETWORK_ERROR // Retry after a brief delay.
            ) {
                if (errorCode == IntegrityErrorCode.TOO_MANY_REQUESTS) {
                    // TOO_MANY_REQUESTS sets the counter to the limit, so that code is recorded but
                    // never retried.
                    retryCount = 2
                }
                // Example for transient errors on one instance: the first failure sets the count
                // to 1 and retries after 2000 ms. The second sets it to 2 and retries after 4000
                // ms. A third schedules nothing.
                if (retryCount < 2) {
                    retryCount++
                    Handler(Looper.getMainLooper()).postDelayed(
                        { retryRequest(context) },
                        (retryCount * 2000).toLong()
                    )
                }
            }
            // The code is stored whether or not a retry was scheduled; exceptions other than
            // IntegrityServiceException are dropped unrecorded.
            ServiceJNI().setValue(context, 10, errorCode)
        }
    }

    private fun retryRequest(context: Context) {
        requestIntegrityToken(context)
    }

    companion object {
        @JvmStatic
        fun showDialog(context: Context?, result: Int) {
            if (context == null) {
                return
            }
            val intent = Intent("com.welrovio.touchmacro.integrity.error")
            intent.setPackage(context.packageName)
            intent.putExtra("result", result)
            context.sendBroadcast(intent)
        }

        /**
         * The token is stored as returned, with no decryption or verification at this point.
         */
        private fun storeResponse(context: Context, response: IntegrityTokenResponse) {
            val token = response.token()
            ServiceJNI().setStringValue(context, 9, token)
        }
    }
}
