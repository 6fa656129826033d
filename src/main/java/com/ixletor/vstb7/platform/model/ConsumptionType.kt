/*
 * Content consumption kinds, serialized by Moshi as lowercase live or vod.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

public enum class ConsumptionType {
    @Json(name = "live")
    LIVE,
    @Json(name = "vod")
    VOD,
}
