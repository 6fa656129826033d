/*
 * Receives the stats that Media3's PlaybackStatsListener reports as each playback session ends,
 * folds them into one running total, logs that session's own time totals, and passes the running
 * total on to the ExoPlayerAdapter.
 */
package com.ixletor.vstb7.player.internal.exo.analytics

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter

import java.lang.ref.WeakReference

@UnstableApi
class ExoPlaybackStatsListener(exoPlayerAdapter: ExoPlayerAdapter, private val exoLogger: Logger) : PlaybackStatsListener.Callback {

    /**
     * Held weakly so this callback does not keep the adapter alive; once the adapter is collected,
     * stats are still merged but no longer forwarded.
     */
    private val exoAdapterWeakRef = WeakReference(exoPlayerAdapter)
    /**
     * Starts as EMPTY so the first merge yields just the first session's stats.
     */
    private var combinedPlaybackStats: PlaybackStats = PlaybackStats.EMPTY

    private fun getRelevantStreamInformationAsString(playbackStats: PlaybackStats): String =
            "Total play time = ${playbackStats.totalPlayTimeMs}\n" +
                    "Total paused time = ${playbackStats.totalPausedTimeMs}\n" +
                    "Total wait time = ${playbackStats.totalWaitTimeMs}\n" +
                    "Total rebuffer time = ${playbackStats.totalRebufferTimeMs}\n" +
                    "Total seek time = ${playbackStats.totalSeekTimeMs}\n"

    override fun onPlaybackStatsReady(eventTime: AnalyticsListener.EventTime, playbackStats: PlaybackStats) {
        combinedPlaybackStats = PlaybackStats.merge(playbackStats, combinedPlaybackStats)
        exoLogger.info { "Current playback stats: ${getRelevantStreamInformationAsString(playbackStats)}" }
        exoAdapterWeakRef.get()?.handlePlaybackStatsReady(combinedPlaybackStats)
    }

}
