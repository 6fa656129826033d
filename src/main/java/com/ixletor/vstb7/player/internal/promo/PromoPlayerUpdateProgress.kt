package com.ixletor.vstb7.player.internal.promo

/**
 * The event listener is notified first, then every ad listener, and then message 0 is queued with
 * no delay.
 */
private suspend fun PromoPlayer.updateProgress(handler: PromoPlayer.PromoPlaybackProgressHandler) {
    logger.trace { handler.progressInfo.toString() }
    adEventListener?.onAdPlaybackProgress(handler.progressInfo)
    this.forEachAdListener { onAdPlaybackProgress(handler.progressInfo) }
    handler.sendEmptyMessage(0)
}
