/*
 * Sends a fast-forward seek to a queue of target positions so that unwatched midroll ad breaks are
 * played before the requested position. handlePolicyRule adds ad break start positions to the
 * front of seekPositionProcessor, using rule 100, 101 or 102. handleInitialSeek then adds the
 * requested position to the front, takes one entry from the back and seeks to it. Because entries
 * go in at the front and come out at the back, the oldest queued position is served first. Any
 * other entries stay queued.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy.ffwseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findFirstMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findLastMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakStartPositionsPriorTo
import com.ixletor.vstb7.player.ad.util.isInAdBreak
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekPreference

internal class FastForwardPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference? = null,
    private val watchedMidrollAdBreaks: List<AdBreakInfo>
) : PolicyRuleHandler {
    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque()

    /**
     * Example: rule 100 queued 60000 and then 120000, and 300000 is requested, so the deque is
     * [300000, 120000, 60000] and the seek goes to 60000. If the requested position is inside a
     * break and nothing was queued, no seek happens.
     */
    internal fun handleInitialSeek(requestedSeekPositionMs: Long) {
        // Requested positions inside an ad break are not queued
        if (!isInAdBreak(requestedSeekPositionMs, timeline)) {
            seekPositionProcessor.addFirst(requestedSeekPositionMs)
        }

        if (!seekPositionProcessor.isEmpty()) {
            val nextSeekPositionMs = seekPositionProcessor.removeLast()
            player.seek(nextSeekPositionMs, seekPreference)
        }

        // Playback resumes after a seek from a paused state, and also when no seek was made.
        if (player.playbackState == PlaybackState.PAUSED) {
            player.play()
        }
    }

    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        when (policyRule) {
            100 -> {
                // Rule 100 queues every matching break in the order the lookup returns them, so
                // the first one returned is the first one seeked to.
                findMidrollAdBreakStartPositionsPriorTo(absoluteContentPositionMs, timeline, watchedMidrollAdBreaks)
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        it.forEach { adBreakPosition ->
                            // Queue every unwatched ad break starting at or after the current playhead position
                            if (adBreakPosition.toDouble() >= player.currentTimeInWindowMs) {
                                seekPositionProcessor.addFirst(adBreakPosition.toLong())
                            }
                        }
                    }
            }
            101 -> {
                // Rule 101 queues only the first unwatched break between the playhead and the
                // requested position.
                val nearestUnwatchedAdAfterCurrentPlayhead =
                    findFirstMidrollAdBreakStartPositionPriorTo(player.currentTimeInWindowMs, absoluteContentPositionMs, timeline, watchedMidrollAdBreaks)
                // A result of zero or below is not queued, and neither is one before the playhead.
                if (nearestUnwatchedAdAfterCurrentPlayhead > 0.0
                        && nearestUnwatchedAdAfterCurrentPlayhead >= player.currentTimeInWindowMs) {
                    // Fast-forward back to closest unwatched ad after current playhead position
                    seekPositionProcessor.addFirst(nearestUnwatchedAdAfterCurrentPlayhead.toLong())
                }
            }
            102 -> {
                // Rule 102 picks the last unwatched break before the requested position instead of
                // the first, so the ads between the playhead and that break are skipped.
                val closestUnwatchedAd = findLastMidrollAdBreakStartPositionPriorTo(absoluteContentPositionMs, timeline, watchedMidrollAdBreaks)
                if (closestUnwatchedAd > 0.0 && closestUnwatchedAd >= player.currentTimeInWindowMs) {
                    // Fast-forward back to the last unwatched ad before the requested position
                    seekPositionProcessor.addFirst(closestUnwatchedAd.toLong())
                }
            }
            else -> {
                // NO-OP
            }
        }
    }
}
