package com.ixletor.vstb7.player.promo

import androidx.annotation.Keep

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Model data class for Promo info
 */
@Keep
@JsonClass(generateAdapter = true)
data class Promo(
    @Json(name = "contentId")
    override val id: String,
    @Json(name = "catalogType")
    val type: String,
    @Json(name = "duration")
    override val durationMs: Double,
    @Json(name = "start")
    override val startTimeOffsetMs: Double,
    @Json(name = "end")
    val endTimeOffsetMs: Double,
    @Json(name = "skippable")
    override val isSkippable: Boolean = false,
    @Json(name = "skipOffset")
    override val skipOffsetMs: Double = -1.0,
    override val title: String? = null
) : AdCuePoint
