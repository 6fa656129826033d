package com.ixletor.vstb7.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

const val WEBVTT_HEADER: String = "WEBVTT"

const val WEBVTT_EXTENDED_TIME_FORMAT_PATTERN = "^(\\d{2}:\\d{2}:\\d{2}\\.\\d+)"
/**
 * The URL group must start its own line, because \s* may cross the line break after the end time.
 * A cue with settings after the end time, or with a non-http payload, is not matched.
 */
const val WEBVTT_EXTENDED_TIME_FORMAT = "(?m)^(\\d{2}:\\d{2}:\\d{2}\\.\\d+) +--> +(\\d{2}:\\d{2}:\\d{2}\\.\\d+)\\s*(^https?:\\/\\/.*)"
/**
 * An HH:MM:SS timing line fails this pattern at line start, so no cue is counted by both patterns.
 */
const val WEBVTT_TIME_FORMAT = "(?m)^(\\d{2}:\\d{2}\\.\\d+) +--> +(\\d{2}:\\d{2}\\.\\d+)\\s*(^https?:\\/\\/.*)"

const val WEBVTT_DOCUMENT_RETRIEVAL_FAILURE = 3585

val defaultWebVTTLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP_WEBVTT_UTILS")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

/**
 * Reads the first line and checks whether it starts with the WEBVTT file header
 * @return true if valid, false otherwise
 */
fun isWebVTTHeaderLine(webVTTThumbnailContent: String): Boolean {
    // Read the first line from the byte array content
    val firstLine = webVTTThumbnailContent.byteInputStream().bufferedReader().readLine()

    // Check if the first line contains the String
    return firstLine != null && firstLine.startsWith("WEBVTT")
}

/**
 * Returns true if any line of the content starts with a timestamp in the extended format like "01:00:00.021".
 */
fun isISOExtendedLocalTimeFormat(webVTTThumbnailContent: String): Boolean {
    val regexExtendedTimeFormatPattern = WEBVTT_EXTENDED_TIME_FORMAT_PATTERN.toRegex()

    var hasMatch = false
    webVTTThumbnailContent.byteInputStream().bufferedReader().forEachLine { line ->
        if (regexExtendedTimeFormatPattern.containsMatchIn(line)) {
            hasMatch = true
        }
    }

    return hasMatch
}

/**
 * Removes the gaps between thumbnail metadata entries by shifting all entries so that the timeline starts at 0
 * and every entry begins where the previous one ends.
 */
fun maybeCompactTimelineWithAds(timeline: List<WebVTTThumbnailMetadata>): List<WebVTTThumbnailMetadata> {
    val webVTTShiftedTimeline = mutableListOf<WebVTTThumbnailMetadata>()

    // Start from 0 to make all thumbnail URLs appear contiguous.
    var cumulativeThumbnailStartTime = 0L

    for (thumbnailMetadata in timeline) {
        val shiftedThumbnailStartTime = cumulativeThumbnailStartTime
        // Only each entry's duration is kept. For example, 10000..15000 and 20000..26000 become
        // 0..5000 and 5000..11000. Ranges are inclusive, so 5000 falls in both.
        val shiftedThumbnailEndTime = shiftedThumbnailStartTime + (thumbnailMetadata.thumbnailTimeRange.last - thumbnailMetadata.thumbnailTimeRange.first)

        webVTTShiftedTimeline.add(
            WebVTTThumbnailMetadata(
                shiftedThumbnailStartTime..shiftedThumbnailEndTime,
                thumbnailMetadata.thumbnailURL,
            ),
        )

        // Move forward our pointer for the next metadata entry.
        cumulativeThumbnailStartTime = shiftedThumbnailEndTime
    }

    return webVTTShiftedTimeline
}

/**
 * Parses time value formatted like 00:00:00.000 into milliseconds.
 *
 * @param time timestamp formatted in units of hours, minutes and seconds
 */
