package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.player.ad.AdBreakInfo

@Suppress("SuspendFunctionOnCoroutineScope")
private suspend fun PromoPlayer.endPromoBreak(promoBreak: AdBreakInfo) {
    adEventListener?.onAdBreakEnd(promoBreak)
    forEachAdListener { onAdBreakEnd(promoBreak) }
    // Cleared only after the listeners run, so they can still read it.
    activePromoBreakInfo = null
}
