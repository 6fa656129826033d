/*
 * Builds an HMAC-signed JWS with JWTCreator and checks it part by part. It decodes the base64url
 * header and payload, then recomputes the HMAC-SHA256 signature over "header.payload" with the
 * same secret.
 */
package com.ixletor.vstb7.jwt

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JWTCreatorTest {

    @Test
    fun jwsCarriesHeaderPayloadAndAnHmacSignatureThatVerifies() {
        val secret = "device-secret".toByteArray()
        val jws = JWTCreator.create {
            algorithm(HMACAlgorithm(secret))
            header { kid("key-1") }
            payload {
                customClaim("deviceId", "device-9")
                iss("vstb7")
                // Given in milliseconds, but the payload carries whole seconds, so
                // 1_700_000_000_999 becomes 1700000000 and the 999 ms are dropped.
                exp(1_700_000_000_999)
            }
        }.jws()

        val (header, payload, signature) = jws.split(".")
        val decoder = Base64.getUrlDecoder()
        // alg comes after the fields set in the header block, here kid, and the claims keep their
        // insertion order.
        assertEquals("""{"kid":"key-1","alg":"HS256"}""", String(decoder.decode(header)))
        assertEquals("""{"deviceId":"device-9","iss":"vstb7","exp":1700000000}""", String(decoder.decode(payload)))

        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val expected = mac.doFinal("$header.$payload".toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(expected), signature)
    }
}
