package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.player.ad.AdInfo

@Suppress("SuspendFunctionOnCoroutineScope")
private suspend fun PromoPlayer.endPromo(promo: AdInfo) {
    adEventListener?.onAdEnd(promo)
    forEachAdListener { onAdEnd(promo) }
    // Cleared only after the listeners run, so they can still read it.
    activePromoInfo = null
}
