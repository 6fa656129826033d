package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.player.model.PALConfiguration

/**
 * Interface containing the request information sent to the ad.
 */
interface AdRequest {

    /**
     * Ad tag url sent to the ad server; it can be set.
     * If `null`, the last used / set tag url will be used.
     */
    var adTagUrl: String?

    /**
     * Ad rendering configuration to configure [IMA](https://support.google.com/dfp_premium/answer/7320899) ad logic.
     */
    val adRenderingConfiguration: IMAAdRenderingConfiguration?
        get() = null

    /**
     * The language used to display companion ads and other error messages.
     */
    val languageTag: String?

    /**
     * PAL Configuration.
     */
    val palConfiguration: PALConfiguration?
        get() = null

    /**
     * Ad request timeout value for media load (in ms).
     */
    val loadMediaTimeoutMs: Int?

    /**
     * List of [AdOverlayUIScope] to support different UI scopes for custom views.
     */
    val adOverlayUIScopes: List<AdOverlayUIScope>?

}
