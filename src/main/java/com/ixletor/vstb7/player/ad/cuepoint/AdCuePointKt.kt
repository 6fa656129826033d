/*
 * Extension helpers turn an AdCuePoint into AdBreakInfo and AdInfo models; the start offset picks
 * preroll, midroll or postroll, and missing fields become placeholders.
 */
@file:JvmName("AdCuePointKt")

package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo

/**
 * Provides a constant value for ad break and ad fields that otherwise have unknown values.
 */
internal const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

/**
 * Exact Double match on the offset: 0.0 gives PREROLL, -1.0 POSTROLL, and any other value, such as
 * 15000.0, MIDROLL.
 */
internal fun AdCuePoint.startTimeOffsetToAdBreakContentTimePosition(): AdContentTimePosition {
    return when (startTimeOffsetMs) {
        0.0 -> AdContentTimePosition.PREROLL
        -1.0 -> AdContentTimePosition.POSTROLL
        else -> AdContentTimePosition.MIDROLL
    }
}

/**
 * Same offset split as the position: preroll 0, postroll -1, and every midroll 1, so distinct
 * midrolls share index 1.
 */
internal fun AdCuePoint.defaultAdBreakIndex(): Int {
    return when (startTimeOffsetMs) {
        0.0 -> 0
        -1.0 -> -1
        else -> 1
    }
}

/**
 * Sequence position and ad count are fixed at 1 and the remaining time at -1.0; use the overload below when position and index
 * are known.
 */
internal fun AdCuePoint.toAdBreakInfo(): AdBreakInfo {
    return AdBreakInfo(
        adBreakID = TEXT_VALUE_UNKNOWN,
        contentTimePosition = startTimeOffsetToAdBreakContentTimePosition(),
        adSequencePosition = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        remainingTimeMs = -1.0,
        durationMs = durationMs,
        totalAds = 1,
        adBreakIndex = defaultAdBreakIndex(),
    )
}

/**
 * Same fixed values as the overload above, but the caller supplies position and index instead of
 * deriving them from the offset.
 */
internal fun AdCuePoint.toAdBreakInfo(timePosition: AdContentTimePosition, adBreakIndex: Int): AdBreakInfo {
    return AdBreakInfo(
        adBreakID = TEXT_VALUE_UNKNOWN,
        contentTimePosition = timePosition,
        adSequencePosition = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        remainingTimeMs = -1.0,
        durationMs = durationMs,
        totalAds = 1,
        adBreakIndex = adBreakIndex,
    )
}

/**
 * Start offset and duration come from the given break, not this cue point; a null id becomes the
 * placeholder, a null skippable flag false.
 */
internal fun AdCuePoint.toAdInfo(adBreakInfo: AdBreakInfo): AdInfo {
    return AdInfo(
        adID = id ?: TEXT_VALUE_UNKNOWN,
        sequence = 1,
        adStartTimeOffsetMs = adBreakInfo.adBreakStartTimeOffsetMs,
        durationMs = adBreakInfo.durationMs,
        remainingTimeMs = -1.0,
        isSkippable = isSkippable ?: false,
        skipOffsetMs = skipOffsetMs,
        adBreakInfo = adBreakInfo,
    )
}
