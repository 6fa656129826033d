/*
 * Lists DRM systems, mapped to and from JSON by lowercase names.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class DrmType {
  @Json(name = "widevine")
  WIDEVINE,
  @Json(name = "playready")
  PLAYREADY,
  @Json(name = "none")
  NONE
}
