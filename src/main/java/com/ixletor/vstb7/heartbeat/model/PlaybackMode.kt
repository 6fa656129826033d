package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.Json

/**
 * Enum class [PlaybackMode] enumerates the different values of livePlaybackMode.
 * @property LIVE Live Playback Mode.
 * @property RESTART Restart Tv Playback Mode.
 * @property CATCHUP Catchup Playback mode.
 * @property LIVE360 Live 360 Playback mode.
 */
enum class PlaybackMode {
    /**
     * JSON carries these lowercase names. An unlisted value such as "vod" fails enum parsing.
     */
    @Json(name = "live") LIVE,
    @Json(name = "restart") RESTART,
    @Json(name = "catchup") CATCHUP,
    @Json(name = "live360") LIVE360

}
