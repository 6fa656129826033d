/*
 * Maps four media formats to the lowercase JSON strings given by @Json.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class MediaType {
    @Json(name = "dash")
    DASH,
    @Json(name = "hls")
    HLS,
    @Json(name = "ss")
    SMOOTH_STREAMING,
    @Json(name = "mp4")
    MP4
}
