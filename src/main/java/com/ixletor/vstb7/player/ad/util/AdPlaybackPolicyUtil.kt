package com.ixletor.vstb7.player.ad.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition

internal val policyLogger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("ADS_PLAYBACK_POLICY")
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    prefixCallSiteInfo(true)
}

/**
 * Calculate (lookup) the sum of all ad breaks durations prior to the provided position
 * @param contentPositionMs position in content where we want to know the durations sum (should be
 * greater than 0 to translate a value)
 * @param timeline ads timeline in milliseconds
 * @return the sum of all ad breaks durations prior (excluding the position if the position is the start of an ad break) the provided position, or
 * 0 when contentPositionMs is 0.
 */
fun findAdBreakDurationsPriorTo(contentPositionMs: Long, timeline: List<AdBreakInfo>): Long {
    // Zero returns 0 even with a preroll; any other value, negative included, starts from the
    // preroll duration.
    if (contentPositionMs == 0.toLong()) return 0L
    // Only the first preroll in the list is counted.
    var sum = findPrerollAdBreak(timeline)?.durationMs?.toLong() ?: 0L
    timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }.forEach { adBreak ->
        if (adBreak.adBreakStartTimeOffsetMs < contentPositionMs) {
            sum += adBreak.durationMs.toLong()
        }
    }

    return sum
}

/**
 * Calculate (lookup) the sum of all ad breaks durations prior to the provided position
 * @param playheadPositionMs playhead position in content where we want to know the durations sum (should be
 * greater than 0 to translate a value)
 * it translates both start positions prior to or complete previous ad breaks, current ad breaks already started and
 * is translated to content positions.
 * @param timeline ads timeline in milliseconds
 * @return the sum of all ad breaks durations prior (excluding the position if the position is the start of an ad break)
 * or all previous complete ad breaks plus the cumulative durations for the current ad break (if we are on an ad break).
 */
fun findAdBreakDurationsPriorToPlayheadPosition(playheadPositionMs: Long, timeline: List<AdBreakInfo>): Long {
    if (playheadPositionMs == 0.toLong()) return 0L
    var sum = findPrerollAdBreak(timeline)?.durationMs?.toLong() ?: 0L
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }.forEach { adBreak ->
        val adBreakStartTimeOffsetMs = adBreaksContentToStreamStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        // This logs whenever the stream start equals the content start, which happens for a
        // missing key and also for a break with no ad duration before it, such as a first midroll
        // without a preroll.
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        // Inclusive, so a break ending exactly at the playhead counts in full.
        if (adBreakStartTimeOffsetMs + adBreak.durationMs <= playheadPositionMs) {
            // Accumulate the durations for the complete previous ad breaks before the playheadPositionMs
            sum += adBreak.durationMs.toLong()
        } else {
            // Only reached when the break has not yet ended, so this adds the elapsed part of the
            // current break. Example: preroll 10000, break at stream 70000 lasting 30000, playhead
            // 85000 gives 10000 + 15000 = 25000.
            if (playheadPositionMs.toDouble() in adBreakStartTimeOffsetMs..(adBreakStartTimeOffsetMs + adBreak.durationMs)) {
                // Current ad is already started but not finished, add cumulative ad duration
                sum += playheadPositionMs - adBreakStartTimeOffsetMs.toLong()
            }
        }
    }

    return sum
}

/**
 * Fetches all ad breaks (pre-roll, mid-roll, post-roll) durations sum.
 * @param timeline list of [AdBreakInfo] to calculate the total duration
 * @return returns the sum of all ad breaks durations in milliseconds.
 */
fun findAllAdBreaksDuration(timeline: List<AdBreakInfo>): Long {
    // Every break in the list is counted, postroll included.
    return timeline.sumOf { it.durationMs.toLong() }
}

/**
 *  Looks up the first mid-roll ad break whose stream start position lies between [absolutePlayheadPositionMs]
 *  and [absolutePlayheadPositionMs] plus [lookAheadAdBreakStartPositionMs].
 *  @return returns that [AdBreakInfo], or null if no ad to schedule yet.
 */
