package com.ixletor.vstb7.player.ima.model.ssai.live

import androidx.annotation.Keep
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ima.model.ssai.DEFAULT_LOAD_MEDIA_TIMEOUT_MS
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType

/**
 * @param assetKey Asset key that comes from Live Ad Manager
 */
@Keep
data class LiveSSAIAdsRequest(
    override val adsId: String? = null,
    override val apiKey: String? = null,
    override val streamActivityMonitorId: String? = null,
    override val adTagParameters: Map<String, String>? = emptyMap(),
    override val manifestSuffix: String? = null,
    override val contentUrl: String? = null,
    override var adTagUrl: String? = null,
    override val adOverlayUIScopes: List<AdOverlayUIScope>? = emptyList(),

    override val loadMediaTimeoutMs: Int = DEFAULT_LOAD_MEDIA_TIMEOUT_MS,

    override val format: MediaType = MediaType.DASH,

    override val languageTag: String? = null,

    override val networkCode: String? = null,
    /** Live asset key */
    val assetKey: String,
    val authToken: String? = null,
) : SSAIAdsRequest
