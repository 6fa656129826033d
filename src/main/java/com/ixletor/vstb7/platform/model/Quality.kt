/*
 * Three quality levels, written in JSON as low, medium and high.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

public enum class Quality {
  @Json(name = "low")
  LOW,

  @Json(name = "medium")
  MEDIUM,

  @Json(name = "high")
  HIGH,
}
