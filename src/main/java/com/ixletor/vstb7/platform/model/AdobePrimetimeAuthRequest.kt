package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * deviceId and deviceInfo are required. userId and profileId default to null when absent.
 */
@JsonClass(generateAdapter = true)
data class AdobePrimetimeAuthRequest(

  /** The device id. */
  @Json(name = "deviceId")
  val deviceId: String,

  /** The device info. */
  @Json(name = "deviceInfo") val deviceInfo: String,

  /** The user id. */
  @Json(name = "userId") val userId: String? = null,

  /** The user profile id. */
  @Json(name = "profileId") val profileId: String? = null
)
