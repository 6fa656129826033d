package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.player.ad.AdInfo

@Suppress("SuspendFunctionOnCoroutineScope")
private suspend fun PromoPlayer.startPromo(promo: AdInfo) {
    // The event listener is notified before each registered ad listener.
    adEventListener?.onAdStart(promo)
    forEachAdListener { onAdStart(promo) }
}