internal fun findClosestMidrollAdBreakForPlayhead(
    absolutePlayheadPositionMs: Long,
    timeline: List<AdBreakInfo>,
    lookAheadAdBreakStartPositionMs: Long
): AdBreakInfo? {
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }.forEach { adBreakInfo ->
        val adBreakStartTimeOffsetMs: Long = (adBreaksContentToStreamStartPositionMapping[adBreakInfo.adBreakStartTimeOffsetMs]
            ?: adBreakInfo.adBreakStartTimeOffsetMs).toLong()
        if (adBreakStartTimeOffsetMs == adBreakInfo.adBreakStartTimeOffsetMs.toLong()) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreakInfo.adBreakStartTimeOffsetMs} " }
        }
        // Both ends are inclusive and the first match in list order wins, so the result is the
        // nearest break only when the timeline is sorted. Example: playhead 65000 with look-ahead
        // 5000 matches a break at stream 70000; a look-ahead of 0 matches only an exact start.
        if (absolutePlayheadPositionMs <= adBreakStartTimeOffsetMs && adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs + lookAheadAdBreakStartPositionMs) {
            return adBreakInfo
        }
    }

    return null
}

fun findFirstMidrollAdBreakStartPositionPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Double {
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in midrollAdBreaks) {
        val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        // Returns the first break in list order that ended strictly before the playhead or
        // contains it. A break ending exactly at the playhead passes neither test.
        if (adBreakStartTimeOffsetMs + adBreak.durationMs < absolutePlayheadPositionMs || adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakStartTimeOffsetMs + adBreak.durationMs) {
            return adBreakStartTimeOffsetMs
        }
    }

    return 0.0
}

/**
 * Find the last mid-roll ad break prior to the specified [absolutePlayheadPositionMs] position (playhead stream position
 * relative to the start of the timeline/live stream, including all ad breaks)
 * to be used when trying to resume playback, skipping the ad breaks the viewer already watched (using [watchedMidrollAdBreaks])
 * because we need to resume playback at the last unfinished, or yet unwatched ad break
 * @param absolutePlayheadPositionMs current absolute playhead stream position
 * @param timeline full ad timeline
 * @param watchedMidrollAdBreaks list of already watched mid-roll ad breaks to skip
 * @return the last unwatched mid-roll ad break start position - when [absolutePlayheadPositionMs] is within an ad break,
 * the position of that ad break counts too - prior to the [absolutePlayheadPositionMs] position, or 0.0 when there is none
 */
fun findLastMidrollAdBreakStartPositionPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>, watchedMidrollAdBreaks: List<AdBreakInfo>): Double {
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    val candidateAdBreaks = mutableListOf<Double>()
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in midrollAdBreaks) {
        // Watched breaks are matched by content start offset, not by stream position.
        if (watchedMidrollAdBreaks.none { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }) {
            val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
            if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
            }
            if (adBreakStartTimeOffsetMs + adBreak.durationMs < absolutePlayheadPositionMs || adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakStartTimeOffsetMs + adBreak.durationMs) {
                candidateAdBreaks.add(adBreakStartTimeOffsetMs)
            }
        }
    }
    return if (candidateAdBreaks.isNotEmpty()) {
        // Candidates follow list order, so the last one is the latest break only when the timeline
        // is sorted.
        candidateAdBreaks.last()
    } else {
        0.0
    }
}

internal fun findMidrollAdBreakEndPositionsAfter(
    absolutePlayheadPositionMs: Long,
    timeline: List<AdBreakInfo>,
    midrollAdBreaks: List<AdBreakInfo>,
    skipFirst: Boolean = false,
    skipLast: Boolean = false,
): List<Double> {
    val adBreaks = when {
        // When both flags are set only skipFirst applies, since the when takes the first true
        // branch.
        skipFirst -> midrollAdBreaks.filterIndexed { index, _ -> index > 0 } // skipping first item in the list (not necessarily the first ad in the timeline)
        skipLast -> midrollAdBreaks.filterIndexed { index, _ -> index < midrollAdBreaks.lastIndex } // skipping last item in the list (not necessarily the last ad in the timeline)
        else -> midrollAdBreaks
    }
    if (adBreaks.isEmpty()) return emptyList()
    val adBreakEndPositions = mutableListOf<Double>()
    // The mapping is built from the full timeline, so entries of midrollAdBreaks are expected to
    // come from it; a break not found there falls back to its content offset.
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in adBreaks) {
        val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        // Only breaks starting at or after the playhead are kept; a break already in progress is
        // left out.
        if (adBreakStartTimeOffsetMs >= absolutePlayheadPositionMs) {
            adBreakEndPositions.add(adBreakStartTimeOffsetMs + adBreak.durationMs)
        }
    }

    return adBreakEndPositions
}

