package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * Error entry reported in a [ResponseHeader].
 */
@JsonClass(generateAdapter = true)
public class ResponseError(
  public val code: Int,
  public val description: String,
)
