/*
 * Seeks the player in response to an interruption in an ad break. The seek can go past the active
 * break, back to its start, or back to the playhead position recorded at the interruption. Callers
 * set activeAdBreak and interruptPlayheadPositionMs before calling handlePolicyRule. While
 * activeAdBreak is null, nothing happens. This handler keeps no seek queue and seeks directly.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy.interrupt

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.cuepoint.policy.PolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.model.SeekPreference

internal class InterruptPolicyRuleHandler(
    override val player: Player,
    override val timeline: List<AdBreakInfo>,
    override val seekPreference: SeekPreference?
) : PolicyRuleHandler {
    var interruptPlayheadPositionMs: Long = 0L
    var activeAdBreak: AdBreakInfo? = null
    override val seekPositionProcessor: ArrayDeque<Long>? = null

    override fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long) {
        activeAdBreak?.let {
            // Preroll and postroll offsets are used as stream positions as they stand. A midroll
            // offset is first mapped from content time to stream time, and `!!` throws if the
            // offset is missing from the mapping. Any other position type falls back to 0.0.
            val seekPositionMs = when(it.contentTimePosition) {
                AdContentTimePosition.PREROLL,
                AdContentTimePosition.POSTROLL -> {
                    it.adBreakStartTimeOffsetMs
                }
                AdContentTimePosition.MIDROLL -> {
                    getAdBreaksContentToStreamStartPositionMapping(timeline)[it.adBreakStartTimeOffsetMs]!!
                }
                else -> { 0.0 }
            }

            // Unknown rules make no seek, but the midroll mapping above has already been computed
            // and can still throw. Example for 300: stream start 600000 and duration 30000 give a
            // seek to 630000.
            when(policyRule) {
                300 -> {
                    // Skip past the end of the active ad break
                    player.seek((seekPositionMs + it.durationMs).toLong(), seekPreference)
                }
                301 -> {
                    // Replay the active ad break from its start
                    player.seek(seekPositionMs.toLong(), seekPreference)
                }
                302 -> {
                    // Return to the playhead position recorded at the interruption
                    player.seek(interruptPlayheadPositionMs, seekPreference)
                }
            }
        }
    }
}
