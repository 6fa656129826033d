package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.os.Handler
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.image.ImageOutput
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.internal.exo.error.isRecoverable
import com.ixletor.vstb7.player.internal.exo.util.playbackActionToPlayerCommand
import com.ixletor.vstb7.player.internal.exo.util.toExoSeekParameters
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementation of [PlayerAdapter] using ExoPlayer.
 */
@UnstableApi
class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {

    private lateinit var contentURL: String
    internal lateinit var appContext: Context
    private var exoPlayer: ExoPlayer? = null
    private var thumbnailPlayer: ExoPlayer? = null
    private lateinit var adapterLogger: Logger
    private var excludeMediaSession: Boolean = false
    private lateinit var preferredSeekParameters: SeekParameters
    private var exoRenderingSurface: Surface? = null
    private lateinit var exoUIHandler: Handler
    private var exoRenderingFrame: FrameLayout? = null
    private var exoRenderingView: View? = null
    private lateinit var adaptedPlayerScope: CoroutineScope
    private lateinit var exoPlayerListener: ExoPlayerListener
    private lateinit var exoPlayerComponentListener: ExoPlayerComponentListener
    private lateinit var recoverablePlayerErrors: Map<Int, String>
    private var isPlayerInErrorRecoveryFlow: Boolean = false
    private var playerRecoveryErrorCount: Int = 0
    private var contentPosition: Long = 0L
    private var latestWindow: Timeline.Window? = null
    private var isPlaybackPaused: Boolean = false
    private lateinit var imageOutput: ImageOutput

    private fun buildThumbnailPlayer() {
        val exoBuilder = ExoPlayer.Builder(appContext)
        val trackSelector = DefaultTrackSelector(appContext)
        // Image tracks are preferred over video, so this player selects the thumbnail track and
        // delivers it to imageOutput.
        trackSelector.setParameters(trackSelector.buildUponParameters().setPrioritizeImageOverVideoEnabled(true).build())
        thumbnailPlayer = exoBuilder.setTrackSelector(trackSelector).build()
    }

    private fun checkLiveStreamMonitoringPreconditions(): Boolean {
        // Monitoring needs the configured flag, live content and a dynamic current item, all at
        // once.
        return playbackProperties.monitorLiveStream && isLive() && exoPlayer != null && exoPlayer!!.isCurrentMediaItemDynamic
    }

    private fun checkPlaybackRecovery(currentPosition: Long) {
        // Recovery ends once the position differs from the stored contentPosition while the player
        // is READY. Any change counts, not only forward movement.
        val isMonotonicallyIncreasing = contentPosition != currentPosition

        // An unchanged position, or any state other than READY, keeps the recovery flow open, so
        // this may run many times before it ends.
        if (isPlayerInErrorRecoveryFlow && isMonotonicallyIncreasing && exoPlayer?.playbackState == Player.STATE_READY) {
            playbackRecoveryEnded(true)
        }
    }

    /**
     * Clears all manual track selection overrides for a given [TrackVariantInfo.Type].
     *
     * This method updates the player's track selection parameters for the specified
     * track type, removing any user-applied overrides and allowing the player to
     * revert to its automatic selection logic.
     */
    private fun clearTrackSelectionOverrides(type : TrackVariantInfo.Type) {
        exoPlayer?.let { player ->
            player.trackSelectionParameters =
                player.trackSelectionParameters.buildUpon()
                    .setSelectUndeterminedTextLanguage(false)
                    .clearOverridesOfType(toExoTrackType(type))
                    .build()
        }
    }

    private fun continueRecovery(exception: PlaybackException, error: Error): Boolean {
        // Every condition must hold: the configured list is non-empty, the error code's mapped
        // name is in that list, isRecoverable accepts the exception, and the retry count is below
        // the configured maximum.
        return playbackProperties.recoverablePlayerErrors.isNotEmpty() && playbackProperties.recoverablePlayerErrors.contains(
            recoverablePlayerErrors[error.componentErrorCode]
        ) && isRecoverable(exception, error) && playerRecoveryErrorCount < playbackProperties.preferredMaxPlaybackRecoveryRetryCount
    }

