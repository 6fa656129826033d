/*
 * Device registration body, written with JSON keys UniqueId and castDeviceId, where the second may
 * be null.
 */
package com.ixletor.vstb7.platform.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class DeviceRegistrationRequest(
        @Json(name = "UniqueId") val deviceID: String,
        @Json(name = "castDeviceId") val proxyDeviceID: String?
)
