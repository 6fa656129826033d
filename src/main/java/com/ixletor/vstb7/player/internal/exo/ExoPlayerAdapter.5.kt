package com.ixletor.vstb7.player.internal.exo

import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.Cue
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.util.deviceType

@UnstableApi
class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {

    private var subtitleBottomMarginPosition: Int = 0

    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var exoRenderingView: View? = null
    private var exoRenderingSurface: Surface? = null

    private var adsViewProvider: AdViewProvider? = null
    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null
    private var exoPlayer: ExoPlayer? = null
    private val listener: PlayerAdapter.Listener
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter
    private val adapterLogger: Logger
    private val exoUIHandler: Handler
    private val exoPlayerComponentListener: ExoPlayerComponentListener
    private val playbackProgressNotifier: Runnable
    private val currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo>
    private val exoTrackSelector: DefaultTrackSelector

    /**
     * Overrides the track for this type with the first format that is fully handled and matches
     * the id plus either a known, equal MIME type or a set, equal codecs string. The id alone
     * never selects a track. setOverrideForType replaces any earlier override for the same track
     * type.
     */
    private fun setTrackSelectionOverride(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        exoPlayer?.let { player ->
            val isCodecsSet = variantInfo.codecs.isNotBlank() && variantInfo.codecs != TrackVariantInfo.UNKNOWN.codecs
            val isMimeTypeUnknown = variantInfo.mimeType == TrackVariantInfo.UNKNOWN.mimeType
            exoTrackSelector.currentMappedTrackInfo?.let { mappedTracks ->
                val exoTrackType = type.toExoTrackType()
                repeat(mappedTracks.rendererCount) {
                    if (exoTrackType == mappedTracks.getRendererType(it)) {
                        val trackGroupArray = mappedTracks.getTrackGroups(it)
                        loop@ for (i in 0 until trackGroupArray.length) {
                            val trackGroup = trackGroupArray[i]
                            for (j in 0 until trackGroup.length) {
                                val format = trackGroup.getFormat(j)
                                val isMappedInfoSupported =
                                    mappedTracks.getTrackSupport(it, i, j) == C.FORMAT_HANDLED
                                val isFormatIdValid = variantInfo.id == format.id
                                val isMimeTypeEquals =
                                    variantInfo.mimeType == format.sampleMimeType
                                val isCodecsEquals =
                                    variantInfo.codecs == format.codecs
                                val isValidTrackFormat =
                                    isFormatIdValid &&
                                            ((!isMimeTypeUnknown && isMimeTypeEquals) || (isCodecsSet && isCodecsEquals))

                                // Tracks with any support level other than FORMAT_HANDLED are
                                // never selected, even on an exact id match.
                                if (isMappedInfoSupported && isValidTrackFormat) {
                                    adapterLogger.info { "selecting format $format as override" }
                                    val trackIndex = trackGroup.indexOf(format)
                                    player.trackSelectionParameters =
                                        player.trackSelectionParameters.buildUpon()
                                            .setOverrideForType(
                                                TrackSelectionOverride(
                                                    trackGroup,
                                                    trackIndex
                                                )
                                            ).build()

                                    // Caches the chosen format so activeTrackVariant can report it
                                    // for non-text types without querying the player.
                                    currentPlayingTracks[type] = buildTrackVariantInfo(type, trackGroup.getFormat(trackIndex))
                                    // Leaves only this renderer's groups. repeat still visits
                                    // later renderers of the same type, and a match there replaces
                                    // this override and the cached variant.
                                    break@loop
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setVideoRenderingView(renderingView: View) {
        when (renderingView) {
            is SurfaceHolder -> {
                setVideoSurfaceHolder()
            }
            is SurfaceView -> {
                // The SurfaceView may not have a surface yet. In that case the callback registered
                // below attaches it once it is created.
                if (renderingView.holder.surface.isValid) {
                    setVideoSurfaceView()
                }
                renderingView.holder.addCallback(exoPlayerComponentListener)
            }
            is TextureView -> {
                // Same for a TextureView whose SurfaceTexture is not ready yet. The listener
                // attaches it later.
                if (renderingView.isAvailable) {
                    setVideoTextureView()
                }
                renderingView.surfaceTextureListener = exoPlayerComponentListener
            }

            else -> {
                listener.onError(
                    playbackError(
                        520,
                        "Invalid surface provided for rendering. Only SurfaceView, SurfaceHolder and TextureView are supported for playback."
                    )
                )
            }
        }
        // Index 0 places the rendering view beneath any other children of the frame layout.
        aspectRatioFrameLayout?.addView(exoRenderingView, 0)
    }

    private fun setVideoSurface() {
        exoRenderingSurface?.let { renderingSurface ->
            adapterLogger.info { setVideoSurfaceMessage(renderingSurface) }
            exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurface(renderingSurface)
                    adapterLogger.info { setVideoSurfaceSuccessMessage() }
                    // Returns early so the failure log is written only when the command is
                    // unavailable. Nothing happens when there is no surface or no player.
                    return
                }
                adapterLogger.error { setVideoSurfaceFailureMessage() }
            }
        }
    }

    private fun setVideoSurfaceMessage(surface: Surface) = "surface = $surface"
    private fun setVideoSurfaceSuccessMessage() = "successfully set surface"
    private fun setVideoSurfaceFailureMessage() = "set surface command not available"


    private fun setVideoSurfaceHolder() {
        exoRenderingView?.let { renderingView ->
            adapterLogger.info { setSurfaceHolderMessage(renderingView) }
            exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurfaceHolder(renderingView as SurfaceHolder)
                    adapterLogger.info { setSurfaceHolderSuccessMessage() }
                    return
                }
                adapterLogger.error { unsetSurfaceHolderFailureMessage() }
            }
        }
    }

    private fun setSurfaceHolderSuccessMessage() = "successfully set surface holder"
    private fun setSurfaceHolderMessage(surfaceHolder: View) = "surface = $surfaceHolder"
    private fun unsetSurfaceHolderFailureMessage() = "unset surface holder command not available"

    private fun setVideoSurfaceViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"
    private fun setVideoSurfaceViewSuccessMessage() = "successfully set surface view"
    private fun setVideoSurfaceViewFailureMessage() = "set surface view command not available"


    private fun setVideoTextureViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"
    private fun setVideoTextureViewSuccessMessage() = "successfully set texture view"
    private fun setVideoTextureViewFailureMessage() = "set texture view command not available"

    private fun shouldOverrideCues(cues: List<Cue>): Boolean {
        val isWebVTTLoaded = activeTrackVariant(TrackVariantInfo.Type.TEXT).mimeType == MimeTypes.TEXT_VTT
        return when {
            // The margin starts at 0, so this branch returns true until the margin is set to a
            // negative value. Only then does the WebVTT check below apply.
            subtitleBottomMarginPosition >= 0 -> true
            isWebVTTLoaded -> {
                // Leading cues that carry no explicit line position
                val topCues = mutableListOf<Cue>()
                // Scans only the leading run of cues. For line values [-1, -1, 5] it collects 2
                // cues and returns true. For [5, -1] it stops at once and returns false. So the
                // result depends only on the first cue.
                for (cue in cues) {
                    if (cue.line != -1.0f) {
                        break
                    }
                    topCues.add(cue)
                }

                topCues.isNotEmpty()
            }

            else -> false
        }
    }

    private fun shouldOverrideTrackVariant(mimeType: String): Boolean {
        // Dolby formats are overridden on every device type except Android TV.
        val isAndroidTV = deviceType == "androidtv"
        return isDolbyCodec(mimeType) && !isAndroidTV
    }

    private fun startMonitoringBehindLiveWindowPlayerPosition() {
        val exoPlayerBehindLiveWindowPositionMonitor =
            this.behindLiveWindowPositionMonitor ?: return

        val currentTimeMillis = SystemClock.elapsedRealtime()
        val elapsedSinceLastCheckInMillis =
            currentTimeMillis - exoPlayerBehindLiveWindowPositionMonitor.monitoringStartTimeStampMs
        // Throttles the live window check. With a 5000 ms interval, a stamp at 10000 and now at
        // 14000, the 4000 ms gap is skipped. Only at 15000 or later is the stamp reset and the
        // check run. elapsedRealtime is monotonic, so wall clock changes do not affect this.
        if (elapsedSinceLastCheckInMillis
            >= playbackProperties.liveStreamMonitorConfiguration.monitoringTimeIntervalMs
        ) {
            exoPlayerBehindLiveWindowPositionMonitor.monitoringStartTimeStampMs =
                currentTimeMillis
            exoPlayerBehindLiveWindowPositionMonitor.checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired()
        }
    }

    @Synchronized
    private fun startPlaybackProgressNotifier() {
        // Removes any pending notifier first, so repeated starts never queue a second copy of the
        // runnable on the handler.
        stopPlaybackProgressNotifier()
        exoUIHandler.post(playbackProgressNotifier)
    }

    private fun startWatchingBufferTimeout(bufferTimeoutMs: Long) {
        // Replaces the stored watch without cancelling the previous one.
        bufferTimeoutWatch = BufferTimeoutWatch(bufferTimeoutMs, this).start()
    }

    @Synchronized
    private fun stopPlaybackProgressNotifier() {
        exoUIHandler.also { handler ->
            handler.removeCallbacks(playbackProgressNotifier)
        }
    }

    private fun stopWatchingBufferTimeout() {
        // Cancels only when a preferred buffer timeout is configured. Otherwise any existing watch
        // keeps running.
        playbackProperties.preferredBufferTimeoutMs?.let {
            adapterLogger.trace { "Cancel TimerBuffering on Buffering State" }
            bufferTimeoutWatch?.cancel()
        }
    }

    private fun ResizeMode.toExoResizeMode(): Int {
        return when (this) {
            ResizeMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    private fun Int.toPlayerResizeMode(): ResizeMode {
        return when (this) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> ResizeMode.FIT
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> ResizeMode.FILL
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> ResizeMode.ZOOM
            else -> ResizeMode.FIT
        }
    }

    private fun unsetVideoSurface() {
        exoRenderingSurface?.let { renderingSurface ->
            adapterLogger.info { unsetVideoSurfaceMessage(renderingSurface) }
            exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurface(null)
                    adapterLogger.info { unsetVideoSurfaceSuccessMessage() }
                }else{
                    adapterLogger.error { unsetVideoSurfaceFailureMessage() }
                }
            }
            // The stored surface is cleared even when the player is missing or the command is
            // unavailable, so a later setVideoSurface does nothing.
            exoRenderingSurface = null
        }
    }

    private fun unsetVideoSurfaceMessage(surface: Surface) = "surface = $surface"
    private fun unsetVideoSurfaceSuccessMessage() = "successfully unset surface"
    private fun unsetVideoSurfaceFailureMessage() = "unset surface command not available"


    private fun unsetVideoSurfaceViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"
    private fun unsetVideoSurfaceViewSuccessMessage() = "successfully unset surface view"
    private fun unsetVideoSurfaceViewFailureMessage() = "unset surface view command not available"
    private fun unsetVideoTextureViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"

    private fun unsetVideoTextureViewSuccessMessage() = "successfully unset texture view"

    private fun unsetVideoTextureViewFailureMessage() = "unset texture view command not available"
    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        // Text is read live from the player, while other types come from the override cache. With
        // nothing found, text yields NONE and other types yield UNKNOWN.
        return if (type == TrackVariantInfo.Type.TEXT) {
            val exoPlayer = exoPlayer
            if (exoPlayer != null) {
                exoPlayer.currentTracks?.let { currentTracks ->
                    val exoTrackType = type.toExoTrackType()
                    try {
                        // first throws NoSuchElementException when no selected, supported text
                        // group exists. The catch below turns that into NONE.
                        val selectedTrackGroup =
                            currentTracks.groups.first { it.isSelected && it.isSupported && it.type == exoTrackType }
                        repeat(selectedTrackGroup.length) {
                            val isSupported = selectedTrackGroup.isTrackSupported(it)
                            val isSelected = selectedTrackGroup.isTrackSelected(it)
                            if (isSupported && isSelected) {
                                return buildTrackVariantInfo(type, selectedTrackGroup.getTrackFormat(it))
                            }
                        }
                        TrackVariantInfo.NONE
                    } catch (e: NoSuchElementException) {
                        TrackVariantInfo.NONE
                    }
                } ?: TrackVariantInfo.NONE
            } else {
                TrackVariantInfo.NONE
            }
        } else currentPlayingTracks[type] ?: TrackVariantInfo.UNKNOWN
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    fun attachAdViewProvider(adViewProvider: AdViewProvider) {
        adsViewProvider = adViewProvider
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        // A set, so a MIME type shared by several tracks appears once. All tracks count here
        // regardless of their support level. Formats without a sample MIME type are skipped.
        // Without mapped track info the array is empty.
        return mutableSetOf<String>().apply {
            exoTrackSelector.currentMappedTrackInfo?.let { mappedTracks ->
                val exoTrackType = type.toExoTrackType()
                repeat(mappedTracks.rendererCount) {
                    if (exoTrackType == mappedTracks.getRendererType(it)) {
                        val trackGroupArray = mappedTracks.getTrackGroups(it)
                        for (i in 0 until trackGroupArray.length) {
                            val trackGroup = trackGroupArray[i]
                            for (j in 0 until trackGroup.length) {
                                val format = trackGroup.getFormat(j)
                                format.sampleMimeType?.let { add(it) }
                            }
                        }
                    }
                }
            }
        }.toTypedArray()
    }
}
