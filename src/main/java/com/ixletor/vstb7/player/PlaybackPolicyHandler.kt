/*
 * Defines the contract for a handler that converts between playhead positions and content
 * positions, resolves seek requests with an optional SeekPreference, and reports timeline
 * adjustments and ad-skip delays to its Listener. Only setAdHandlingContext has a body here, and
 * it does nothing, so implementers must supply every other member.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.ContentTimeline
import com.ixletor.vstb7.player.model.SeekPreference

interface PlaybackPolicyHandler {
    interface Listener {
        fun onContentTimelineAdjustmentRequired(timeOffset: ContentTimeline)
        fun onAdSkipAllowed(delay: Int)
    }

    var listener: Listener?
    var adPlaybackPolicy: AdPlaybackPolicy

    val contentDuration: Long

    var player: Player

    var adTrackingEvent: AdTrackingEvent

    fun resolveSeekIntent(
        positionMs: Long,
        seekPreference: SeekPreference? = null
    )

    fun playbackInterrupted()

    fun getContentPositionForPlayhead(playheadMs: Long): Long

    /**
     * No-op by default.
     */
    fun setAdHandlingContext(adBreaks: List<AdBreakInfo>) {
        // No-op by default.
    }

    fun getPlayheadForContentPosition(positionMs: Long): Long
}