    @MainThread
    private fun createMediaSession(player: ExoPlayer) {
        if (excludeMediaSession) {
            adapterLogger.trace { "MediaSession instance is not created based on player's configuration" }
            return
        }

        adaptedPlayerScope.launch {
            // The null check sits inside the coroutine, so only the first launch builds a session
            // and later calls leave it untouched.
            if(mediaSession == null) {
                // The timestamp suffix keeps this id distinct from earlier sessions; Media3
                // rejects two live sessions with the same id.
                val unqiueMediaSessionId = "EXO_ADAPTER_MEDIA_SESSION:${System.currentTimeMillis()}"
                mediaSession = MediaSession.Builder(appContext, player)
                    .setId(unqiueMediaSessionId)
                    .setCallback(object : MediaSession.Callback {})
                    .build()
                exoPlayerListener.setSupportMediaSessionPlaybackActions(playbackProperties.mediaSessionPlaybackActions.isNotEmpty())
            }
        }
    }

    private fun disposeRenderingView() {
        // Teardown is posted to the UI handler because views and their holders must be touched on
        // the main thread.
        exoUIHandler.post {
            exoRenderingFrame?.let { frame ->
                frame.removeView(exoRenderingView)
            }
            exoRenderingView?.let {
                if (it is SurfaceView) {
                    it.holder.removeCallback(exoPlayerComponentListener)
                } else if(it is TextureView) {
                    it.surfaceTextureListener = null
                }
                exoRenderingView = null
            }

            exoRenderingSurface?.let { surf ->
                exoPlayer?.clearVideoSurface(surf)
                exoRenderingSurface = null
            }

            exoRenderingFrame = null
        }
    }

    private fun getCurrentTimeInEpoch(): Long {

        exoPlayer?.let { exo ->
            val window = Timeline.Window()
            exo.currentTimeline.getWindow(
                exo.currentMediaItemIndex,
                window
            )
            if (isInLiveOrRestartMode()) {
                val currentLiveOffset = exo.currentLiveOffset
                // The playhead's wall-clock time is the window's current Unix time minus the live
                // offset. For example, 1_000_000 ms minus an offset of 30_000 ms gives 970_000 ms.
                if (currentLiveOffset != C.TIME_UNSET) { return window.currentUnixTimeMs - currentLiveOffset }
                return window.currentUnixTimeMs
            }
        }

        // Returned when there is no player or the item is not both live and dynamic.
        return C.TIME_UNSET
    }

    /**
     * Built custom Player commands based on configured playback actions to support in playback session
     *
     * @param[playbackActions] Refers to the list of actions that will be supported by player
     */
     fun getSupportedPlayerCommands(playbackActions: Array<Long>): Player.Commands {
        val supportedPlayerCommands = Player.Commands.Builder()
        playbackActions.forEach { action ->
            val playerCommand = playbackActionToPlayerCommand(action)
            // Actions with no matching command are logged and skipped, so the result may be empty.
            if(playerCommand != Player.COMMAND_INVALID) {
                supportedPlayerCommands.add(playerCommand)
            } else {
                adapterLogger.error { "Action $action is not supported by QuickPlay Player yet." }
            }
        }
        return supportedPlayerCommands.build()
    }

    private fun handleLiveResume(player: ExoPlayer) {

        val window = latestWindow
        // The first call only records the window; nothing is restored until a later call finds
        // playback paused.
        if (window == null) {
            latestWindow = getLatestWindow(player)
        } else {
            if (isPlaybackPaused) {
                // The position is restored only if the player is still in live playback mode for
                // the window recorded before the pause.
                if (player.isPlayerInLivePlaybackMode(window)) {
                    restoreLivePositionIfRequired(window)
                }
                // The window is refreshed and the paused flag cleared whether or not a restore
                // happened.
                latestWindow = getLatestWindow(player)
                isPlaybackPaused = false
            }
        }
    }

