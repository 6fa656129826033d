/*
 * Groups three millisecond offsets, each defaulting to zero when not given.
 */
package com.ixletor.vstb7.player.ad

data class ContentTimeline(
        val timeOffsetBeforeContentStartMs: Long = 0,
        val timeOffsetInContentMs: Long = 0,
        val timeOffsetAfterContentEndMs: Long = 0
)
