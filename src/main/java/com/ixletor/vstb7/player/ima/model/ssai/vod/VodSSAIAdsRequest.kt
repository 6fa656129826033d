package com.ixletor.vstb7.player.ima.model.ssai.vod

import androidx.annotation.Keep
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType

/**
 * Data class representing a VOD SSAI ads request.
 *
 * @property adsId The ads id for this request.
 * @property apiKey API key for the stream request.
 * @property streamActivityMonitorId Optional stream activity monitor id.
 * @property adTagParameters Optional ad tag parameters for the stream request.
 * @property manifestSuffix The manifest suffix to apply to the stream.
 * @property contentUrl The URL of the content stream.
 * @property adTagUrl The ad tag URL for this stream.
 * @property loadMediaTimeoutMs Timeout in milliseconds for loading media.
 * @property format Media stream format
 * @property adOverlayUIScopes A list of [AdOverlayUIScope] values for the ad overlay.
 * @property contentSourceId The content source ID for this video.
 * @property videoId The video ID for this video.
 */
@Keep
data class VodSSAIAdsRequest(
    override val adsId: String? = null,
    override val apiKey: String? = null,
    override val streamActivityMonitorId: String? = null,
    override val adTagParameters: Map<String, String>? = mapOf(),
    override val manifestSuffix: String? = null,
    override val contentUrl: String? = null,
    override var adTagUrl: String? = null,
    override val adOverlayUIScopes: List<AdOverlayUIScope>? = listOf(),
    override val loadMediaTimeoutMs: Int = 10000,
    override val format: MediaType = MediaType.DASH,
    override val languageTag: String? = null,
    override val networkCode: String? = null,
    val contentSourceId: String,
    val videoId: String
) : SSAIAdsRequest
