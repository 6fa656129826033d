/*
 * Playback modes for an asset, each mapped by @Json to a lowercase JSON name such as live360.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

public enum class PlaybackMode {
  @Json(name = "live")
  LIVE,

  /**
   * restart playback
   */
  @Json(name = "restart")
  RESTART,

  /**
   * play past/recorded content
   */
  @Json(name = "catchup")
  CATCHUP,

  @Json(name = "live360")
  LIVE360,
}
