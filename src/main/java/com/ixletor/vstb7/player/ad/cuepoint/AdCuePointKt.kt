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
 * Only exactly 0.0 is preroll and exactly -1.0 postroll; any other value, even another negative
 * one, is midroll.
 */
internal fun AdCuePoint.startTimeOffsetToAdBreakContentTimePosition(): AdContentTimePosition {
    return when (startTimeOffsetMs) {
        0.0 -> AdContentTimePosition.PREROLL
        -1.0 -> AdContentTimePosition.POSTROLL
        else -> AdContentTimePosition.MIDROLL
    }
}

/**
 * Preroll gets index 0 and postroll -1, while every midroll shares index 1.
 */
internal fun AdCuePoint.defaultAdBreakIndex(): Int {
    return when (startTimeOffsetMs) {
        0.0 -> 0
        -1.0 -> -1
        else -> 1
    }
}

/**
 * Uids are fixed at 1 and the end offset at -1.0; use the overload below when position and index
 * are known.
 */
internal fun AdCuePoint.toAdBreakInfo(): AdBreakInfo {
    return AdBreakInfo(
        adManagerType = TEXT_VALUE_UNKNOWN,
        contentTimePosition = startTimeOffsetToAdBreakContentTimePosition(),
        adBreakUid = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        adBreakEndTimeOffsetMs = -1.0,
        durationMs = durationMs,
        adUid = 1,
        adBreakIndex = defaultAdBreakIndex(),
    )
}

internal fun AdCuePoint.toAdBreakInfo(timePosition: AdContentTimePosition, adBreakIndex: Int): AdBreakInfo {
    return AdBreakInfo(
        adManagerType = TEXT_VALUE_UNKNOWN,
        contentTimePosition = timePosition,
        adBreakUid = 1,
        adBreakStartTimeOffsetMs = startTimeOffsetMs,
        adBreakEndTimeOffsetMs = -1.0,
        durationMs = durationMs,
        adUid = 1,
        adBreakIndex = adBreakIndex,
    )
}

/**
 * Timing comes from adBreakInfo, not the cue point; a null id becomes UNDEFINED and a null
 * skippable flag false.
 */
internal fun AdCuePoint.toAdInfo(adBreakInfo: AdBreakInfo): AdInfo {
    return AdInfo(
        adId = id ?: TEXT_VALUE_UNKNOWN,
        uid = 1,
        startTimeOffsetMs = adBreakInfo.adBreakStartTimeOffsetMs,
        durationMs = adBreakInfo.durationMs,
        endTimeOffsetMs = -1.0,
        isSkippable = isSkippable ?: false,
        skipTimeOffsetMs = skipOffsetMs,
        adBreakInfo = adBreakInfo,
    )
}
