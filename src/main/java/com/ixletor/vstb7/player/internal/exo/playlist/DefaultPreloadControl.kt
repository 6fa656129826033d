/*
 * Tells a DefaultPreloadManager what to preload for each registered item, where the Int ranking is
 * the index that the playlist adapter passes to add.
 */
package com.ixletor.vstb7.player.internal.exo.playlist

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration

@UnstableApi
internal class DefaultPreloadControl (val preloadConfiguration : PlaylistPreloadConfiguration) :
    TargetPreloadStatusControl<Int, DefaultPreloadManager.PreloadStatus> {
    /**
     * Never returns null, so every ranked item gets a target: a specified range built from the
     * ranking value and the configured preloadingDurationMs.
     */
    override fun getTargetPreloadStatus(rankingData: Int): DefaultPreloadManager.PreloadStatus? {
        return DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(rankingData.toLong(), preloadConfiguration.preloadingDurationMs)
    }
}
