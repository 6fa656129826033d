/*
 * Holds the token data produced by authorization; tokenExpiresInSeconds defaults to Int.MIN_VALUE
 * when not given, and EMPTY is a blank sentinel.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorizationData(
        val accessToken: String,
        val tokenExpiresInSeconds: Int = Int.MIN_VALUE,
        val tokenType: String,
        val scope: String? = null
) {
    companion object {
        @JvmStatic
        val EMPTY = AuthorizationData(accessToken = "", tokenType = "")
    }
}
