package com.ixletor.vstb7.player.ad.cuepoint.util

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.ixletor.vstb7.player.ad.cuepoint.startTimeOffsetToAdBreakContentTimePosition
import com.ixletor.vstb7.player.ad.cuepoint.toAdBreakInfo

/**
 * Groups cue points that start at the same offset into one ad break, keyed by that offset, in the
 * order the groups first appear. A break lasts as long as its cue points together and counts one
 * ad per cue point; its index is its place among the groups.
 */
internal fun List<AdCuePoint>.toAdBreakInfoGroups(): Map<Double, AdBreakInfo> =
    groupBy { it.startTimeOffsetMs }.values.withIndex().associate { (index, cuePoints) ->
        val first = cuePoints.first()
        first.startTimeOffsetMs to first
            .toAdBreakInfo(first.startTimeOffsetToAdBreakContentTimePosition(), index)
            .copy(durationMs = cuePoints.sumOf { it.durationMs }, totalAds = cuePoints.size)
    }
