package com.ixletor.vstb7.player.ad.cuepoint.policy.rwseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.AD_BREAK_START_POSITION_CIRCUIT_BREAKER_SWITCH_MS
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findClosestMidrollAdBreakForPlayhead
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakEndPositionsAfter
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Turns rewind policy rules into the ad breaks to skip once playback, resumed at the rewound
 * position, reaches them again: rule 200 plays every break passed over by the rewind, 201 only the
 * first, 202 only the last and 203 none. Breaks already watched are left to the repeat rule. The
 * ends of the breaks to skip are queued in stream order, oldest first.
 */
internal class RewindPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference? = null,
    private val unwatchedAdBreaksBeforePlayhead: List<AdBreakInfo>,
    private val watchedMidrollAdBreaks: List<AdBreakInfo>
) : PolicyRuleHandler {

    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque()

    internal fun handleInitialSeek(requestedSeekPositionMs: Long) {
        player.seek(requestedSeekPositionMs, seekPreference)

        if (player.playbackState == PlaybackState.PAUSED) {
            player.play()
        }
    }

    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        val adBreaks = unwatchedAdBreaksBeforePlayhead.filter { adBreak ->
            watchedMidrollAdBreaks.none { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }
        }
        val skippedAdBreakEnds = when (policyRule) {
            201 -> findMidrollAdBreakEndPositionsAfter(absoluteContentPositionMs, timeline, adBreaks, skipFirst = true)
            202 -> findMidrollAdBreakEndPositionsAfter(absoluteContentPositionMs, timeline, adBreaks, skipLast = true)
            203 -> findMidrollAdBreakEndPositionsAfter(absoluteContentPositionMs, timeline, adBreaks)
            else -> emptyList()
        }
        skippedAdBreakEnds.forEach { seekPositionProcessor.addFirst(it.toLong()) }
    }

    /**
     * Seeks past the next break to skip once its start is near the playhead, before the break
     * begins to play. Returns true when it seeks.
     */
    override fun maybeProcessNextPlayerSeek(absolutePlayheadPositionMs: Long): Boolean {
        val nextAdBreakEndMs = seekPositionProcessor.lastOrNull() ?: return false
        val adBreak = findClosestMidrollAdBreakForPlayhead(
            absolutePlayheadPositionMs, timeline, AD_BREAK_START_POSITION_CIRCUIT_BREAKER_SWITCH_MS
        ) ?: return false
        val adBreakStartMs = getAdBreaksContentToStreamStartPositionMapping(timeline)[adBreak.adBreakStartTimeOffsetMs]
            ?: return false
        if ((adBreakStartMs + adBreak.durationMs).toLong() != nextAdBreakEndMs) return false

        player.seek(seekPositionProcessor.removeLast(), seekPreference)
        return true
    }

    /**
     * A break that played to its end is not sought past: only the queued ends already behind the
     * playhead are dropped.
     */
    override fun maybeProcessNextPlayerSeek() {
        while ((seekPositionProcessor.lastOrNull() ?: Long.MAX_VALUE) <= player.currentTimeInWindowMs) {
            seekPositionProcessor.removeLast()
        }
    }
}
