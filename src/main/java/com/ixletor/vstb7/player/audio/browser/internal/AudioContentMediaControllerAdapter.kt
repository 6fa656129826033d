/*
 * Drives audio playback that runs in a separate media session service, through one shared
 * MediaBrowser. PlayerAdapter calls become Media3 controller calls, and Media3 player callbacks go
 * back to listeners as numbered events. Construction starts an asynchronous connection. Until the
 * browser arrives, activateAdapter is stored as a closure and load() only sets a flag; both replay
 * once the connection completes, activation first. Commands are posted to the browser's
 * application looper, and getters called from other threads block up to five seconds on a
 * CountDownLatch. From each READY state a self-reposting main-looper runnable reports progress,
 * stream and network information every second, until ENDED or destroy() removes it.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.service.util.ServiceResolver
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.PlayerEvent
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.playlist.getMediaPlaylistItemTransitionTrigger
import com.ixletor.vstb7.player.internal.exo.playlist.toIncludeMetadataConfiguration
import com.ixletor.vstb7.player.internal.exo.playlist.toMediaItem
import com.ixletor.vstb7.player.internal.exo.playlist.toMediaPlaylistItem
import com.ixletor.vstb7.player.internal.exo.playlist.toMediaPlaylistItems
import com.ixletor.vstb7.player.internal.exo.util.createDownloadMediaItem
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.TrackVariantInfo.Type
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.getApplicationContext
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlin.properties.Delegates

private const val THREAD_SYNC_TIMEOUT = 5L
private const val AUDIO_MEDIA_CONTROLLER_ADAPTER_TAG = "AUDIO_MEDIA_CONTROLLER_ADAPTER"

/**
 * Created on first use and shared by the adapter, its inner listeners and the offline item lookup.
 * Every line carries this tag and is prefixed with call-site information.
 */
internal val audioMediaControllerAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_MEDIA_CONTROLLER_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

private const val MIN_PLAYBACK_RATE = 0.0f

private const val MAX_PLAYBACK_RATE = 1.0f

/**
 * [PlayerAdapter] implementation that drives playback through a [MediaBrowser] connected to the
 * audio content library service.
 */
@UnstableApi
internal class AudioContentMediaControllerAdapter : PlayerAdapter {

    /**
     * Holds one adapter per process. The adapter owns the browser connection, so every new
     * instance opens its own connection to the service.
     */
    companion object {

        /**
         * Volatile so that a thread reading outside the lock in getInstance sees an instance that
         * another thread has fully published.
         */
        @Volatile
        private var INSTANCE: AudioContentMediaControllerAdapter? = null

        /**
         * Double-checked locking. The unsynchronized read serves the common case. The second read
         * inside the lock stops two racing threads from each building an adapter, which would
         * start two connections.
         */
        fun getInstance(): AudioContentMediaControllerAdapter {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AudioContentMediaControllerAdapter().also { INSTANCE = it }
            }
        }