fun findMidrollAdBreakEndPriorToIfInAdBreak(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Long {
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    for (adBreak in midrollAdBreaks) {
        val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        if (adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakStartTimeOffsetMs + adBreak.durationMs) {
            // Stream end of the break containing the playhead, truncated to whole milliseconds; 0L
            // is returned when the playhead is in no midroll.
            return (adBreakStartTimeOffsetMs + adBreak.durationMs).toLong()
        }
    }

    return 0L
}

fun findMidrollAdBreakStartPositionsPriorTo(
    absolutePlayheadPositionMs: Long,
    timeline: List<AdBreakInfo>,
    watchedMidrollAdBreaks: List<AdBreakInfo> = emptyList()
): List<Double> {
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    val candidateAdBreaks = mutableListOf<Double>()
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in midrollAdBreaks) {
        if (watchedMidrollAdBreaks.none { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }) {
            val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
            if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
            }
            // Includes the break containing the playhead; results keep list order.
            if (adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs) {
                candidateAdBreaks.add(adBreakStartTimeOffsetMs)
            }
        }
    }
    return candidateAdBreaks
}

fun findMidrollAdBreakStartPriorTo(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Long {
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    var result = 0L
    for (adBreak in midrollAdBreaks) {
        val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        // A break containing the playhead wins and stops the scan; otherwise the last break that
        // ended strictly before it is kept. 0L when neither applies, and a break ending exactly at
        // the playhead matches neither branch.
        if (adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakStartTimeOffsetMs + adBreak.durationMs) {
            result = adBreakStartTimeOffsetMs.toLong()
            break
        } else if (adBreakStartTimeOffsetMs + adBreak.durationMs < absolutePlayheadPositionMs) {
            result = adBreakStartTimeOffsetMs.toLong()
        }
    }

    return result
}

fun findMidrollAdBreaksAfter(
    absolutePlayheadInitialPositionMs: Long,
    absolutePlayheadTargetPositionMs: Long,
    timeline: List<AdBreakInfo>
): List<AdBreakInfo> {
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    val candidateAdBreaks = mutableListOf<AdBreakInfo>()
    val adBreaksStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in midrollAdBreaks) {
        val adBreakStartTimeOffsetMs = adBreaksStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        // Keeps breaks that contain the target or start after it, but only those starting before
        // the initial position. Example: initial 200000, target 50000, breaks at stream 70000 and
        // 160000 both qualify; with target 180000 and the second break lasting 20000, neither
        // does.
        if (adBreakStartTimeOffsetMs <= absolutePlayheadTargetPositionMs && absolutePlayheadTargetPositionMs < adBreakStartTimeOffsetMs + adBreak.durationMs
            || adBreakStartTimeOffsetMs > absolutePlayheadTargetPositionMs
        ) {
            if (adBreakStartTimeOffsetMs < absolutePlayheadInitialPositionMs) candidateAdBreaks.add(adBreak)
        }
    }

    return candidateAdBreaks
}

/**
 * First preroll in list order, or null when there is none.
 */
fun findPrerollAdBreak(timeline: List<AdBreakInfo>) = timeline.firstOrNull { it.contentTimePosition == AdContentTimePosition.PREROLL }

/**
 * Fetches the map of original ad breaks start offset position in content stream time (without counting any ad break duration)
 * as key and ad break start offset position from stream start position (including the content and ad breaks duration)
 * as value.
 *
 * @param timeline list of [AdBreakInfo] with the ad breaks start positions to map.
 * @return returns the map of original ad breaks start offset position in content stream time
 * as key and ad break start offset position from stream start position as value.
 */
