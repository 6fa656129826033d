package com.ixletor.vstb7.util

/**
 * Represents the data for a thumbnail in a WebVTT cue.
 *
 * @property thumbnailTimeRange The time range that the thumbnail represents.
 * @property thumbnailURL The url of the thumbnail image.
 */
data class WebVTTThumbnailMetadata(
    val thumbnailTimeRange: LongRange,
    val thumbnailURL: String
)
