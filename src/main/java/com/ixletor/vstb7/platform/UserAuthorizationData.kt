/*
 * Holds a user's access token, read from JSON through a generated Moshi adapter.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserAuthorizationData(
    val accessToken: String
)