fun getAdBreaksContentToStreamStartPositionMapping(timeline: List<AdBreakInfo>): Map<Double, Double> {
    val result = mutableMapOf<Double, Double>()
    var totalAdDuration = 0.0
    timeline.forEach { adBreak ->
        when (adBreak.contentTimePosition) {
            AdContentTimePosition.PREROLL -> {
                result[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs
                // Assigned, not added, so the running total starts from the preroll duration.
                totalAdDuration = adBreak.durationMs.toDouble()
            }

            AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                // Midroll and postroll starts are shifted by every ad duration seen earlier in
                // list order, so the timeline must be sorted by start. Example: preroll 10000 ms,
                // midrolls at 60000 (30000 ms) and 120000 (20000 ms) map 0 to 0, 60000 to 70000
                // and 120000 to 160000. A repeated start offset keeps the last value written.
                result[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs + totalAdDuration
                totalAdDuration += adBreak.durationMs // Current break duration that is added to next break start position mapping.
            }

            else -> {/*NO OP*/
            }
        }
    }

    return result
}

/**
 * Fetches the map of ad breaks start offset position from stream start position (including the content and ad breaks duration)
 * as key and ad break start offset position in content stream time (without counting any ad break duration)
 * as value.
 *
 * @param timeline list of [AdBreakInfo] with the ad breaks start positions to map.
 * @return returns the map of original ad breaks start offset position from stream start position
 * as key and ad break start offset position in content stream time as value.
 */
fun getAdBreaksStartPositionMapping(timeline: List<AdBreakInfo>): Map<Double, Double> {
    val result = mutableMapOf<Double, Double>()
    var totalAdDuration = 0.0
    timeline.forEach { adBreak ->
        when (adBreak.contentTimePosition) {
            AdContentTimePosition.PREROLL -> {
                result[adBreak.adBreakStartTimeOffsetMs] = adBreak.adBreakStartTimeOffsetMs
                totalAdDuration = adBreak.durationMs.toDouble()
            }

            AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                // Inverse of the content-to-stream mapping: with the same timeline as there, 70000
                // maps back to 60000 and 160000 to 120000. Keys are summed Doubles, so a lookup
                // only hits with the exact computed stream start.
                result[adBreak.adBreakStartTimeOffsetMs + totalAdDuration] = adBreak.adBreakStartTimeOffsetMs
                totalAdDuration += adBreak.durationMs // Current break duration that is added to next break start position mapping.
            }

            else -> {/*NO OP*/
            }
        }
    }

    return result
}

internal fun hasPrerollAdBreak(timeline: List<AdBreakInfo>) = findPrerollAdBreak(timeline) != null

fun isInAdBreak(absolutePlayheadPositionMs: Long, timeline: List<AdBreakInfo>): Boolean {
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    var result = false
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in midrollAdBreaks) {
        val adBreakStartTimeOffsetMs = adBreaksContentToStreamStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
        if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
            defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
        }
        // Half-open interval over midrolls only, so a playing preroll or postroll gives false.
        if (adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakStartTimeOffsetMs + adBreak.durationMs) {
            result = true
            break
        }
    }

    return result
}

/**
 * Like [findFirstMidrollAdBreakStartPositionPriorTo], skipping [watchedMidrollAdBreaks]: returns the start position of
 * the first unwatched mid-roll ad break that ends between [currentPlayheadPositionMs] and [absolutePlayheadPositionMs],
 * or that contains [absolutePlayheadPositionMs], or 0.0 when there is none.
 */
fun findFirstMidrollAdBreakStartPositionPriorTo(
    currentPlayheadPositionMs: Long,
    absolutePlayheadPositionMs: Long,
    timeline: List<AdBreakInfo>,
    watchedMidrollAdBreaks: List<AdBreakInfo>
): Double {
    val midrollAdBreaks: List<AdBreakInfo> = timeline.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
    val candidateAdBreaks = mutableListOf<Double>()
    val adBreaksContentToStreamStartPositionMapping = getAdBreaksContentToStreamStartPositionMapping(timeline)
    for (adBreak in midrollAdBreaks) {
        if (watchedMidrollAdBreaks.none { it.adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs }) {
            val adBreakStartTimeOffsetMs = adBreaksContentToStreamStartPositionMapping[adBreak.adBreakStartTimeOffsetMs] ?: adBreak.adBreakStartTimeOffsetMs
            if (adBreakStartTimeOffsetMs == adBreak.adBreakStartTimeOffsetMs) {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${adBreak.adBreakStartTimeOffsetMs} " }
            }
            val adBreakEndTimeOffsetMs = adBreakStartTimeOffsetMs + adBreak.durationMs
            // Example: current 50000, absolute 150000, a break at stream 70000 lasting 30000 ends
            // at 100000, inside the window, and gives 70000; the first match in list order is
            // returned.
            if ((adBreakEndTimeOffsetMs > currentPlayheadPositionMs && adBreakEndTimeOffsetMs < absolutePlayheadPositionMs)
                || adBreakStartTimeOffsetMs <= absolutePlayheadPositionMs && absolutePlayheadPositionMs < adBreakEndTimeOffsetMs
            ) {
                candidateAdBreaks.add(adBreakStartTimeOffsetMs)
            }
        }
    }

    return if (candidateAdBreaks.isNotEmpty()) {
        candidateAdBreaks.first()
    } else {
        0.0
    }
}
