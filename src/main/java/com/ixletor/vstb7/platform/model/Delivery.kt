/*
 * Lists the delivery modes, each read and written by its lowercase @Json name.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class Delivery {
  /**
   * Streaming only
   */
  @Json(name = "streaming")
  STREAMING,

  /**
   * Download only
   */
  @Json(name = "download")
  DOWNLOAD
}
