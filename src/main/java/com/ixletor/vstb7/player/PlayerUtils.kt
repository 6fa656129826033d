package com.ixletor.vstb7.player

import androidx.annotation.MainThread
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger

/**
 * Returns the window of the current media item in the player's timeline.
 * @param player ref EXO player - assumed not null
 * @return [Timeline.Window], or null if the timeline is empty
 */
@MainThread
public fun getLatestWindow(player: ExoPlayer): Timeline.Window? {
    val timelineTotal = player.currentTimeline
    defaultAdapterLogger.trace { "Is timeline empty ${timelineTotal.isEmpty}" }
    // An empty timeline has no window at any index, so reading one would fail; callers get null
    // instead.
    if (timelineTotal.isEmpty) {
        return null
    }
    // A new Window is filled on each call, so the result is not shared with later calls.
    return timelineTotal.getWindow(
        player.currentMediaItemIndex,
        Timeline.Window()
    )
}

/**
 * Check if the current window start time differs from the given latest window for a live, dynamic item.
 * @param exoPlayer ref EXO player - assumed not null
 * @return true if the current window startTimeMS differs from the latest window's
 */
@MainThread
public fun isPlayerInLivePlaybackMode(exoPlayer: ExoPlayer, latestWindow: Timeline.Window): Boolean {
    // Only a live, dynamic item has a window that can move, so anything else reports false.
    if (!(exoPlayer.isCurrentMediaItemLive && exoPlayer.isCurrentMediaItemDynamic)) {
        return false
    }
    val timelineTotal = exoPlayer.currentTimeline
    if (timelineTotal.isEmpty) {
        return false
    }
    val currentWindow = timelineTotal.getWindow(exoPlayer.currentMediaItemIndex, Timeline.Window())
    defaultAdapterLogger.trace { "Current window start time: ${currentWindow.windowStartTimeMs}" }
    defaultAdapterLogger.trace { "Latest window start time: ${latestWindow.windowStartTimeMs}" }
    return currentWindow.windowStartTimeMs != latestWindow.windowStartTimeMs
}
