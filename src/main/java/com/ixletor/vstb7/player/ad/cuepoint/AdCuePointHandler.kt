/*
 * Contract for cue point handling: exposes a player context and an optional playback policy, and
 * takes cue points, a callback that receives a Double-keyed map of ad breaks, and an event
 * listener.
 */
package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.model.PlayerContext

internal interface AdCuePointHandler {

    val adCuePointCategoryPlayerContext: PlayerContext

    val adPlaybackPolicyHandler: PlaybackPolicyHandler?

    fun setAdCuePoints(
        adCuePoints: List<AdCuePoint>,
        adCuePointsToAdBreaksMapper: (Map<Double, AdBreakInfo>) -> Unit
    )

    fun setAdEventListenerProxy(adEventListener: AdEventListener)
}
