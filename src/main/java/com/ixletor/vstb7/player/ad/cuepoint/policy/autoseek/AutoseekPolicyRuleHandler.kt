/*
 * Turns a start position given before playback starts into a queue of player seeks so that ad
 * breaks chosen by the rule play before content resumes. handlePolicyRule pushes positions with
 * addFirst in playing order, then seeks at once to the oldest through removeLast; the rest wait in
 * seekPositionProcessor until the policy handler drains them with maybeProcessNextPlayerSeek, for
 * instance when an ad break ends. Which midroll starts are queued depends on the fast-forward rule
 * passed in, 100 by default. Any other rule code queues nothing and causes no seek.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy.autoseek

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findFirstMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findLastMidrollAdBreakStartPositionPriorTo
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakEndPriorToIfInAdBreak
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreakStartPositionsPriorTo
import com.ixletor.vstb7.player.ad.util.hasPrerollAdBreak
import com.ixletor.vstb7.player.model.SeekPreference

internal class AutoseekPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference?,
    private val fastForwardPolicyRule: Int = 100
) : PolicyRuleHandler {

    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque()

    /**
     * 100 queues every midroll start from the helper that is not behind the current playhead, in
     * the helper's order; 101 and 102 queue at most one start, from the first or last helper, if
     * it is positive and not behind the playhead. Any other code queues nothing.
     */
    private fun handleMidRollPolicyRule(absoluteContentPositionMs: Long) {
        when (fastForwardPolicyRule) {
            100 -> {
                val midrollCuePoints =
                    findMidrollAdBreakStartPositionsPriorTo(absoluteContentPositionMs, timeline)
                if (midrollCuePoints.isNotEmpty()) {
                    midrollCuePoints.forEach {
                        // queue every ad break start that is not behind the current position
                        val position = it.toDouble()
                        if (position >= player.currentTimeInWindowMs) {
                            seekPositionProcessor.addFirst(position.toLong())
                        }
                    }
                }
            }
            101 -> {
                val firstUnwatchedMidroll =
                    findFirstMidrollAdBreakStartPositionPriorTo(
                        player.currentTimeInWindowMs,
                        absoluteContentPositionMs,
                        timeline,
                        listOf()
                    )
                if (firstUnwatchedMidroll > 0.0 && firstUnwatchedMidroll >= player.currentTimeInWindowMs) {
                    seekPositionProcessor.addFirst(firstUnwatchedMidroll.toLong())
                }
            }
            102 -> {
                val lastUnwatchedMidroll =
                    findLastMidrollAdBreakStartPositionPriorTo(
                        absoluteContentPositionMs,
                        timeline,
                        listOf()
                    )
                if (lastUnwatchedMidroll > 0.0 && lastUnwatchedMidroll >= player.currentTimeInWindowMs) {
                    seekPositionProcessor.addFirst(lastUnwatchedMidroll.toLong())
                }
            }
            else -> Unit
        }
    }

    /**
     * Both overloads and the cue-point query defer to the interface defaults: an empty unwatched
     * list and no position-based seek.
     */
    override fun getUnwatchedCuePoints(allCuePoints: List<Long>, watchedAdsCuePoints: List<Long>):
        List<Long>? = super.getUnwatchedCuePoints(allCuePoints, watchedAdsCuePoints)

    override fun maybeProcessNextPlayerSeek() = super.maybeProcessNextPlayerSeek()

    override fun maybeProcessNextPlayerSeek(absolutePlayheadPositionMs: Long): Boolean =
        super.maybeProcessNextPlayerSeek(absolutePlayheadPositionMs)

    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        // Worked case for 403: preroll present, one midroll at 300,000, current playhead 0, target
        // 600,000. The queue becomes [600,000, 300,000, 0], the player seeks to 0 now, and 300,000
        // then 600,000 follow as the queue is drained.
        return when (policyRule) {

            401 -> {
                // The preroll start is queued first so it is the first seek taken.
                if (hasPrerollAdBreak(timeline)) {
                    seekPositionProcessor.addFirst(0L)
                }

                val lastAdBreakMidPosition =
                    findMidrollAdBreakEndPriorToIfInAdBreak(absoluteContentPositionMs, timeline)
                // If the helper returns a positive position it replaces the target; otherwise the
                // requested position is queued.
                if (lastAdBreakMidPosition > 0L) {
                    seekPositionProcessor.addFirst(lastAdBreakMidPosition)
                } else {
                    seekPositionProcessor.addFirst(absoluteContentPositionMs)
                }
                val player = player
                // With a preroll this seeks to 0 and leaves the target queued; without one it
                // seeks straight to the target.
                player.seek(seekPositionProcessor.removeLast(), seekPreference)
            }
            400 -> {
                // Same as 401 but without queuing a preroll, so the seek goes directly to the
                // chosen position.
                val lastAdBreakMidPosition =
                    findMidrollAdBreakEndPriorToIfInAdBreak(absoluteContentPositionMs, timeline)
                if (lastAdBreakMidPosition > 0L) {
                    seekPositionProcessor.addFirst(lastAdBreakMidPosition)
                } else {
                    seekPositionProcessor.addFirst(absoluteContentPositionMs)
                }
                val player = player
                player.seek(seekPositionProcessor.removeLast(), seekPreference)
            }
            402 -> {
                // Midroll starts are queued before the target so they play first; no preroll is
                // queued for this rule.
                handleMidRollPolicyRule(absoluteContentPositionMs)
                seekPositionProcessor.addFirst(absoluteContentPositionMs)
                val player = player
                player.seek(seekPositionProcessor.removeLast(), seekPreference)
            }
            403 -> {
                // Combines 401's preroll with 402's midrolls, preroll first and target last.
                if (hasPrerollAdBreak(timeline)) {
                    seekPositionProcessor.addFirst(0L)
                }
                handleMidRollPolicyRule(absoluteContentPositionMs)
                seekPositionProcessor.addFirst(absoluteContentPositionMs)
                val player = player
                player.seek(seekPositionProcessor.removeLast(), seekPreference)
            }
            else -> Unit
        }
    }
}
