/*
 * Common contract for the seek rule handlers: each applies a rule code to a target position and
 * may queue further seeks in seekPositionProcessor.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.model.SeekPreference

// ms
internal const val SEEK_POSITION_ADJUSTMENT_MS = 1000L

internal interface PolicyRuleHandler {
    val timeline: List<AdBreakInfo>
    val player: Player
    val seekPreference: SeekPreference?
    val seekPositionProcessor: ArrayDeque<Long>?
    fun handlePolicyRule(policyRule: Int, absoluteContentPositionMs: Long)
    fun maybeProcessNextPlayerSeek(absolutePlayheadPositionMs: Long): Boolean = false
    /**
     * Pops the oldest entry (producers use addFirst) and seeks to it; a null or empty queue does
     * nothing.
     */
    fun maybeProcessNextPlayerSeek() {
        seekPositionProcessor?.removeLastOrNull()?.let {
            player.seek(it, seekPreference)
        }
    }

    fun getUnwatchedCuePoints(allCuePoints: List<Long>, watchedAdsCuePoints: List<Long>): List<Long>? = listOf()
}

// ms
internal const val AD_BREAK_START_POSITION_CIRCUIT_BREAKER_SWITCH_MS = 3000L
