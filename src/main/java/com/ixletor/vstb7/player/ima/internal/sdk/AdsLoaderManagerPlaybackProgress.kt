package com.ixletor.vstb7.player.ima.internal.sdk

import java.util.concurrent.TimeUnit

internal fun reportPlaybackProgress(manager: AdsLoaderManager) {
    // activeAdProgress is in seconds; for example, 5 becomes 5000 ms.
    val millis = TimeUnit.SECONDS.toMillis(manager.activeAdProgress)
    val adProgressInfo = manager.activeAdProgressInfo?.copy(progress = millis)
    // When no ad is active, no progress event is sent.
    if (adProgressInfo != null) {
        manager.logger.trace { "Ad Progress Info: $adProgressInfo" }
        manager.adEventListenerProxy.onAdPlaybackProgress(adProgressInfo)
    }
}
