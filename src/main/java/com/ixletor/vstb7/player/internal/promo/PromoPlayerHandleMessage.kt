package com.ixletor.vstb7.player.internal.promo

import java.util.concurrent.TimeUnit

@Suppress("SuspendFunctionOnCoroutineScope")
private suspend fun PromoPlayer.PromoPlaybackProgressHandler.handleMessage(player: PromoPlayer) {
    // progress is counted in seconds, so 5 becomes 5000 ms.
    val progressInfo = this.progressInfo.copy(currentPositionMs = TimeUnit.SECONDS.toMillis(progress))
    player.logger.trace { progressInfo.toString() }
    player.adEventListener?.onAdPlaybackProgress(progressInfo)
    player.forEachAdListener { onAdPlaybackProgress(progressInfo) }
    // The handler queues itself again every second, so reports repeat.
    sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1))
}