fun parseExtendedTimeStringFormatToMilliseconds(time: String): Long {
    val regexExtendedTimeDelimiters = arrayOf<String>(":", ".")
    // split takes literal delimiters, not regex. "01:02:03.500" gives 3600000 + 120000 + 3000 +
    // 500 = 3723500. The fraction is read as a whole number, so ".5" gives 5 ms.
    val timestampComponents = time.split(*regexExtendedTimeDelimiters)

    val hours = timestampComponents[0].toLong()
    val minutes = timestampComponents[1].toLong()
    val seconds = timestampComponents[2].toLong()
    val milliseconds = timestampComponents[3].toLong()

    val timeMilliseconds =
        TimeUnit.HOURS.toMillis(hours) +
            TimeUnit.MINUTES.toMillis(minutes) +
            TimeUnit.SECONDS.toMillis(seconds) +
            milliseconds

    return timeMilliseconds
}

/**
 * Parses time value formatted like 00:00.000 into milliseconds.
 *
 * @param time timestamp formatted in units of minutes and seconds
 */
fun parseTimeStringFormatToMilliseconds(time: String): Long {
    val regexTimeDelimiters = arrayOf<String>(":", ".")
    // "01:30.250" gives 60000 + 30000 + 250 = 90250.
    val timestampComponents = time.split(*regexTimeDelimiters)

    val minutes = timestampComponents[0].toLong()
    val seconds = timestampComponents[1].toLong()
    val milliseconds = timestampComponents[2].toLong()

    val timeMilliseconds =
        TimeUnit.MINUTES.toMillis(minutes) +
            TimeUnit.SECONDS.toMillis(seconds) +
            milliseconds

    return timeMilliseconds
}

/**
 * Finds the index using a binary search if [positionMs] is located anywhere in a timestamped [WebVTTThumbnailMetadata] list.
 * @param positionMs the player's current content position
 * @param thumbnails the WebVTTThumbnailMetadata list containing thumbnail URLs & timerange metadata
 * @return the matching index from thumbnails.
 * @return -1 if positionMs is out of bounds
 */
fun customBinarySearch(positionMs: Long, thumbnails: List<WebVTTThumbnailMetadata>): Int {
    // The list must be non-empty, since last() throws otherwise, and sorted by range end.
    if (thumbnails.last().thumbnailTimeRange.last < positionMs) return -1

    var right = thumbnails.size - 1
    var low = 0

    while (low <= right) {
        // ushr keeps the midpoint non-negative even if low + right overflows Int.
        val mid = (low + right) ushr 1
        // Traverse to the middle of the range, stores into mid
        if (thumbnails[mid].thumbnailTimeRange.last < positionMs) {
            low = mid + 1
        } else {
            right = mid - 1
        }
    }

    // The first entry whose range ends at or after positionMs, if it contains positionMs
    val candidate = right + 1
    if (candidate < thumbnails.size && positionMs in thumbnails[candidate].thumbnailTimeRange) return candidate

    // When positionMs falls in a gap or before the first entry, the nearest entry ending before it
    // is returned, or 0 if there is none. -1 is only returned past the end.
    return when (right) {
        // no entry ends before positionMs, so fall back to the first one
        -1 -> 0
        else -> right
    }
}

/**
 * Returns the matching thumbnail URL for the player's current content position.
 *
 * @param positionMs the player's current content position
 * @param thumbnails the WebVTTThumbnailMetadata list containing thumbnail URLs & timerange metadata
 * @return the matching thumbnail URL for the player's current content position.
 * @return null if WebVTTThumbnailMetadata list is out of bounds for the requested player position
 */
fun getThumbnailURL(positionMs: Long, thumbnails: List<WebVTTThumbnailMetadata>): String? {
    // This is a linear scan, so on a shared boundary the earlier entry wins. It returns null for
    // an empty list.
    return thumbnails.find { positionMs in it.thumbnailTimeRange }?.thumbnailURL
}
