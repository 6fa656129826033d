/*
 * Binds a fixed secret to the shared HMAC routine; the description "HmacSHA256" selects both the
 * Mac and the key algorithm.
 */
package com.ixletor.vstb7.jwt

internal class HMACAlgorithm(private val secretBytes: ByteArray) : Algorithm("HS256", "HmacSHA256") {
    override fun sign(headerBytes: ByteArray, payloadBytes: ByteArray): ByteArray {
        return createSignatureFor(secretBytes, headerBytes, payloadBytes)
    }
}
