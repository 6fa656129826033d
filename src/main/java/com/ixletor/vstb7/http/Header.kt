/*
 * Holds a response header; the JSON keys system_time and tracking_id map to systemTime and
 * trackingId, and only errors may be null.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class Header(
  public val source: String,
  public val code: Int,
  public val message: String,
  @Json(name = "system_time")
  public val systemTime: Long,
  @Json(name = "tracking_id")
  public val trackingId: String,
  public val errors: List<ErrorDetail>?
)
