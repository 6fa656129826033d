package com.ixletor.vstb7.player.ima.model.csai

import androidx.annotation.Keep
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdRenderingConfiguration
import com.ixletor.vstb7.player.model.PALConfiguration

/** Holds the ad tag url and ad ui scopes for the ad module to initialise */
@Keep
data class CSAIAdsRequest(
    override var adTagUrl: String?,
    override val adOverlayUIScopes: List<AdOverlayUIScope> = emptyList(),
    @Deprecated(
        message =
            "Use adRenderingConfiguration.loadVideoTimeoutMs instead for CSAI ads.",
        replaceWith = ReplaceWith(
            "adRenderingConfiguration = IMAAdRenderingConfiguration(loadVideoTimeoutMs = value)",
        ),
    )
    override val loadMediaTimeoutMs: Int? = null,
    override val languageTag: String? = null,
    override val adRenderingConfiguration: IMAAdRenderingConfiguration? = null,
    override val palConfiguration: PALConfiguration? = null,
) : AdRequest
