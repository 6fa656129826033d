/*
 * Accumulates header attributes in an insertion-ordered map and serializes them with
 * JWTMapJsonAdapter; JWTBuilder uses has to add alg and typ only when they are absent.
 */
package com.ixletor.vstb7.jwt

class JWTHeaderBuilder {
    /**
     * Setting a key again overwrites its value but keeps its first position in the JSON output.
     */
    private val headerJSON: MutableMap<String, Any> = mutableMapOf()

    internal fun get(): String {
        return JWTMapJsonAdapter().toJson(headerJSON)
    }

    fun alg(algorithm: String) {
        this.headerJSON[HeaderAttribute.ALGORITHM] = algorithm
    }

    fun kid(keyID: String) {
        this.headerJSON[HeaderAttribute.KEY_ID] = keyID
    }

    fun typ(type: String) {
        this.headerJSON[HeaderAttribute.TYPE] = type
    }

    fun cty(contentType: String) {
        this.headerJSON[HeaderAttribute.CONTENT_TYPE] = contentType
    }

    internal fun has(key: String): Boolean {
        return headerJSON.containsKey(key)
    }

}
