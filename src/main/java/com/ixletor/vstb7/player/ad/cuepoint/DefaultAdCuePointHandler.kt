package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdBreakInfoGroups
import com.ixletor.vstb7.player.model.PlayerContext

/**
 * Shared logger, tagged and prefixed with call-site info.
 */
val defaultLogger = FoundationFactory.defaultPlatformFactory().loggerWith(logBuilderBlock = {
    tag("QP_AD_CUE_POINT_HANDLER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
})

/**
 * Turns a list of [AdCuePoint]s into ad breaks for the player and its playback policy, and tells
 * the ad event listener about their markers. A post-roll cue point (start -1) is
 * placed at the content's end once [contentDuration] is known.
 */
internal class DefaultAdCuePointHandler(
    override val adCuePointCategoryPlayerContext: PlayerContext,
    override val adPlaybackPolicyHandler: PlaybackPolicyHandler?,
) : AdCuePointHandler {

    internal var adEventListenerProxy: AdEventListener? = null

    /** Content duration in milliseconds, or -1 while unknown; set through [contentDuration]. */
    internal var contentDurationMs: Double = -1.0

    /** The content duration as the player reports it; each assignment adjusts the timeline. */
    var contentDuration: Double by ContentDurationObservable(-1.0, this)

    private var adCuePoints: List<AdCuePoint> = emptyList()
    private var adBreaks: Map<Double, AdBreakInfo> = emptyMap()
    private var adCuePointsToAdBreaksMapper: (Map<Double, AdBreakInfo>) -> Unit = {}

    override fun setAdCuePoints(
        adCuePoints: List<AdCuePoint>,
        adCuePointsToAdBreaksMapper: (Map<Double, AdBreakInfo>) -> Unit
    ) {
        this.adCuePoints = adCuePoints
        this.adCuePointsToAdBreaksMapper = adCuePointsToAdBreaksMapper
        handleTimelineAdjustment()
        updateAdCuePointPlaybackPolicy()
        StateChangeCuePointsNotifier(this, adBreaks.values.map { it.adBreakStartTimeOffsetMs.toLong() }).run()
    }

    override fun setAdEventListenerProxy(adEventListener: AdEventListener) {
        adEventListenerProxy = adEventListener
    }

    /** Rebuilds the ad breaks from the cue points and hands them to the mapper. */
    internal fun handleTimelineAdjustment() {
        val breaks = adCuePoints.toAdBreakInfoGroups().mapValues { (_, adBreak) ->
            if (adBreak.adBreakStartTimeOffsetMs == -1.0 && contentDurationMs >= 0) {
                adBreak.copy(adBreakStartTimeOffsetMs = contentDurationMs)
            } else {
                adBreak
            }
        }
        adBreaks = breaks
        adCuePointsToAdBreaksMapper(breaks)
    }

    /** Hands the current ad breaks to the playback policy. */
    internal fun updateAdCuePointPlaybackPolicy() {
        adPlaybackPolicyHandler?.setAdHandlingContext(adBreaks.values.toList())
    }
}
