package com.ixletor.vstb7.player.internal.exo.live

import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.model.LiveStreamMonitorConfiguration
import java.lang.ref.WeakReference

/**
 * The helper class provides functionality to restore the current window playback position.
 *
 * While the player is in live playback mode and the current window position or the buffered
 * percentage falls within the thresholds of the [liveStreamMonitorConfiguration],
 * the player is seeked to the default position of the current window.
 *
 * @property liveStreamMonitorConfiguration The [androidx.media3.exoplayer.ExoPlayer] position check configuration object.
 * @property exoPlayer The [androidx.media3.exoplayer.ExoPlayer] instance to check the position.
 * @property adapterLogger The Adapter Logger.
 *
 * @see isPlayerInLivePlaybackMode
 * @see getLatestWindow
 */
@UnstableApi
internal class BehindLiveWindowPositionMonitor(
    private val liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration,
    private val exoPlayer: WeakReference<ExoPlayer>,
    private val adapterLogger: Logger = defaultAdapterLogger
) {

    private var latestWindow: Timeline.Window? = exoPlayer.get()?.let { getLatestWindow(it) }
    /**
     * elapsedRealtime is monotonic and not affected by wall-clock changes.
     */
    var monitoringStartTimeStampMs: Long =
        SystemClock.elapsedRealtime() // Timestamp at which the monitoring started

    /**
     * Calculate the percentage of the current window position to the live edge position using the following formula
     *
     * Current Window Position to Live Edge Position Percentage = (Position Value / Live Edge Value) * 100
     *
     * @return The current live window percentage of the video.
     */
    @MainThread
    private fun calculateCurrentWindowPositionPercentage(): Int {
        // -1 means the percentage is unknown. It lies outside 0..threshold, so it never triggers a
        // restore by position.
        var currentLiveWindowPositionPercentage = -1

        val currentTimeline = exoPlayer.get()?.currentTimeline

        // Check if the Timeline is empty
        if (currentTimeline?.isEmpty() == true) {
            adapterLogger.trace { "Timeline is empty" }
            return currentLiveWindowPositionPercentage
        }

        val currentWindow =
            exoPlayer.get()?.run { currentTimeline?.getWindow(currentMediaItemIndex, Timeline.Window()) }
        val currentWindowLiveEdgePosition = currentWindow?.defaultPositionMs

        adapterLogger.trace { "Current window live edge position: $currentWindowLiveEdgePosition" }

        // Check if the value is 0 or C.TIME_UNSET
        if (currentWindowLiveEdgePosition == 0L || currentWindowLiveEdgePosition == C.TIME_UNSET) {
            return currentLiveWindowPositionPercentage
        }

        val currentPosition = exoPlayer.get()?.currentPosition

        adapterLogger.trace { "Current window position: $currentPosition" }

        if (currentPosition != null && currentWindowLiveEdgePosition != null) {
            // With a position of 30000 ms and a live edge of 120000 ms this gives 25. Positions
            // past the default position are capped at 100.
            currentLiveWindowPositionPercentage = Util.constrainValue(
                /* value = */ (currentPosition * 100 / currentWindowLiveEdgePosition).toInt(),
                /* min = */ 0,
                /* max = */ 100
            )
        }

        adapterLogger.trace { "Current window position to live edge position ratio: $currentLiveWindowPositionPercentage" }

        return currentLiveWindowPositionPercentage
    }

    /**
     * This event is used to determine if the current window position percentage and buffered position percentage are met
     * the specified threshold.
     *
     * @return true if current window position percentage and buffered position percentage are met with the specified threshold else false
     */
    private fun isCurrentWindowPositionLimitReached(): Boolean {
        val currentWindowPositionPercentage = calculateCurrentWindowPositionPercentage()

        // Both thresholds are inclusive percentages. A threshold of 10 restores when the position
        // is at or below 10% of the live edge.
        return if (currentWindowPositionPercentage in 0..liveStreamMonitorConfiguration.liveEdgePositionThreshold) {
            adapterLogger.trace { "Current window position reached the percentage threshold: ${liveStreamMonitorConfiguration.liveEdgePositionThreshold}" }

            true
        } else {
            val currentLiveWindowBufferedPosition = exoPlayer.get()?.bufferedPercentage

            adapterLogger.trace { "Current window percentage up to which data is buffered: $currentLiveWindowBufferedPosition" }

            // A null buffered percentage, when the player is gone, is never in the range, so this
            // returns false.
            if (currentLiveWindowBufferedPosition in 0..liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold) {
                adapterLogger.trace { "Current window position reached the ${liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold} buffered percentage threshold" }

                true
            } else {
                false
            }
        }
    }

    /**
     * Restores the current window playback position if the current media item is seekable.
     */
    private fun restoreCurrentWindowPlaybackPosition() {
        if (exoPlayer.get()?.isCurrentMediaItemSeekable == true) {
            adapterLogger.trace { "Seeking to default position" }

            exoPlayer.get()?.seekToDefaultPosition()
        }
    }

    /**
     * This event checks whether the current window position is as target window seekable position and restores it.
     */
    fun checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired() {
        adapterLogger.trace { "Live Window Position check started" }

        // latestWindow is not reassigned on this path, so a null window from construction stays
        // null.
        val previousWindow = latestWindow ?: return
        val currentLivePlayer = exoPlayer.get() ?: return

        // Check if the player is live
        val currentWindow = isPlayerInLivePlaybackMode(currentLivePlayer, previousWindow)

        // Update the latest window
        latestWindow = getLatestWindow(currentLivePlayer)

        if (currentWindow) { // Check if the player is in live playback mode
            adapterLogger.trace { "Player in LIVE playback mode" }

            if (isCurrentWindowPositionLimitReached()) {
                // For a live window the default position is normally at or near the live edge.
                restoreCurrentWindowPlaybackPosition()
            }
        } else {
            adapterLogger.trace { "Player NOT in LIVE playback mode" }
        }

    }
}
