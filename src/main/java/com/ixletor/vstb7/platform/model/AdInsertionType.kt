package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

/** The Ad insertion type. */
enum class AdInsertionType {
  /**
   * Read and written as "csai" or "ssai". Other values fail to parse.
   */
  @Json (name = "csai")
  CSAI,
  @Json (name = "ssai")
  SSAI
}
