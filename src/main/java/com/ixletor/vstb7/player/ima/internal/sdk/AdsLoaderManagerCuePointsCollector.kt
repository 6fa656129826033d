package com.ixletor.vstb7.player.ima.internal.sdk

/**
 * Forwards the unwatched cue points of the ad playback policy handler to the ad event listener proxy.
 */
internal suspend fun collectUnwatchedCuePoints(adsPlayer: IMADaiAdsPlayer, manager: AdsLoaderManager) {
    // Without a policy handler or a flow, this returns without collecting anything.
    val adPlaybackPolicyHandler = adsPlayer.adPlaybackPolicyHandler ?: return
    // Suspends while the flow emits. Each list is forwarded as a LongArray.
    adPlaybackPolicyHandler.unwatchedAdsCuePointsFlow()?.collect {
        manager.adEventListenerProxy.onAdCuePointsAvailable(it.toLongArray())
    }
}
