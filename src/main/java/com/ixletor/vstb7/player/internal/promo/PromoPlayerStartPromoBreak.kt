package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.player.ad.AdBreakInfo

@Suppress("SuspendFunctionOnCoroutineScope")
private suspend fun PromoPlayer.startPromoBreak(promoBreak: AdBreakInfo) {
    // The event listener is notified before each registered ad listener.
    adEventListener?.onAdBreakStart(promoBreak)
    forEachAdListener { onAdBreakStart(promoBreak) }
}
