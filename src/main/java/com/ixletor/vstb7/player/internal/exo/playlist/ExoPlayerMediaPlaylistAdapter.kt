/*
 * Implements playlist control over an ExoPlayer and mirrors each playlist change into an optional
 * DefaultPreloadManager that preloads items ranked by playlist index. buildExoPlayer creates the
 * preload manager, ranks the initial items and builds the player from the same components; it
 * returns null when no preload configuration was given. setPlayerContext then attaches the player
 * adapter, sets up IMA ads for initial items with ads configuration and adds those items to the
 * player. All calls go through nullable references: without a player, player calls do nothing and
 * queries return -1, false or null. dispose releases the preload manager.
 */
package com.ixletor.vstb7.player.internal.exo.playlist

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ShuffleOrder
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadManagerListener
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import java.util.concurrent.TimeUnit

const val EXO_PLAYLIST_ADAPTER_TAG = "EXO_PLAYLIST_ADAPTER"
/**
 * Created on first use. The tag lets this adapter's trace messages be filtered, and each line
 * carries call-site info.
 */
val defaultPlaylistAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().run {
        loggerWith {
            tag(EXO_PLAYLIST_ADAPTER_TAG)
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }
    }
}

@UnstableApi
public class ExoPlayerMediaPlaylistAdapter(
    val appContext: Context,
    val mediaPlaylistItems: List<MediaPlaylistItem>? = null,
    val preloadConfiguration: PlaylistPreloadConfiguration? = null
) : MediaPlaylistControllable {

    /**
     * Set by setPlayerContext. Until then, every player operation does nothing and every query
     * falls back to its no-player value.
     */
    private var exoPlayerAdapter: ExoPlayerAdapter? = null
    /**
     * Created only when at least one initial item has an ads configuration.
     */
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null

    /**
     * Created by buildExoPlayer only when preloadConfiguration is non-null. The playlist-changing
     * methods call it before the matching player call.
     */
    private var preloadManager: DefaultPreloadManager? = null

    /**
     * Only logs. When an item's media ID is empty, its URI is logged instead so the message still
     * identifies the item.
     */
    private val preloadManagerListener: PreloadManagerListener = object : PreloadManagerListener {
        override fun onCompleted(mediaItem: MediaItem) {
            if (mediaItem.mediaId.isNotEmpty()) {
                defaultPlaylistAdapterLogger.trace { "Media item with ID: ${mediaItem.mediaId} has completed preloading" }
            } else {
                defaultPlaylistAdapterLogger.trace { "Media item with ID: ${mediaItem.localConfiguration?.uri.toString()} has completed preloading" }
            }
        }

        // Preload failures are only traced; nothing is retried or removed here.
        override fun onError(exception: PreloadException) {
            defaultPlaylistAdapterLogger.trace { "Media item preloading exception occurred: ${exception.message}" }
        }
    }

    /**
     * Collects the ad request of each given item, skipping items without one, and wraps the player
     * adapter in an IMA adapter that gets those requests. Being a suspend function, it makes
     * setPlayerContext one too.
     */
    private suspend fun enableIMAAdsHandling(
        exoPlayerAdapter: ExoPlayerAdapter,
        imaMediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        val playlistAdRequests = imaMediaPlaylistItems.mapNotNull { it.adsConfiguration?.adRequest }
        exoPlayerIMAAdapter = ExoPlayerIMAAdapter(exoPlayerAdapter).apply {
            setPlaylistAdsContext(playlistAdRequests)
        }
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        // Preload ranking index is derived from the items the player currently holds
        val lastIndex = exoPlayerAdapter?.exoPlayer?.mediaItemCount?.minus(1) ?: -1
        // The item is placed one past the last index: three items (lastIndex 2) give 3. An
        // empty playlist gives 0.
        val insertionIndex = if (lastIndex >= 0) {
            lastIndex + 1
        } else {
            0
        }
        // With no player attached, lastIndex is -1, so the item is ranked 0 in the preload manager
        // while the player call below does nothing.
        preloadManager?.add(mediaItem, insertionIndex)
        exoPlayerAdapter?.exoPlayer?.addMediaItem(mediaItem)
    }

    /**
     * Ranks the new item with the same index it gets in the player.
     */
    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        val mediaItem = mediaPlaylistItem.toMediaItem()
        preloadManager?.add(mediaItem, index)
        exoPlayerAdapter?.exoPlayer?.addMediaItem(index, mediaItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        val mediaItems = mediaPlaylistItems.toMediaItems()
        // Read before addMediaItems so the count excludes the new items. With 3 items held, two
        // new ones are ranked 3 and 4; with no player, ranks start at 0.
        val startIndex = exoPlayerAdapter?.exoPlayer?.mediaItemCount ?: 0
        mediaItems.forEachIndexed {
                // Each item is ranked by its position after the items the player already holds.
                index, mediaItem ->
            preloadManager?.add(mediaItem, startIndex + index)
        }
        exoPlayerAdapter?.exoPlayer?.addMediaItems(mediaItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        val mediaItems = mediaPlaylistItems.toMediaItems()
        // Ranks follow the insertion point: inserting three items at index 1 ranks them 1, 2 and
        // 3.
        mediaItems.forEachIndexed {
                position, mediaItem ->
            preloadManager?.add(mediaItem, position + index)
        }
        exoPlayerAdapter?.exoPlayer?.addMediaItems(index, mediaItems)
    }

    /**
     * Returns null, and leaves preloadManager null, when preloadConfiguration is null. Otherwise
     * the preload manager gets the given load control, source factory, renderers, bandwidth meter
     * and a factory that always returns the same track selector.
     */
    internal fun buildExoPlayer(
        bandwidthMeter: BandwidthMeter,
        loadControl: LoadControl,
        mediaSourceFactory: MediaSource.Factory,
        renderersFactory: RenderersFactory,
        trackSelector: TrackSelector,
        exoPlayerBuilder: ExoPlayer.Builder
    ): ExoPlayer? {
        return preloadConfiguration?.let { playlistPreloadConfiguration ->
            val preloadManagerBuilder = DefaultPreloadManager.Builder(
                appContext,
                DefaultPreloadControl(playlistPreloadConfiguration)
            )
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .setRenderersFactory(renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelectorFactory { _ ->
                    trackSelector
                }
            // The listener is attached right after building so the initial items' preload
            // completions and errors are traced.
            preloadManager = preloadManagerBuilder.build()
            preloadManager?.addListener(preloadManagerListener)
            mediaPlaylistItems?.let {
                // Initial items are only ranked here, 0 to n-1 in list order; they reach the
                // player later, in setPlayerContext.
                it.forEachIndexed { index, mediaPlaylistItem ->
                    preloadManager?.add(mediaPlaylistItem.toMediaItem(), index)
                }
                // Ranking is refreshed after all initial items are added, and after the current
                // index is set, in the same order as setCurrentPlayingIndex.
                preloadManager?.setCurrentPlayingIndex(playlistPreloadConfiguration.currentPlayingIndex)
                preloadManager?.invalidate()
            }
            // Builds the player through the preload manager's builder so it uses the components
            // set on that builder above.
            preloadManagerBuilder.buildExoPlayer(exoPlayerBuilder)
        }
    }

    /**
     * Resets the preload manager before clearing the player's items, so both end up empty
     * together.
     */
    override fun clearMediaPlaylist() {
        preloadManager?.reset()
        exoPlayerAdapter?.exoPlayer?.clearMediaItems()
    }

    /**
     * Releases only the preload manager; the player is not released here.
     */
    internal fun dispose() {
        preloadManager?.release()
    }

    /**
     * Null without an attached player. Otherwise it is a new list converted from each item the
     * player holds, empty when the player holds none.
     */
    override val allMediaPlaylistItems: List<MediaPlaylistItem>? get() {
        val allMediaItems = mutableListOf<MediaItem>()
        exoPlayerAdapter?.exoPlayer?.let { exoPlayer ->
            for (mediaItemIndex in 0 until exoPlayer.mediaItemCount) {
                allMediaItems.add(exoPlayer.getMediaItemAt(mediaItemIndex))
            }
            return allMediaItems.toMediaPlaylistItems()
        }
        return null
    }

    override val currentMediaPlaylistItem: MediaPlaylistItem? get() {
        return exoPlayerAdapter?.exoPlayer?.currentMediaItem?.toMediaPlaylistItem()
    }

    /**
     * -1 without an attached player.
     */
    override val currentMediaPlaylistItemIndex: Int get() {
        return exoPlayerAdapter?.exoPlayer?.currentMediaItemIndex  ?: -1
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.toMediaPlaylistItem()
    }

    /**
     * Returns -1, not 0, without an attached player, so an empty playlist and a missing player can
     * be told apart.
     */
    override val mediaPlaylistItemCount: Int get() {
        return exoPlayerAdapter?.exoPlayer?.mediaItemCount ?: -1
    }

    /**
     * Both this and previousMediaPlaylistItemIndex give -1 without a player.
     */
    override val nextMediaPlaylistItemIndex: Int get() {
        return exoPlayerAdapter?.exoPlayer?.nextMediaItemIndex ?: -1
    }

    override val previousMediaPlaylistItemIndex: Int get() {
        return exoPlayerAdapter?.exoPlayer?.previousMediaItemIndex ?: -1
    }

    /**
     * Ignores a null item. Otherwise it converts the item and the Exo reason to a trigger code and
     * forwards both to the adapter's listener as auxiliary event 211.
     */
    internal fun handleMediaItemTransition(mediaItem: MediaItem?, @Player.MediaItemTransitionReason reason: Int) {
        mediaItem?.let {
            val mediaPlaylistItemTransitionInfo = MediaPlaylistItemTransitionInfo(
                mediaItem.toMediaPlaylistItem(),
                getMediaPlaylistItemTransitionTrigger(reason)
            )
            exoPlayerAdapter?.listener?.onAuxiliaryEvent(
                211,
                mediaPlaylistItemTransitionInfo
            )
        }
    }

    /**
     * Both has-next and has-previous give false without a player.
     */
    override fun hasNextMediaPlaylistItem(): Boolean {
        return exoPlayerAdapter?.exoPlayer?.hasNextMediaItem() ?: false
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return exoPlayerAdapter?.exoPlayer?.hasPreviousMediaItem() ?: false
    }

    /**
     * Looks the item up before the move, while currentIndex still points at it, and adds it to the
     * preload manager with newIndex as its rank; then the player moves it.
     */
    override fun moveMediaPlaylistItem(
        currentIndex: Int,
        newIndex: Int
    ) {
        exoPlayerAdapter?.exoPlayer?.getMediaItemAt(currentIndex)?.let {
            preloadManager?.add(it, newIndex)
        }
        exoPlayerAdapter?.exoPlayer?.moveMediaItem(currentIndex, newIndex)
    }

    /**
     * The item is fetched before removal because afterwards the index points at the following
     * item.
     */
    override fun removeMediaPlaylistItem(index: Int) {
        exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.let {
            preloadManager?.remove(it)
        }
        exoPlayerAdapter?.exoPlayer?.removeMediaItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        // toIndex is exclusive: fromIndex 1 and toIndex 3 cover items 1 and 2. All lookups finish
        // before the player removes anything, so the indices stay valid during the loop.
        val itemsRange = fromIndex until toIndex
        for (index in itemsRange) {
            exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.let {
                preloadManager?.remove(it)
            }
        }
        exoPlayerAdapter?.exoPlayer?.removeMediaItems(fromIndex, toIndex)
    }

    /**
     * The old item leaves the preload manager while it is still at index, and the new one is
     * ranked with that same index.
     */
    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerAdapter?.exoPlayer?.getMediaItemAt(index)?.let {
            preloadManager?.remove(it)
        }
        val newMediaItem = mediaPlaylistItem.toMediaItem()
        preloadManager?.add(newMediaItem, index)
        exoPlayerAdapter?.exoPlayer?.replaceMediaItem(index, newMediaItem)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayerAdapter?.exoPlayer?.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToNextMediaPlaylistItem() {
        exoPlayerAdapter?.exoPlayer?.seekToNextMediaItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        exoPlayerAdapter?.exoPlayer?.seekToPreviousMediaItem()
    }

    /**
     * invalidate follows so the preload manager re-evaluates its targets against the new current
     * index; buildExoPlayer uses the same order.
     */
    override fun setCurrentPlayingIndex(index: Int) {
        preloadManager?.setCurrentPlayingIndex(index)
        preloadManager?.invalidate()
    }

    /**
     * Reset comes first, so the only ranked item is the new one at 0, matching the one-item
     * playlist the player gets.
     */
    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val newMediaItem = mediaPlaylistItem.toMediaItem()
        preloadManager?.reset()
        preloadManager?.add(newMediaItem, 0)
        exoPlayerAdapter?.exoPlayer?.setMediaItem(newMediaItem)
    }

    /**
     * Items with any ads configuration enable IMA before the initial items reach the player. All
     * initial items, with or without ads, are then added in list order.
     */
    internal suspend fun setPlayerContext(exoPlayerAdapter: ExoPlayerAdapter) {
        this.exoPlayerAdapter = exoPlayerAdapter
        mediaPlaylistItems?.let { playlistItems ->
            playlistItems.filter { mediaPlaylistItem ->
                mediaPlaylistItem.adsConfiguration?.let {
                    true
                } ?: false
            }.also { imaMediaPlaylistItems ->
                if (imaMediaPlaylistItems.isNotEmpty()) {
                    enableIMAAdsHandling(exoPlayerAdapter, imaMediaPlaylistItems)
                }
            }
            this.exoPlayerAdapter?.exoPlayer?.addMediaItems(playlistItems.toMediaItems())
        }
        preloadConfiguration?.let { playlistPreloadConfiguration ->
            val preloadDurationUs = TimeUnit.MILLISECONDS.toMicros(playlistPreloadConfiguration.preloadingDurationMs)
            this.exoPlayerAdapter?.exoPlayer?.setPreloadConfiguration(
                ExoPlayer.PreloadConfiguration(preloadDurationUs)
            )
        }
    }

    /**
     * With repeat off, repeatTimeline is ignored. With repeat on, true repeats the whole list and
     * false repeats the current item.
     */
    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        if (enableRepeatMode) {
            if (repeatTimeline) {
                exoPlayerAdapter?.exoPlayer?.repeatMode = Player.REPEAT_MODE_ALL
            } else {
                exoPlayerAdapter?.exoPlayer?.repeatMode = Player.REPEAT_MODE_ONE
            }
        } else {
            exoPlayerAdapter?.exoPlayer?.repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    /**
     * Disabling only turns shuffle off. Enabling without shuffledIndices keeps the player's
     * current shuffle order; with indices, they become the new order.
     */
    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        if (enableShuffleMode) {
            exoPlayerAdapter?.exoPlayer?.shuffleModeEnabled = true
            shuffledIndices?.let {
                val defaultShuffleOrder = ShuffleOrder.DefaultShuffleOrder(it, randomSeed ?: 1234567890L)  // Fixed seed when none is given
                exoPlayerAdapter?.exoPlayer?.setShuffleOrder(defaultShuffleOrder)
            }
        } else {
            exoPlayerAdapter?.exoPlayer?.shuffleModeEnabled = false
        }
    }

}
