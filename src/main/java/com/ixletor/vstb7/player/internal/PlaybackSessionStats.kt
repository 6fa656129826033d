package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.ad.cuepoint.defaultLogger
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation

/**
 * Tracks playback session statistics on top of the PlayerAdapter's stream information.
 * The session watch time is counted from the last live program start, so it resets
 * whenever a new live program begins.
 */

class PlaybackSessionStats {
    /**
     * Holds the last total play time passed in; null when the last stream information was null or
     * had no total.
     */
    private var totalPlayTimeMs: Long? = 0
    private var totalWatchedDurationOnProgramTransitionMs: Long = 0

    fun getUpdatedStreamInfo(streamInformation: StreamInformation?): StreamInformation? {
        totalPlayTimeMs = streamInformation?.totalPlayTimeMs
        // Watch time since the last live program start, e.g. total 90000 ms with a baseline of
        // 60000 ms gives 30000 ms; 0 when no total is known.
        val newSessionWatchTime = totalPlayTimeMs?.let { it - totalWatchedDurationOnProgramTransitionMs } ?: 0
        return streamInformation?.copy(programWatchedDurationMs = newSessionWatchTime)
    }

    fun onStreamTimelineTransition(
        streamTimelineEvent: StreamTimelineEvent, streamTimelineMetadata: StreamTimelineMetadata?,
    ) {
        // A program start without metadata leaves the baseline unchanged.
        if (streamTimelineMetadata != null && streamTimelineEvent == StreamTimelineEvent.LIVE_PROGRAM_START) {
            // Baseline is the total from the most recent getUpdatedStreamInfo call, or 0 if none
            // was known, so watch time restarts from zero.
            totalWatchedDurationOnProgramTransitionMs = totalPlayTimeMs ?: 0
            defaultLogger.info { "StreamInformation: LIVE_PROGRAM_START " }
        }
    }
}