    private fun handleSeekPreference(seekPreference: SeekPreference?, player: ExoPlayer) {
        seekPreference?.let {
            preferredSeekParameters = it.toExoSeekParameters()
            player.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using provided SeekPreference" }
        } ?: run {
            // A null preference falls back to exact seeking.
            preferredSeekParameters = SeekParameters.EXACT
            player.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using Default SeekPreference i.e. seek to exact position" }
        }
    }

    private fun isDolbyCodec(mimeType: String?): Boolean {
        // Both plain E-AC-3 and E-AC-3 JOC count as Dolby.
        return mimeType == MimeTypes.AUDIO_E_AC3_JOC || mimeType == MimeTypes.AUDIO_E_AC3
    }

    private fun isInLiveOrRestartMode() : Boolean {
        exoPlayer?.let { exo ->
            return (exo.isCurrentMediaItemLive && exo.isCurrentMediaItemDynamic)
        }
        return false
    }

    private fun logAdTypeInfo() {
        exoPlayer?.let { exo ->
            if (exo.duration != C.TIME_UNSET) {
                val adGroupIndex = exo.currentAdGroupIndex
                val position = exo.currentTimeline.getPeriod(exo.currentPeriodIndex, Timeline.Period())
                val positionInfo = position.getAdGroupTimeUs(adGroupIndex)
                val positionType =
                    if (positionInfo == 0L) { "PRE-ROLL" }    // 0 for preroll
                    else if (positionInfo == Long.MIN_VALUE) { "POST-ROLL" }    // Long.MIN_VALUE for postroll
                    else { "MID-ROLL" }
                val adIndex = exo.currentAdIndexInAdGroup
                val adDuration = exo.duration
                adapterLogger.trace { "Currently playing $positionType ad at ad break index $adIndex in ad break with index $adGroupIndex with duration $adDuration" }
            }
        }
    }

    private fun maybeBuildAndPrepareThumbnailPlayer() {
        exoPlayer?.let { player ->
            val manifest = player.currentManifest
            // Thumbnails are set up only for static DASH content. Dynamic manifests and other
            // formats are skipped.
            if (manifest != null && manifest is DashManifest) {
                val dashManifest: DashManifest = manifest
                if (!dashManifest.dynamic) {
                    // Only the first period is scanned for image adaptation sets.
                    val period = dashManifest.getPeriod(0)
                    for (adaptationSet in period.adaptationSets) {
                        if (adaptationSet.type != C.TRACK_TYPE_IMAGE) {
                            continue
                        }
                        // The null check means the thumbnail player is built and prepared at most
                        // once, even if several image sets exist or this runs again.
                        if (thumbnailPlayer == null) {
                            buildThumbnailPlayer()
                            thumbnailPlayer?.setMediaItem(MediaItem.fromUri(contentURL))
                            thumbnailPlayer?.setImageOutput(imageOutput)
                            thumbnailPlayer?.prepare()
                        }
                    }
                }
            }
        }
    }

      private fun availableVariantsLabel(availableVariants: Set<Format?>): String {
          return "availableVariants $availableVariants"
      }

      private fun tunnelingModeLabel(): String {
          return "TUNNELING MODE ${playbackProperties.tunnelingMode}"
      }

      private fun audioTrackListLabel(availableAudioTracks: Array<TrackVariantInfo>): String {
          return "Available audio tracks: " +
              "${availableAudioTracks.map { trackVariantInfo -> "${trackVariantInfo.languageCode}:${trackVariantInfo.mimeType}:${trackVariantInfo.roles}" }}"
      }

      private fun seekProcessedLabel(): String {
          return "seek processed"
      }

      private fun suppressionClearedLabel(): String {
          return "Suppression cleared - syncing player state"
      }

      private fun audioLanguagesLabel(availableAudioLanguages: List<String>): String {
          return "Available audio languages (codec-aware): $availableAudioLanguages"
      }

      private fun thumbnailRequestLabel(positionMs: Long): String {
          return "Thumbnail bitmap requested at $positionMs"
      }

      private fun playbackStateLabel(playbackState: Int): String {
          return "Exoplayer state $playbackState"
      }

      private fun retryingLabel(): String {
          return "Player is retrying"
      }

      private fun transientFocusLossLabel(): String {
          return "Transient Audio Focus Loss"
      }
}
