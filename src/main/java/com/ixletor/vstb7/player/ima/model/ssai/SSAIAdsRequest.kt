package com.ixletor.vstb7.player.ima.model.ssai

import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.model.MediaType

/**
 * Stream-level fields shared by SSAI requests, on top of AdRequest. Only format is non-null here,
 * so every implementation must supply one; LiveSSAIAdsRequest defaults it to MediaType.DASH. Leave
 * contentUrl null for server-based streams; other nullable fields may stay unset.
 */
interface SSAIAdsRequest : AdRequest {
    /**
     * Stream Activity Monitor ID
     *
     * Optional for Clear content, mandatory for Encrypted content for IMA-StreamingPlugin
     */
    val streamActivityMonitorId: String?

    /** Optional - Pre-defined Google Ad Tag Parameters */
    val adTagParameters: Map<String, String>?

    /** Optional - for IMA-StreamingPlugin */
    val manifestSuffix: String?

    /**
     * For client-based streams, this is value is the content manifest (Mpeg-DASH or HLS) url
     * which Google SDK would replace with the dynamic stitched ads manifest url when its ready.
     * <hr/>
     * For server-based streams, leave it empty.
     */
    val contentUrl: String?

    /** Optional - used for IMA-StreamingPlugin */
    val adsId: String?

    /** Optional - used for IMA-StreamingPlugin */
    val format: MediaType

    /** Optional - used for IMA-StreamingPlugin
     * @see LiveSSAIAdsRequest.networkCode
     */
    val networkCode: String?

    /**
     * API key used for ad targeting, measurement and analytics.
     * Optional field, but strongly advise to be included.
     * The API key is a Google API key which is generated in the Ad account (via the Google Ad Manager (GAM) admin console).
     *
     * @see LiveSSAIAdsRequest.apiKey
     */
    val apiKey: String?
}