        /**
         * Releases the browser, stops the progress loop and cancels the coroutine scope, then
         * clears the singleton. A cancelled scope cannot launch again, so the next getInstance
         * builds a fresh adapter and reconnects.
         */
        fun destroy() {
            INSTANCE?.releaseMediaBrowser()
            INSTANCE = null
        }
    }

    /**
     * Runs the coroutine that awaits the connection. It is cancelled in releaseMediaBrowser, and
     * this adapter cannot launch on it again after that.
     */
    private val mainScope: CoroutineScope = MainScope()
    /**
     * Assigned through initializeMediaBrowser during init. The future is kept so
     * releaseMediaBrowser can release it whether or not the connection ever completed.
     */
    private lateinit var mediaBrowserFuture: ListenableFuture<MediaBrowser>

    /**
     * Null until the connection future succeeds, and it stays null if the future fails. While it
     * is null, runOnApplicationLooper drops every command and every getter returns its default.
     */
    private var mediaBrowser: MediaBrowser? = null
    /**
     * Set once, after the browser has connected and the stored activation has run. The observer
     * then replays a load() that arrived before the connection. It fires on every assignment, but
     * only a true value with a waiting load does anything.
     */
    private var isMediaBrowserConnected: Boolean by Delegates.observable(false) { _, _, isConnected ->
        // Load the items that were requested before the connection was established
        if (isConnected && isPlayerLoadAwaiting) {
            loadMediaItems()
        }
    }
    /**
     * Set by seek, seekBack, seekForward and seekToLiveEdge, and cleared on the next STATE_READY,
     * which then sends event 109 to CorePlayer listeners. If no seek actually happens, the flag
     * stays set until that next READY.
     */
    private var isPlayerSeekPending: Boolean = false
    /**
     * Holds only the latest activateAdapter call made before the browser existed. An earlier
     * stored call is overwritten, not queued.
     */
    private var pendingActivation: (() -> Unit)? = null

    /**
     * Receives custom commands from the session that carry stream and network information.
     */
    private val mediaBrowserListener: MediaBrowserLifecycleListener = MediaBrowserLifecycleListener()
    /**
     * Turns Media3 player callbacks into listener events. It is attached to the browser only after
     * the connection completes.
     */
    private val mediaBrowserPlayerListener: MediaBrowserPlayerListener = MediaBrowserPlayerListener()

    /**
     * Set by load() when it is called before the connection. loadMediaItems clears it only when
     * the local queue has at least one item.
     */
    private var isPlayerLoadAwaiting: Boolean = false
    /**
     * One-shot flags that make maybeIncrementalSeek or maybeSeek use the browser's seekForward or
     * seekBack instead of a position seek. Each flag is cleared before its seek is issued.
     */
    private var isIncrementalSeekForward: Boolean = false
    private var isIncrementalSeekBack: Boolean = false

    @Deprecated("Use adSessionId instead")
    override var streamId: String? = null

    override var repeatPlaybackOnStreamEnd: Boolean = false

    /**
     * Held weakly so the singleton adapter does not keep players alive. A listener gets events
     * only while something else references it. Cleared references stay in the list and are
     * skipped.
     */
    private val listeners: MutableList<WeakReference<PlayerAdapter.Listener>> = mutableListOf()
    /**
     * Local queue filled by activateAdapter and drained one item per loadMediaItems call. It is
     * separate from the browser's own playlist, which the add, remove and move methods change
     * directly.
     */
    private val mediaPlaylistItems = mutableListOf<MediaPlaylistItem>()

    override var mediaSession: MediaSession? = null

    /**
     * Replaced by STREAM_INFO_CHANGED custom commands and by PlaybackSessionStats results. It is
     * pushed to listeners on every progress tick.
     */
    private var streamInformation: StreamInformation = StreamInformation()
    private var networkInformation: NetworkInformation = NetworkInformation()

    /**
     * Main-looper handler that runs the progress loop. It is separate from the browser's
     * application looper, which command execution uses.
     */
    private val audioUIHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Posting this runnable starts the one-second loop. Only startPlaybackProgressNotifier posts
     * it, and it always removes an earlier copy first.
     */
    private val playbackProgressNotifier: Runnable = AudioProgressNotifier(
        handler = audioUIHandler,
        updateIntervalInMillis = TimeUnit.SECONDS.toMillis(1)
    )

    /**
     * Connecting starts as soon as the singleton is built. The coroutine is dispatched through
     * Dispatchers.Main, so its body runs after the constructor has returned and every property is
     * initialized.
     */
    init {
        initializeMediaBrowser(getApplicationContext())
    }

    /**
     * Replaced as a whole by activateAdapter. setMediaPlaylistItem reads the start position from
     * it, and maybeIncrementalSeek reads the seek increments.
     */
    override var playbackProperties: PlaybackProperties = PlaybackProperties()

    /**
     * Activates this adapter with a listener, an initial list of playable [MediaPlaylistItem]s and the
     * [PlaybackProperties] to use. The items are loaded by [load].
     *
     * @param listener Listener to be notified about player events
     * @param mediaPlaylistItems List of items that can be played by this adapter
     * @param playbackProperties controls the player configurations such as preference while picking tracks, playback rate etc
     * @param playerNotificationProperties Notification properties sent to the media session
     */
    fun activateAdapter(
        listener: PlayerAdapter.Listener?,
        mediaPlaylistItems: List<MediaPlaylistItem>?,
        playbackProperties: PlaybackProperties,
        playerNotificationProperties: PlayerNotificationProperties? = null,
    ) {
        // Before the browser is connected the activation waits, and runs once it connects.
        if (mediaBrowser == null) {
            // The closure captures every argument. It is invoked after the connection, when
            // mediaBrowser is non-null, so the replayed call goes on to the code below.
            pendingActivation = { activateAdapter(listener, mediaPlaylistItems, playbackProperties, playerNotificationProperties) }
            return
        }
        // Listeners and items are appended, not replaced, so each activation adds to the earlier
        // ones. The properties and notification command, however, reflect only the latest call.
        runOnApplicationLooper {
            listener?.let { playerAdapterListener ->
                // add a new listener
                this.listeners.add(
                    WeakReference(playerAdapterListener)
                )
            }
            mediaPlaylistItems?.let {
                // Add a new item to the playback list
                this.mediaPlaylistItems.addAll(it)
            }
            // Replaces any earlier properties.
            this.playbackProperties = playbackProperties.copy(
            )

            mediaBrowser?.let { mediaBrowser ->
                playerNotificationProperties?.let {
                    // The notification properties go as a Parcelable, keyed by the action name, in
                    // both the command extras and the arguments. The result future of
                    // sendCustomCommand is not read.
                    val playerNotificationBundle = Bundle().apply {
                        putParcelable(
                            "PLAYER_NOTIFICATION_PROPERTIES_ACTION",
                            playerNotificationProperties
                        )
                    }
                    val customCommand = SessionCommand(
                        "PLAYER_NOTIFICATION_PROPERTIES_ACTION",
                        playerNotificationBundle
                    )
                    mediaBrowser.sendCustomCommand(
                        customCommand,
                        playerNotificationBundle
                    )
                }
            }
        }
    }

    /**
     * Loads the playlist items when the media browser is connected, otherwise defers loading
     * until the connection is established
     */
    override fun load() {
        if (isMediaBrowserConnected) {
            audioMediaControllerAdapterLogger.trace {
                "Is MediaBrowser Connected $isMediaBrowserConnected"
            }
            loadMediaItems()
        } else {
            // Wait until MediaBrowserService is connected
            isPlayerLoadAwaiting = true
        }
    }

    /**
     * Loads the first pending [MediaPlaylistItem] and starts playback when ready.
     */
    internal fun loadMediaItems() {
        // Loads only the first queued item. setMediaPlaylistItem makes it the browser's whole
        // playlist, and the item leaves the local queue; later items wait for another call. An
        // empty queue changes nothing and leaves isPlayerLoadAwaiting as it was.
        runOnApplicationLooper {
            if (mediaPlaylistItems.isNotEmpty()) {
                isPlayerLoadAwaiting = false

                val mediaPlaylistItem = mediaPlaylistItems.first()
                // This already runs on the application looper, so the runOnApplicationLooper
                // inside setMediaPlaylistItem runs inline. The item is therefore set before
                // prepare is called.
                setMediaPlaylistItem(mediaPlaylistItem)
                mediaPlaylistItems.removeAt(0)
                mediaBrowser?.prepare()
                // Playback starts once the browser reaches READY, and that READY state also starts
                // the progress loop through notifyRendererStarted.
                mediaBrowser?.playWhenReady = true
            }
        }
    }

    /**
     * Called on every STATE_READY. It restarts the one-second loop and sends one progress event at
     * once, so listeners do not wait a full interval.
     */
    private fun notifyRendererStarted() {
        startPlaybackProgressNotifier()
        notifyCurrentPlaybackProgress()
    }

    /**
     * The browser is the receiver here, so isCurrentMediaItemSeekable, seekForward, seekBack and
     * seekTo resolve to the browser's members, not this adapter's overrides. Nothing happens when
     * the current item is not seekable.
     */
    private fun maybeSeek(seekPositionMs: Long) {
        mediaBrowser?.run {
            if (isCurrentMediaItemSeekable) {
                when {
                    // seek() never sets these flags. They are true here only when an earlier
                    // seekForward or seekBack ran while the item was not seekable, and then they
                    // override the requested position.
                    isIncrementalSeekForward -> {
                        isIncrementalSeekForward = false
                        seekForward()
                    }

                    isIncrementalSeekBack -> {
                        isIncrementalSeekBack = false
                        seekBack()
                    }

                    else -> {
                        seekTo(seekPositionMs)
                    }
                }
                audioMediaControllerAdapterLogger.trace {
                    "Start seeking"
                }
            }
        }
    }

    /**
     * The browser is the receiver, so duration, currentPosition and the seek calls belong to the
     * browser. With no increment configured for the chosen direction, the flag is still cleared
     * but no seek is issued.
     */
    private fun maybeIncrementalSeek() {
        mediaBrowser?.run {
            if (isCurrentMediaItemSeekable) {
                when {
                    isIncrementalSeekForward -> {
                        isIncrementalSeekForward = false
                        // If no preferred increment is configured, no seek is made, though event 108
                        // was already sent by the caller. Example: duration 60000, position 55000, increment
                        // 10000 leaves 5000 remaining, which is not greater than 10000, so the
                        // player seeks to 60000.
                        playbackProperties.preferredSeekForwardIncrementMs?.let { seekIncrementMs ->
                            if (duration - currentPosition > seekIncrementMs) {
                                seekForward()
                            } else {
                                // Seek to the end of the current media
                                seekTo(duration)
                            }
                        }
                    }

                    isIncrementalSeekBack -> {
                        isIncrementalSeekBack = false
                        // Example: at position 4000 with a back increment of 10000, 4000 is not
                        // greater than 10000, so the player seeks to 0. At position 25000 the
                        // browser's seekBack is used.
                        playbackProperties.preferredSeekBackIncrementMs?.let { seekBackIncrementMs ->
                            if (currentPosition > seekBackIncrementMs) {
                                seekBack()
                            } else {
                                // Seek back to the start of the current media
                                seekTo(0L)
                            }
                        }
                    }
                }
                audioMediaControllerAdapterLogger.trace {
                    "Start seeking"
                }
            }
        }
    }

    /**
     * Utility function to execute logic on the application thread of the MediaBrowser.
     * The logic is posted when called from another thread and skipped while no MediaBrowser is available
     */
    private fun runOnApplicationLooper(logic: () -> Unit) {
        // Work posted from another thread runs later, so the caller returns before the browser
        // call happens. Work called on the looper's own thread runs inline, which keeps nested
        // calls in order.
        mediaBrowser?.let { controller ->
            val applicationLooper = controller.applicationLooper
            if (Thread.currentThread() != applicationLooper.thread) {
                Handler(applicationLooper).post(logic)
            } else {
                logic()
            }
        }
    }

    /**
     * Only sends event 110 to listeners. The browser connection stays open, because it belongs to
     * the singleton and only destroy() releases it.
     */
    override fun dispose() {
        forEachPlayerListener {
            it.onEvent(110)
        }
    }

    private fun releaseMediaBrowser() {
        // releaseFuture cancels a connection that is still pending or releases a connected
        // browser, so this works at any stage of the connection.
        MediaController.releaseFuture(mediaBrowserFuture)
        stopPlaybackProgressNotifier()
        mainScope.cancel()
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        runOnApplicationLooper {
            // The item is resolved to its downloaded or streaming form on the looper, then
            // appended to the browser's playlist. The local activation queue is not touched.
            mediaBrowser?.addMediaItem(resolveMediaItem(mediaPlaylistItem))
        }
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        runOnApplicationLooper {
            mediaBrowser?.addMediaItem(index, resolveMediaItem(mediaPlaylistItem))
        }
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        runOnApplicationLooper {
            mediaBrowser?.addMediaItems(resolveMediaItems(mediaPlaylistItems))
        }
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        runOnApplicationLooper {
            mediaBrowser?.addMediaItems(index, resolveMediaItems(mediaPlaylistItems))
        }
    }

    override fun availableMimeType(type: Type): Array<String> = emptyArray()

    override fun clearMediaPlaylist() {
        runOnApplicationLooper {
            mediaBrowser?.clearMediaItems()
        }
    }

    override val activeAudioLanguage: AudioLanguageInfo? get() = null

    /**
     * Reads every item on the application looper. From another thread it waits up to five seconds,
     * and on timeout returns whatever was gathered by then, possibly an empty list. Null only when
     * there is no browser.
     */
    override val allMediaPlaylistItems: List<MediaPlaylistItem>? get() {
        mediaBrowser?.let { controller ->
            val mediaItems = mutableListOf<MediaItem>()
            val readMediaItems = {
                for(index in 0 until controller.mediaItemCount) {
                    controller.getMediaItemAt(index)?.let { mediaItem ->
                        mediaItems.add(mediaItem)
                    }
                }
            }

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    readMediaItems()
                    latch.countDown()
                }

                latch.await(5, TimeUnit.SECONDS)
            } else {
                readMediaItems()
            }

            return mediaItems.toMediaPlaylistItems()
        }

        return null
    }

    /**
     * Returns 0 when there is no browser, when the session does not offer volume reads, or when
     * the five-second wait runs out.
     */
    override val audioVolume: Float get() {
        var volume = 0f
        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {
                if (Thread.currentThread() != controller.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    Handler(controller.applicationLooper).post {
                        volume = controller.volume
                        latch.countDown()
                    }

                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    volume = controller.volume
                }
            }
        }

        return volume
    }

    override val availableAudioLanguages: List<AudioLanguageInfo> get() {
        return super.availableAudioLanguages
    }

    override val availableSubtitleLanguages: List<String> get() {
        return super.availableSubtitleLanguages
    }

    /**
     * Each read returns a new default selector.
     */
    override val captionSettingSelector: CaptionSettingsSelector get() {
        return DefaultCaptionSettingsSelector()
    }

    /**
     * Null when there is no browser, no current item, or the read from another thread times out.
     */
    override val currentMediaPlaylistItem: MediaPlaylistItem? get() {
        mediaBrowser?.let { controller ->
            var currentMediaItem: MediaItem? = null

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    currentMediaItem = controller.currentMediaItem
                    latch.countDown()
                }

                latch.await(5, TimeUnit.SECONDS)
            } else {
                currentMediaItem = controller.currentMediaItem
            }

            currentMediaItem?.let { mediaItem ->
                return mediaItem.toMediaPlaylistItem()
            }
        }

        return null
    }

    /**
     * -1 means there is no browser or the read timed out; a timeout is also logged at info level.
     */
    override val currentMediaPlaylistItemIndex: Int get() {
        mediaBrowser?.let { controller ->
            var mediaItemIndex = -1
            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    mediaItemIndex = controller.currentMediaItemIndex
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for getCurrentMediaPlaylistItemIndex value"
                    }
                }
            } else {
                mediaItemIndex = controller.currentMediaItemIndex
            }

            return mediaItemIndex
        }

        return -1
    }

    /**
     * 0 when there is no browser, the session does not offer device-volume reads, or the read
     * times out.
     */
    override val deviceAudioMaxVolume: Int get() {
        var deviceMaxVolume = 0
        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != controller.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    Handler(controller.applicationLooper).post {
                        deviceMaxVolume = controller.deviceInfo.maxVolume
                        latch.countDown()
                    }

                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    deviceMaxVolume = controller.deviceInfo.maxVolume
                }
            }
        }

        return deviceMaxVolume
    }

    /**
     * Same rules as deviceAudioMaxVolume: 0 stands for unavailable or timed out.
     */
    override val deviceAudioVolume: Int get() {
        var deviceVolume = 0
        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != controller.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    Handler(controller.applicationLooper).post {
                        deviceVolume = controller.deviceVolume
                        latch.countDown()
                    }

                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    deviceVolume = controller.deviceVolume
                }
            }
        }

        return deviceVolume
    }

    /**
     * The index goes to the browser unchanged, on its looper. Null without a browser or on
     * timeout.
     */
    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        mediaBrowser?.let { controller ->
            var mediaItem: MediaItem? = null

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    mediaItem = controller.getMediaItemAt(index)
                    latch.countDown()
                }

                latch.await(5, TimeUnit.SECONDS)
            } else {
                mediaItem = controller.getMediaItemAt(index)
            }

            mediaItem?.let {
                return it.toMediaPlaylistItem()
            }
        }

        return null
    }

    /**
     * -1 marks an unknown count, so it is not confused with an empty playlist, which reads 0.
     */
    override val mediaPlaylistItemCount: Int get() {
        mediaBrowser?.let { controller ->
            var mediaItemCount = -1

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    mediaItemCount = controller.mediaItemCount
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for getMediaPlaylistItemCount value"
                    }
                }
            } else {
                mediaItemCount = controller.mediaItemCount
            }

            return mediaItemCount
        }

        return -1
    }

    /**
     * -1 both when there is no next item, since Media3 reports C.INDEX_UNSET, and when the value
     * could not be read.
     */
    override val nextMediaPlaylistItemIndex: Int get() {
        mediaBrowser?.let { controller ->
            var nextMediaItemIndex = -1

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    nextMediaItemIndex = controller.nextMediaItemIndex
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for getNextMediaPlaylistItemIndex value"
                    }
                }
            } else {
                nextMediaItemIndex = controller.nextMediaItemIndex
            }

            return nextMediaItemIndex
        }

        return -1
    }

    /**
     * The speed is read only when the speed command is available. Otherwise, and when there is no
     * browser, normal speed 1.0 is reported.
     */
    override val playbackRate: Float get() {
        var speed = 1.0f

        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) {
                if (Thread.currentThread() != controller.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    Handler(controller.applicationLooper).post {
                        speed = controller.playbackParameters.speed
                        latch.countDown()
                    }

                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    speed = controller.playbackParameters.speed
                }
            }
        }

        return speed
    }

    /**
     * -1 both when there is no previous item and when the value could not be read.
     */
    override val previousMediaPlaylistItemIndex: Int get() {
        mediaBrowser?.let { controller ->
            var previousMediaItemIndex = -1

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    previousMediaItemIndex = controller.previousMediaItemIndex
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for getPreviousMediaPlaylistItemIndex value"
                    }
                }
            } else {
                previousMediaItemIndex = controller.previousMediaItemIndex
            }

            return previousMediaItemIndex
        }

        return -1
    }

    /**
     * False also on timeout or without a browser, so false alone does not prove that no next item
     * exists.
     */
    override fun hasNextMediaPlaylistItem(): Boolean {
        mediaBrowser?.let { controller ->
            var hasNextMediaItem = false

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    hasNextMediaItem = controller.hasNextMediaItem()
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for hasNextMediaPlaylistItem value"
                    }
                }
            } else {
                hasNextMediaItem = controller.hasNextMediaItem()
            }

            return hasNextMediaItem
        }

        return false
    }

    /**
     * False also on timeout or without a browser, so false alone does not prove that no previous
     * item exists.
     */
    override fun hasPreviousMediaPlaylistItem(): Boolean {
        mediaBrowser?.let { controller ->
            var hasPreviousMediaItem = false

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    hasPreviousMediaItem = controller.hasPreviousMediaItem()
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for hasPreviousMediaPlaylistItem value"
                    }
                }
            } else {
                hasPreviousMediaItem = controller.hasPreviousMediaItem()
            }

            return hasPreviousMediaItem
        }

        return false
    }

    /**
     * False when there is no browser or the read times out, the same as for a non-live item.
     */
    override val isLive: Boolean get() {
        mediaBrowser?.let { controller ->
            var isCurrentMediaItemLive = false

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    isCurrentMediaItemLive = controller.isCurrentMediaItemLive
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for isLive value"
                    }
                }
            } else {
                isCurrentMediaItemLive = controller.isCurrentMediaItemLive
            }

            return isCurrentMediaItemLive
        }

        return false
    }

    /**
     * False when there is no browser or the read times out, the same as when playback is paused.
     */
    override val isPlaying: Boolean get() {
        mediaBrowser?.let { controller ->
            var isControllerPlaying = false

            if (Thread.currentThread() != controller.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                Handler(controller.applicationLooper).post {
                    isControllerPlaying = controller.isPlaying
                    latch.countDown()
                }

                if (!latch.await(5, TimeUnit.SECONDS)) {
                    audioMediaControllerAdapterLogger.info {
                        "Timeout while waiting for isPlaying value"
                    }
                }
            } else {
                isControllerPlaying = controller.isPlaying
            }

            return isControllerPlaying
        }

        return false
    }

    override val isPlayingAd: Boolean get() {
        // Not applicable
        return false
    }

    override val isPlayingAudioStream: Boolean get() {
        return true
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        runOnApplicationLooper {
            mediaBrowser?.moveMediaItem(currentIndex, newIndex)
        }
    }

    override fun pause() {
        runOnApplicationLooper {
            audioMediaControllerAdapterLogger.trace { "Media Controller Pause" }
            mediaBrowser?.pause()
        }
    }

    override fun play() {
        runOnApplicationLooper {
            audioMediaControllerAdapterLogger.trace { "Media Controller Play" }
            mediaBrowser?.play()

            // After play, the session's activity PendingIntent is sent when the session provides
            // one, which launches the component it targets.
            mediaBrowser?.let { controller ->
                controller.sessionActivity?.send()
            }
        }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        runOnApplicationLooper {
            mediaBrowser?.removeMediaItem(index)
        }
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        runOnApplicationLooper {
            // toIndex is exclusive, as in Media3: (2, 5) removes items 2, 3 and 4.
            mediaBrowser?.removeMediaItems(fromIndex, toIndex)
        }
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        runOnApplicationLooper {
            // Resolved like an added item, so an item with a download ID is replaced by its
            // offline form when one exists.
            mediaBrowser?.replaceMediaItem(index, resolveMediaItem(mediaPlaylistItem))
        }
    }

    /**
     * Prefers the offline copy when the item has a non-empty download ID. If
     * createDownloadMediaItem yields nothing, the streaming form from toMediaItem is used, so this
     * always returns an item.
     */
    private fun resolveMediaItem(mediaPlaylistItem: MediaPlaylistItem): MediaItem {
        return if (shouldPlayFromDownload(mediaPlaylistItem)) {
            mediaPlaylistItem.downloadConfiguration?.downloadID?.let { downloadID ->
                getOfflineMediaItem(
                    offlineDownloadID = downloadID,
                    mediaPlaylistItem = mediaPlaylistItem
                )?.let { offlineMediaItem ->
                    offlineMediaItem
                } ?: run {
                    // Downloaded item is not supported
                    mediaPlaylistItem.toMediaItem()
                }
            } ?: run {
                // This shouldn't be expected
                mediaPlaylistItem.toMediaItem()
            }
        } else {
            mediaPlaylistItem.toMediaItem()
        }
    }

    /**
     * Keeps the input order. Each item resolves on its own to a downloaded or streaming form.
     */
    private fun resolveMediaItems(mediaPlaylistItems: List<MediaPlaylistItem>): List<MediaItem> {
        val mediaItems = mutableListOf<MediaItem>()
        mediaPlaylistItems.forEach { mediaPlaylistItem ->
            mediaItems.add(resolveMediaItem(mediaPlaylistItem))
        }

        return mediaItems
    }

    /**
     * Null when no downloaded item exists for the ID. Otherwise the playlist item's metadata
     * configuration is applied to the downloaded item.
     */
    private fun getOfflineMediaItem(
        offlineDownloadID: String,
        mediaPlaylistItem: MediaPlaylistItem
    ): MediaItem? {
        return createDownloadMediaItem(
            downloadID = offlineDownloadID,
            logger = audioMediaControllerAdapterLogger
        )?.let { downloadMediaItem ->

            // Apply the metadata configuration of the playlist item to the downloaded item
            downloadMediaItem.toIncludeMetadataConfiguration(mediaPlaylistItem)
        }
    }

    /**
     * Determines if media item should be played from a download based on whether it has a
     * configuration for downloaded id
     */
    private fun shouldPlayFromDownload(mediaPlaylistItem: MediaPlaylistItem): Boolean {
        // A missing configuration, a null ID and an empty ID all return false.
        return mediaPlaylistItem.downloadConfiguration?.downloadID?.isNotEmpty() == true
    }

    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        super.replaceAdTagParameters(adTagParameters)
    }

    /**
     * Event 108 reaches every listener before the seek is issued. The matching 109 is sent on the
     * next STATE_READY, to CorePlayer listeners only.
     */
    override fun seek(seekPositionMs: Long, seekPreference: SeekPreference?) {
        runOnApplicationLooper {
            isPlayerSeekPending = true
            // Notify the callers about starting the seek operation
            forEachPlayerListener {
                it.onEvent(108)
            }

            // Proceed with seek operation
            maybeSeek(seekPositionMs)
        }
    }

    /**
     * The flag set here is read by maybeIncrementalSeek. Depending on the configured back
     * increment, it chooses the browser's seekBack or a seek to 0.
     */
    override fun seekBack() {
        runOnApplicationLooper {
            isPlayerSeekPending = true
            isIncrementalSeekBack = true
            // Notify the callers about starting the seek back operation
            forEachPlayerListener {
                it.onEvent(108)
            }

            // Proceed with seek back operation
            maybeIncrementalSeek()
        }
    }

    /**
     * The flag set here is read by maybeIncrementalSeek. Depending on the configured forward
     * increment, it chooses the browser's seekForward or a seek to the item's duration.
     */
    override fun seekForward() {
        runOnApplicationLooper {
            isPlayerSeekPending = true
            isIncrementalSeekForward = true
            // Notify the callers about starting the seek forward operation
            forEachPlayerListener {
                it.onEvent(108)
            }

            // Proceed with seek forward operation
            maybeIncrementalSeek()
        }
    }

    /**
     * Seeks straight to an item and position. It sends no 108 or 109 events and does not set the
     * pending-seek flag.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        runOnApplicationLooper {
            mediaBrowser?.seekTo(mediaItemIndex, positionMs)
        }
    }

    /**
     * For a live item the default position is the live edge. The pending flag makes the next READY
     * send 109.
     */
    override fun seekToLiveEdge() {
        runOnApplicationLooper {
            isPlayerSeekPending = true
            // Notify the callers about starting the seek operation
            forEachPlayerListener {
                it.onEvent(108)
            }

            // Proceed with seek operation
            // Uses default position to seek to live edge
            mediaBrowser?.seekToDefaultPosition()
        }
    }

    override fun seekToNextMediaPlaylistItem() {
        runOnApplicationLooper {
            // Item changes send no seek events. Listeners learn of them through
            // onMediaItemTransition, which sends event 211.
            mediaBrowser?.seekToNextMediaItem()
        }
    }

    override fun seekToPreviousMediaPlaylistItem() {
        runOnApplicationLooper {
            mediaBrowser?.seekToPreviousMediaItem()
        }
    }

    override fun setAdsContext(
        request: AdRequest,
        listener: AdEventListener,
        imaAdUIVisibilityPreference: IMAAdUIVisibilityPreference?
    ) {
        super.setAdsContext(request, listener, imaAdUIVisibilityPreference)
    }

    /**
     * Nothing waits for the change: from another thread it is posted and the call returns at once.
     * The call is ignored when the session does not offer volume setting.
     */
    override fun setAudioVolume(volume: Float) {
        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_SET_VOLUME)) {
                if (Thread.currentThread() != controller.applicationLooper.thread) {
                    Handler(controller.applicationLooper).post {
                        controller.volume = volume
                    }
                } else {
                    controller.volume = volume
                }
            }
        }
    }

    override fun setCurrentPlayingIndex(index: Int) {
        super.setCurrentPlayingIndex(index)
    }

    /**
     * Flags 0 sets no volume flags. The call needs the device-volume command that takes flags; the
     * plain one is not enough.
     */
    override fun setDeviceAudioVolume(volume: Int) {
        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS)) {
                if (Thread.currentThread() != controller.applicationLooper.thread) {
                    Handler(controller.applicationLooper).post {
                        controller.setDeviceVolume(volume, 0)
                    }
                } else {
                    controller.setDeviceVolume(volume, 0)
                }
            }
        }
    }

    /**
     * setMediaItem replaces the browser's whole playlist with this one item and starts it at
     * initialStartTimeMs from the current properties. Call activateAdapter first so the intended
     * start time is in place.
     */
    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        runOnApplicationLooper {
            mediaBrowser?.setMediaItem(
                resolveMediaItem(mediaPlaylistItem),
                playbackProperties.initialStartTimeMs
            )
        }
    }

    /**
     * Zero and negative rates are ignored. For example, 1.5 becomes PlaybackParameters(1.5) with
     * the default pitch. From another thread the change goes through runOnApplicationLooper and
     * takes effect later.
     */
    override fun setPlaybackRate(rateFactor: Float) {
        mediaBrowser?.let { controller ->
            if (controller.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) {
                if (rateFactor > 0) {
                    val newPlaybackParameters = PlaybackParameters(rateFactor)
                    if (Thread.currentThread() != controller.applicationLooper.thread) {
                        runOnApplicationLooper {
                            controller.playbackParameters = newPlaybackParameters
                        }
                    } else {
                        controller.playbackParameters = newPlaybackParameters
                    }
                }
            }
        }
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        super.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(
        peakBitrateThreshold: Int,
        averageBitrateThreshold: Int
    ) {
        super.setPreferredBitrateThresholds(peakBitrateThreshold, averageBitrateThreshold)
    }

    @Deprecated("Replaced with setPreferredBitrateThresholds")
    override fun setPreferredPeakBitrateThreshold(
        type: Type,
        bitrateThreshold: Int
    ) {
        super.setPreferredPeakBitrateThreshold(type, bitrateThreshold)
    }

    override fun setPreferredSubtitleLanguage(language: String) {
        super.setPreferredSubtitleLanguage(language)
    }

    override fun setPreferredTrackVariant(type: Type, trackVariant: TrackVariantInfo) {
        super.setPreferredTrackVariant(type, trackVariant)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        runOnApplicationLooper {
            // Example: enabled with repeatTimeline false gives REPEAT_MODE_ONE, which repeats only
            // the current item. When disabled, repeatTimeline is ignored.
            val repeatMode = if (enableRepeatMode) {
                if (repeatTimeline) {
                    Player.REPEAT_MODE_ALL
                } else {
                    Player.REPEAT_MODE_ONE
                }
            } else {
                Player.REPEAT_MODE_OFF
            }

            mediaBrowser?.repeatMode = repeatMode
        }
    }

    override fun setResizeMode(resizeMode: ResizeMode) {
        super.setResizeMode(resizeMode)
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) {
        runOnApplicationLooper {
            mediaBrowser?.shuffleModeEnabled = enableShuffleMode
        }
    }

    override fun setSubtitleBottomMarginPosition(bottomMarginFraction: Int) {
        super.setSubtitleBottomMarginPosition(bottomMarginFraction)
    }

    override fun stop() {
        runOnApplicationLooper {
            // This does not stop the progress loop. The loop keeps reporting until STATE_ENDED or
            // destroy() removes it.
            mediaBrowser?.stop()
        }
    }

    override val adPlayerViews: List<FrameLayout>? get() = super.adPlayerViews

    override val playerView: FrameLayout? get() = super.playerView

    override val streamInfo: StreamInformation? get() = super.streamInfo

    override val subtitleView: FrameLayout? get() = super.subtitleView

    override fun updateMediaMetadata(metadata: MediaMetadata) {
        super.updateMediaMetadata(metadata)
    }

    override val rawPlayer: Any? get() = super.rawPlayer

    override fun getThumbnail(positionInMillis: Long, resultListener: (Bitmap) -> Unit) {
        super.getThumbnail(positionInMillis, resultListener)
    }

    /**
     * Utility function to iterate and notify all available [PlayerAdapter.Listener] objects
     */
    private fun forEachPlayerListener(action: (PlayerAdapter.Listener) -> Unit) {
        // Iterates over a snapshot array, so a listener added during a callback does not disturb
        // the loop. References the collector has already cleared are skipped.
        listeners.toTypedArray().forEach {
            val listener = it.get()
            if (listener != null) {
                action.invoke(listener)
            }
        }
    }

    override fun activeTrackVariant(type: Type): TrackVariantInfo {
        return super.activeTrackVariant(type)
    }

    override fun availableTrackVariants(type: Type): Array<TrackVariantInfo> {
        return super.availableTrackVariants(type)
    }

    override val resizeMode: ResizeMode get() {
        return ResizeMode.FIT
    }

    override fun getPreferredMimeTypes(type: Type): Array<String>? {
        return super.getPreferredMimeTypes(type)
    }

    override fun setPreferredMimeTypes(type: Type, mimeType: Array<String>) {
        super.setPreferredMimeTypes(type, mimeType)
    }

    /**
     * For a live item this returns the wall-clock time at the playback position: the window's
     * current Unix time minus the live offset, for example 500000 - 30000 = 470000. Without a
     * known offset the window time is used. Non-live items and a missing browser give
     * C.TIME_UNSET.
     */
    private fun getCurrentTimeInEpoch(): Long {
        mediaBrowser?.let { controller ->
            val window = Timeline.Window()
            val currentPlayingIndex = controller.currentMediaItemIndex
            // Reads the browser's timeline, so it has to run on the application looper; its only
            // caller, notifyCurrentPlaybackProgress, runs it there.
            val timelineWindow = controller.currentTimeline.getWindow(currentPlayingIndex,window)

            return if (controller.isCurrentMediaItemLive) {
                val offset = controller.currentLiveOffset
                if (offset != C.TIME_UNSET) {
                    timelineWindow.currentUnixTimeMs - offset
                } else {
                    timelineWindow.currentUnixTimeMs
                }
            } else {
                C.TIME_UNSET
            }
        }

        return C.TIME_UNSET
    }

    /**
     * The session token points at the service class that ServiceResolver chooses. The hint reaches
     * the session as a boolean in the connection Bundle.
     */
    private fun initializeMediaBrowser(context: Context) {
        val clientName = ServiceResolver.audioContentLibraryServiceClass

        val connectionHints = Bundle()
        connectionHints.putBoolean("androidx.media3.session.MediaNotificationManager", true)

        // buildAsync starts binding to the service. The lifecycle listener receives custom
        // commands from the moment the connection exists.
        mediaBrowserFuture = MediaBrowser.Builder(
            /* context = */ context,
            /* token = */ SessionToken(context, ComponentName(context, clientName))
        )
            .setListener(mediaBrowserListener)
            .setConnectionHints(connectionHints)
            .buildAsync()

        // Await the connection on the main scope
        mainScope.launch {
            // If the connection fails, the browser stays null: every command is dropped, the
            // stored activation never runs and the connected flag stays false.
            try {
                mediaBrowser = mediaBrowserFuture.await()
            } catch (throwable: Throwable) {
                // Connecting Media Browser was not successful
                audioMediaControllerAdapterLogger.trace {
                    "Failed to connect to MediaController: $throwable"
                }
            }

            // Order matters. The player listener is attached first. Then the stored activation
            // queues its items, then the connected flag is set and its observer runs any waiting
            // load. Both the activation and the load go through the same looper, so the items are
            // queued before the load reads them.
            mediaBrowser?.let { controller ->
                controller.addListener(mediaBrowserPlayerListener)
                pendingActivation?.invoke()
                pendingActivation = null
                this@AudioContentMediaControllerAdapter.isMediaBrowserConnected =
                    controller.isConnected
            }
        }
    }

    private fun startPlaybackProgressNotifier() {
        // Removes any queued copy first. The runnable reposts itself, so posting it twice would
        // run two loops and double the report rate.
        stopPlaybackProgressNotifier()
        audioUIHandler.post(playbackProgressNotifier)
    }

    private fun stopPlaybackProgressNotifier() {
        audioUIHandler.removeCallbacks(playbackProgressNotifier)
    }

    /**
     * Sends event 104 to every listener with the position, the duration and the live wall-clock
     * time, which is C.TIME_UNSET for non-live items. Nothing is sent while the timeline is empty.
     */
    private fun notifyCurrentPlaybackProgress() {
        runOnApplicationLooper {
            mediaBrowser?.let { controller ->
                val timeline = controller.currentTimeline
                if (timeline.isEmpty) {
                    audioMediaControllerAdapterLogger.trace {
                        "Timeline is empty"
                    }
                } else {
                    val playerPositionInTimeline = controller.currentPosition
                    val videoDuration = controller.duration
                    val currentWallClockTime = getCurrentTimeInEpoch()

                    forEachPlayerListener {
                        it.onEvent(
                            104,
                            playerPositionInTimeline,
                            videoDuration,
                            currentWallClockTime
                        )
                    }
                }
            }
        }
    }

    /**
     * Listeners get the current value first. It is then replaced by the PlaybackSessionStats
     * result when that is non-null, so an update made here reaches listeners on the next tick.
     */
    fun notifyCurrentStreamInformation() {
        forEachPlayerListener {
            it.onAuxiliaryEvent(206, streamInformation)
        }

        // Update session stats with new stream information
        PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)?.let { updatedStreamInfo ->
            streamInformation = updatedStreamInfo
        }
    }

    /**
     * Sends the latest value received from the session, unchanged, on every tick.
     */
    fun notifyCurrentNetworkInformation() {
        forEachPlayerListener {
            it.onAuxiliaryEvent(205, networkInformation)
        }
    }

    /**
     * Handles commands sent from the session to this browser. Each handled action replaces the
     * stored stream or network information, and the progress loop pushes it out on its next tick.
     */
    inner class MediaBrowserLifecycleListener : MediaBrowser.Listener {

        override fun onCustomCommand(
            controller: MediaController,
            command: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Actions other than these two change nothing but are still answered with success.
            when (command.customAction) {
                "STREAM_INFO_CHANGED" -> {
                    // API 33 added the typed getParcelable; older releases use the deprecated
                    // untyped form. The extras key is the action name itself.
                    val streamInfoParcelable: StreamInformation? =
                        if (Util.SDK_INT >= 33) {
                            command.customExtras.getParcelable(
                                "STREAM_INFO_CHANGED",
                                StreamInformation::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            command.customExtras.getParcelable<StreamInformation>(
                                "STREAM_INFO_CHANGED"
                            )
                        }

                    // A missing or unreadable parcel leaves the earlier stream information in
                    // place.
                    streamInfoParcelable?.let { streamInformation ->
                        audioMediaControllerAdapterLogger.trace {
                            "Stream Information changed: $streamInformation"
                        }
                        this@AudioContentMediaControllerAdapter.streamInformation =
                            streamInformation
                    }
                }

                "NETWORK_INFO_CHANGED" -> {
                    val networkInfoParcelable: NetworkInformation? =
                        if (Util.SDK_INT >= 33) {
                            command.customExtras.getParcelable(
                                "NETWORK_INFO_CHANGED",
                                NetworkInformation::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            command.customExtras.getParcelable<NetworkInformation>(
                                "NETWORK_INFO_CHANGED"
                            )
                        }

                    // A missing or unreadable parcel leaves the earlier network information in
                    // place.
                    networkInfoParcelable?.let { networkInformation ->
                        audioMediaControllerAdapterLogger.trace {
                            "Network Information changed: $networkInformation"
                        }
                        this@AudioContentMediaControllerAdapter.networkInformation =
                            networkInformation
                    }
                }
            }

            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onDisconnected(controller: MediaController) {
            super.onDisconnected(controller)
        }

        override fun onError(controller: MediaController, sessionError: SessionError) {
            super.onError(controller, sessionError)
        }
    }

    /**
     * Callbacks arrive on the browser's application looper. Events that need a CorePlayer go
     * through a cast, so listeners of other types do not receive them.
     */
    inner class MediaBrowserPlayerListener : Player.Listener {

        /**
         * True from a BUFFERING state until the next other state, so BufferingEnd is sent only
         * after a matching BufferingStart.
         */
        private var isPlaybackBuffering = false

        /**
         * A null item, which Media3 reports when the playlist becomes empty, sends nothing.
         */
        override fun onMediaItemTransition(mediaItem: MediaItem?, @Player.MediaItemTransitionReason reason: Int) {
            mediaItem?.let { mediaItem ->
                val mediaPlaylistItemTransitionInfo = MediaPlaylistItemTransitionInfo(
                    mediaItem.toMediaPlaylistItem(),
                    getMediaPlaylistItemTransitionTrigger(reason)
                )

                // The metadata update sits inside the listener loop. It runs once per live
                // listener and does not run when no listener remains.
                forEachPlayerListener {
                    it.onAuxiliaryEvent(
                        211,
                        mediaPlaylistItemTransitionInfo
                    )

                    // Update MediaMetadata for current playing item
                    updateMediaMetadataOnMediaTransition(mediaPlaylistItemTransitionInfo)
                }
            }
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            @Player.PlayWhenReadyChangeReason reason: Int
        ) {
            // Only a user request to play is forwarded, as UserEvent.Play. Other reasons are
            // logged.
            if (playWhenReady) {
                when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                        // Notify about user action to play player
                        forEachPlayerListener {
                            (it as? CorePlayer)?.send(PlayerEvent.UserEvent.Play)
                        }
                    }

                    else -> {
                        audioMediaControllerAdapterLogger.info {
                            "Play When Ready was changed? reason: $reason"
                        }
                    }
                }
            } else {
                // Pause is forwarded for a user request, a loss of audio focus or the audio output
                // becoming noisy. Any other reason sends nothing.
                when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                        if (isLive) {
                            forEachPlayerListener {
                                (it as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                            }
                        } else {
                            // Notify about user action to pause player
                            forEachPlayerListener {
                                (it as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                            }
                        }
                    }

                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                        // notify to pause the player due to loss of audio focus
                        forEachPlayerListener {
                            (it as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                        }
                    }

                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> {
                        forEachPlayerListener {
                            (it as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                        }
                    }
                }
            }
        }

        /**
         * Sends event 210 with the new speed and pitch as a pair.
         */
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            forEachPlayerListener {
                it.onAuxiliaryEvent(
                    210,
                    Pair(playbackParameters.speed, playbackParameters.pitch)
                )
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            audioMediaControllerAdapterLogger.trace { "Media Controller PlaybackStateChanged: $playbackState" }

            when (playbackState) {
                Player.STATE_IDLE -> {
                    forEachPlayerListener {
                        (it as? CorePlayer)?.send(PlayerEvent.PlaybackEvent.PlaybackIdle)
                    }
                }

                Player.STATE_BUFFERING -> {
                    isPlaybackBuffering = true

                    // Notify buffering start
                    forEachPlayerListener {
                        (it as? CorePlayer)?.send(PlayerEvent.PlaybackEvent.PlaybackBufferingStart)
                    }
                }

                // On READY the order is: 102, a custom command telling the session whether the
                // item is live, BufferingEnd if buffering came before, 109 if a seek was pending,
                // 103, and finally a restart of the progress loop.
                Player.STATE_READY -> {
                    forEachPlayerListener {
                        (it as? CorePlayer)?.onEvent(102)
                    }
                    // Tell the session whether the current item is live
                    runOnApplicationLooper {
                        mediaBrowser?.let { controller ->
                            val isCurrentMediaItemLive = controller.isCurrentMediaItemLive
                            val playerContentMediaTypeBundle = Bundle().apply {
                                putBoolean(
                                    "PLAYER_MEDIA_CONTENT_TYPE_ACTION",
                                    isCurrentMediaItemLive
                                )
                            }
                            val customCommand = SessionCommand(
                                "PLAYER_MEDIA_CONTENT_TYPE_ACTION",
                                playerContentMediaTypeBundle
                            )
                            // The same Bundle serves as both extras and arguments. The result
                            // future is not read.
                            controller.sendCustomCommand(customCommand, playerContentMediaTypeBundle)
                        }
                    }

                    // Notify buffering end
                    if (isPlaybackBuffering) {
                        isPlaybackBuffering = false
                        forEachPlayerListener {
                            (it as? CorePlayer)?.send(PlayerEvent.PlaybackEvent.PlaybackBufferingEnd)
                        }
                    }

                    if (isPlayerSeekPending) {
                        isPlayerSeekPending = false
                        // Notify the callers about ending the seek operation
                        forEachPlayerListener {
                            (it as? CorePlayer)?.onEvent(109)
                        }
                    }

                    forEachPlayerListener {
                        (it as? CorePlayer)?.onEvent(103)
                    }

                    notifyRendererStarted()
                }

                Player.STATE_ENDED -> {
                    // Progress reports are stopped before 105 is sent to CorePlayer listeners.
                    stopPlaybackProgressNotifier()

                    forEachPlayerListener {
                        (it as? CorePlayer)?.onEvent(105)
                    }
                }
            }

            // Every state except BUFFERING, including IDLE, READY and ENDED, sends 107 and resets
            // the buffering flag. On READY it follows 103.
            if (playbackState != Player.STATE_BUFFERING) {
                isPlaybackBuffering = false
                // Notify the callers about buffering action completed
                forEachPlayerListener {
                    (it as? CorePlayer)?.onEvent(107)
                }
            }
        }

        override fun onPlaybackSuppressionReasonChanged(
            playbackSuppressionReason: Int
        ) {
            // When suppression is lifted while the browser is playing, 103 goes to every listener,
            // not only to CorePlayer ones.
            if (playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                if (mediaBrowser?.isPlaying == true) {
                    forEachPlayerListener {
                        it.onEvent(103)
                    }
                }
            }
        }

        /**
         * The error is converted with the application context and passed to every listener through
         * onError.
         */
        override fun onPlayerError(playbackException: PlaybackException) {
            // Convert to the library's error type
            val quickplayError = playbackException.toError(getApplicationContext())

            forEachPlayerListener {
                it.onError(quickplayError)
            }
        }

        override fun onTimelineChanged(timeline: Timeline, @Player.TimelineChangeReason reason: Int) {
            // Only playlist changes send 212. Source updates, such as a refreshed live window, do
            // not.
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                // notify timeline request was ready
                forEachPlayerListener {
                    it.onAuxiliaryEvent(
                        212
                    )
                }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            forEachPlayerListener {
                // 201 carries no payload.
                it.onAuxiliaryEvent(201)
            }
        }

        override fun onVolumeChanged(volume: Float) {
            forEachPlayerListener {
                // 208 carries the new volume.
                it.onAuxiliaryEvent(208, volume)
            }
        }
    }

    /**
     * Each tick sends progress, then stream information, then network information. The handler is
     * held weakly, so once the handler has been collected the next repost is skipped and the loop
     * ends.
     */
    inner class AudioProgressNotifier(
        handler: Handler,
        private val updateIntervalInMillis: Long
    ) : Runnable {

        private val weakHandler: WeakReference<Handler> = WeakReference(handler)

        override fun run() {
            notifyCurrentPlaybackProgress()
            notifyCurrentStreamInformation()
            notifyCurrentNetworkInformation()
            // The runnable reposts itself every interval. The loop ends only when
            // stopPlaybackProgressNotifier removes it, which STATE_ENDED and destroy() do.
            weakHandler.get()?.postDelayed(this, updateIntervalInMillis)
        }
    }

    /**
     * Builds metadata from the item's own metadata and adds the browser's content duration when it
     * is known. An unknown duration is C.TIME_UNSET, a negative value, so the >= 0 check leaves it
     * out.
     */
    private fun updateMediaMetadataOnMediaTransition(mediaPlaylistItemTransitionInfo: MediaPlaylistItemTransitionInfo) {
        runOnApplicationLooper {
            val mediaPlaylistItemMetadata = mediaPlaylistItemTransitionInfo.mediaPlaylistItem.baseConfiguration.mediaMetadata
            val mediaMetadata = MediaMetadata.Builder().apply {
                populate(mediaPlaylistItemMetadata)

                // append duration to existing metadata
                mediaBrowser?.let { browser ->
                    if (browser.contentDuration >= 0L) {
                        this.setDurationMs(browser.contentDuration)
                    }
                }

            }.build()

            updateMediaMetadata(mediaMetadata)
        }
    }
}
