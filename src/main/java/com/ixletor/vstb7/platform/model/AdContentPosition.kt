/*
 * Serializes each ad position to the lowercase JSON string named in its annotation.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

/** The Ad position type. */
enum class AdContentPosition {
  @Json (name = "preroll") PREROLL,
  @Json(name = "midroll") MIDROLL,
  @Json (name = "postroll") POSTROLL
}
