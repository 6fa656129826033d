/*
 * Produces a compact JWS string from an algorithm and already serialized header and payload JSON.
 * jws UTF-8 encodes each JSON and base64url-encodes it, signs the encoded header and payload, then
 * joins the three parts with dots.
 */
package com.ixletor.vstb7.jwt

import com.ixletor.vstb7.util.BASE64_URL_SAFE
import com.ixletor.vstb7.util.encodeBase64

class JWTCreator(private val algorithm: Algorithm,
         private val headerJson: String,
         private val payloadJson: String) {
    private fun jwe(): String {
        //TODO implement jwe
        throw NotImplementedError()
    }

    fun jws(): String {
        val encodedHeader = headerJson.toByteArray().encodeBase64(BASE64_URL_SAFE, true)
        val encodedPayload = payloadJson.toByteArray().encodeBase64(BASE64_URL_SAFE, true)
        val signature = algorithm.sign(encodedHeader.toByteArray(), encodedPayload.toByteArray()).encodeBase64(BASE64_URL_SAFE, true)

        return "${encodedHeader}.${encodedPayload}.${signature}"
    }

    companion object {
        @JvmStatic
        fun create(jwtBuilderConfig: JWTBuilder.() -> Unit): JWTCreator {
            val jwtBuilder = JWTBuilder()
            jwtBuilderConfig.invoke(jwtBuilder)
            return jwtBuilder.get(ignoreType = true)
        }
    }
}
