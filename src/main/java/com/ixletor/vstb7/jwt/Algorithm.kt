/*
 * Models JWT signing algorithms as a closed set of subclasses, each turning header and payload
 * bytes into signature bytes. createSignatureFor holds the shared HMAC computation and uses
 * description as the JCA algorithm name.
 */
package com.ixletor.vstb7.jwt

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val ALGORITHM_HMAC_SHA256 = "HmacSHA256"
private const val JWT_ALGORITHM_HMAC_SHA256 = "HS256"

private const val JWT_PART_SEPARATOR: Byte = 46
sealed class Algorithm protected constructor(val name: String, val description: String) {
    abstract fun sign(headerBytes: ByteArray, payloadBytes: ByteArray): ByteArray

    object NONE : Algorithm("none", "NONE") {
        override fun sign(headerBytes: ByteArray, payloadBytes: ByteArray): ByteArray {
            return ByteArray(0)
        }
    }
}

internal fun Algorithm.createSignatureFor(secretBytes: ByteArray, headerBytes: ByteArray, payloadBytes: ByteArray): ByteArray {
    return Mac.getInstance(description).run {
        init(SecretKeySpec(secretBytes, description))
        update(headerBytes)
        // The separator byte sits between header and payload, so both parts feed one MAC over a
        // single combined input.
        update(JWT_PART_SEPARATOR)
        doFinal(payloadBytes)
    }
}
