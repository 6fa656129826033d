package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The Ad metadata object. */
@Keep
@JsonClass(generateAdapter = true)
data class AdMetadata(

  /** The ad start. */
  @Json(name = "start")
  val start: Int,

  /** The ad end. */
  @Json(name = "end") val end: Int,

  /** The ad position type. */
  @Json(name = "type")val type: AdContentPosition,

  /** The ad provider. */
  @Json(name = "provider") val provider: String,

  /** The ad URL. */
  @Json(name = "url") val url: String,
)
