package com.ixletor.vstb7.player.ad.cuepoint

/**
 * A data model representing an ad cue point.
 *
 * This serves as a more universal representation of an ad cue point with only the minimum required
 * properties.
 */
interface AdCuePoint {

    /**
     * The unique ID of the ad cue point.
     */
    val id: String?

    /**
     * The timestamp in milliseconds of the location of where this ad cue point is located in the timeline.
     *
     * A value of `0` marks a preroll and `-1` a postroll; any other value marks a midroll.
     */
    val startTimeOffsetMs: Double

    /**
     * The duration in milliseconds of this ad cue point.
     */
    val durationMs: Double

    /**
     * The title of this ad cue point.
     */
    val title: String?

    /**
     * `true` if the ad is skippable; otherwise, `false`.
     */
    val isSkippable: Boolean?

    /**
     * The timestamp in milliseconds that indicates when the ad can be skipped relative to the start time,
     * if the ad is skippable.
     */
    val skipOffsetMs: Double?
}
