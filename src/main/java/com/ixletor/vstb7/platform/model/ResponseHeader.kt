/*
 * Holds a response's source, code and message. An absent system_time defaults to -1, and absent
 * errors default to an empty list.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public class ResponseHeader(
  public val source: String,
  public val code: Int,
  public val message: String,
  @Json(name = "system_time") public val systemTime: Long = -1,
  @Json(name = "errors") public val subErrors: List<ResponseError> = listOf()
)
