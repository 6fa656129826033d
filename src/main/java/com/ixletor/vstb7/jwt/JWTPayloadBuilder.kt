/*
 * Accumulates registered and custom claims in an insertion-ordered map and serializes it with
 * JWTMapJsonAdapter. A later write to the same key, from a named setter or from customClaim,
 * replaces the earlier value.
 */
package com.ixletor.vstb7.jwt

class JWTPayloadBuilder {
    private val payloadJSON: MutableMap<String, Any> = mutableMapOf()

    internal fun get(): String {
        return JWTMapJsonAdapter().toJson(payloadJSON)
    }

    fun customClaim(claimKey: String, claimValue: Any) {
        this.payloadJSON[claimKey] = claimValue
    }

    fun iss(issuer: String) {
        this.payloadJSON["iss"] = issuer
    }

    fun sub(subject: String) {
        this.payloadJSON["sub"] = subject
    }

    fun aud(audience: String) {
        this.payloadJSON["aud"] = audience
    }

    fun nbf(notBeforeEpochTime: Long) {
        // The millisecond input is integer-divided into whole seconds, which truncates: 1234567 ms
        // is stored as the Long 1234.
        this.payloadJSON["nbf"] = notBeforeEpochTime / MILLISECONDS_TO_SECONDS_FACTOR
    }

    fun iat(issueAtEpochTime: Long) {
        this.payloadJSON["iat"] = issueAtEpochTime / MILLISECONDS_TO_SECONDS_FACTOR
    }

    fun exp(expiryEpochTime: Long) {
        this.payloadJSON["exp"] = expiryEpochTime / MILLISECONDS_TO_SECONDS_FACTOR
    }

    fun jti(jwtID: String) {
        this.payloadJSON["jti"] = jwtID
    }

}
