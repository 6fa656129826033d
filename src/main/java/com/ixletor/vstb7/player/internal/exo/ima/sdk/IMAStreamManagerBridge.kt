package com.ixletor.vstb7.player.internal.exo.ima.sdk

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint

/**
 * Bridges the IMA stream manager calls.
 */
internal interface IMAStreamManagerBridge {

    /**
     * Replaces the ad tag parameters.
     */
    fun replaceAdTagParameters(adTagParameters: Map<String, String>)

    /**
     * Convert a time from stream to content time.
     *
     * @param streamTimeMs the time in the stream to convert to content time in milliseconds
     * @return the content time for the particular stream time in milliseconds
     */
    fun getContentTimeForStreamTimeMs(streamTimeMs: Long): Long

    /**
     * Convert a time from content to stream time.
     *
     * @param contentTimeMs The value is milliseconds at which the content we want to convert is scheduled.
     * @return the position in the stream for the particular content (VOD) position in milliseconds
     */
    fun getStreamTimeForContentTimeMs(contentTimeMs: Long): Long

    /**
     * Returns the cue points.
     */
    fun getCuePoints(): List<AdCuePoint>

    /**
     * Returns the previous cue point for a given stream time.
     *
     * @param streamTimeMs The stream time to get the previous cue point for, in milliseconds.
     * @return The previous cue point for the specified time in stream, or `null` if there is none.
     */
    fun getPreviousCuePointForStreamTimeMs(streamTimeMs: Long): AdCuePoint?
}
