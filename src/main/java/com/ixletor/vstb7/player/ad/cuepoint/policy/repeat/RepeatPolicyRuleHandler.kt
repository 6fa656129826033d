/*
 * Keeps already watched midroll ad breaks from being repeated under rule 501. handlePolicyRule
 * stores the rule and, when the playhead is near a break that has been watched, queues a seek to
 * just past that break. getUnwatchedCuePoints reads the stored rule, so it returns null until
 * handlePolicyRule has been called with 501. Watched breaks come in through
 * updateWatchedMidrollAdBreaks, and this class never removes any.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy.repeat

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.defaultLogger
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findClosestMidrollAdBreakForPlayhead
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.model.SeekPreference

internal class RepeatPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference? = null
) : PolicyRuleHandler {

    override val seekPositionProcessor: ArrayDeque<Long> = ArrayDeque()

    private var policyRule: Int? = null

    private val watchedMidrollAdBreaks = mutableListOf<AdBreakInfo>()

    override fun getUnwatchedCuePoints(allCuePoints: List<Long>, watchedAdsCuePoints: List<Long>): List<Long>? {
        defaultLogger.trace { "policyRule: $policyRule" }
        if (policyRule == 501) {
            defaultLogger.trace { "All cue points: ${allCuePoints.toList()}" }
            defaultLogger.trace { "watchedAds cue points: $watchedAdsCuePoints" }

            // toSet drops duplicates and keeps first-seen order, so [10, 20, 20, 30] minus [20]
            // gives [10, 30].
            val unwatchedCuePoints = allCuePoints.toSet() - watchedAdsCuePoints.toSet()
            defaultLogger.trace { "Unwatched cue points: ${unwatchedCuePoints.toList()}" }
            return unwatchedCuePoints.toList()
        }

        // Any rule other than 501, or no rule yet, gives null.
        return null
    }

    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        // Remembered for getUnwatchedCuePoints
        this.policyRule = policyRule

        if (policyRule == 501) {
            if (watchedMidrollAdBreaks.size > 0) {
                // When no break is found, or no break has been watched yet, nothing is queued.
                findClosestMidrollAdBreakForPlayhead(absoluteContentPositionMs, timeline, 3000L)?.apply {
                    // A break counts as watched when its start offset matches. Other fields are
                    // not compared.
                    val closestCreditedAd = watchedMidrollAdBreaks.find { it.adBreakStartTimeOffsetMs == this.adBreakStartTimeOffsetMs }
                    if (closestCreditedAd != null) {
                        val adBreakContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
                        // If the offset has no stream mapping, nothing is queued. Example: stream
                        // start 600000 and duration 30000 queue 631000.
                        adBreakContentToStreamStartPositionMapping[this.adBreakStartTimeOffsetMs]?.also {
                            // Seek one second past the end of the already watched ad break
                            seekPositionProcessor.addFirst((it + this.durationMs + 1000L).toLong())
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries are appended without a duplicate check.
     */
    internal fun updateWatchedMidrollAdBreaks(watchedAdBreak: AdBreakInfo) {
        watchedMidrollAdBreaks.add(watchedAdBreak)
    }
}
