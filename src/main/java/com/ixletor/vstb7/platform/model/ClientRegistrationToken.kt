/*
 * Holds a client registration secret, an expiry number and a device id, which Moshi maps to the
 * JSON keys secret, expiry and deviceId.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class ClientRegistrationToken(
    @Json(name = "secret")
    val jwaSecret: String,

    @Json(name = "expiry")
    val expireInSeconds: Long,

    @Json(name = "deviceId")
    val deviceID: String
) {
    override fun toString(): String {
        return "[ secret: $jwaSecret, expiry: $expireInSeconds, deviceId: $deviceID ]"
    }
}
