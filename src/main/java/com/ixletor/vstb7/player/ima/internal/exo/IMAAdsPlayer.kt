/*
 * Wraps a content player that supports ads so it can be driven through the IMA player interface,
 * forwarding nearly every playback, playlist, track and listener call unchanged to contentPlayer.
 * On construction it registers a player listener, builds an IMA server-side stream URI into the
 * request when an SSAI request has no ad tag URL, and then hands the request and an internal ad
 * event listener to the player adapter's ads context. Ad callbacks from the adapter arrive at that
 * internal listener, which logs them and relays each on the main thread to the deprecated
 * adEventListener and then to the registered ad listeners. Cue points arrive two ways: the adapter
 * can report them directly, and a LOADED state change re-reads them from the content player and
 * announces them again.
 */
package com.ixletor.vstb7.player.ima.internal.exo

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.ima.internal.logger
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Decorator object around [AdComposedPlayer] to manage setup for player, especially for those related to
 * IMA SDK.
 **/
@UnstableApi
internal class IMAAdsPlayer(
  private val contentPlayer: Player,
  private val adRequest: AdRequest,
  adUIVisibilityPreference: IMAAdUIVisibilityPreference? = null
) : IMAPlayer, Player {

  /**
   * Main-thread scope used to relay ad callbacks; SupervisorJob keeps one failing relay from
   * cancelling the scope and the relays that follow it.
   */
  private val coroutineScope = CoroutineScope(Main + SupervisorJob())
  /**
   * Filled lazily from the content player, which must be an AdComposedPlayer or the cast throws
   * ClassCastException. Only a non-empty list is kept: while the player still returns an empty
   * list, each read asks it again and logs a warning. Once a list such as [0, 30000] arrives,
   * later reads return it without asking. A value set from outside replaces the cached list, and a
   * non-empty one stops further queries.
   */
  override var cuePoints: List<Long> = listOf()

    get() {
      if (field.isEmpty()) {
        field = (contentPlayer as AdComposedPlayer).cuePoints
      }
      if(field.isEmpty())
        logger.warn { "the cue point list is empty" }
      return field
    }
    set(value) {
      field = value
    }

  /**
   * Receives every ad callback from the adapter, to which it is handed through setAdsContext in
   * init. Each callback logs at trace level, then launches on Main.immediate. That runs the relay
   * in place when already on the main thread and posts it otherwise, so application listeners are
   * called on the main thread. Within a relay the deprecated adEventListener is always called
   * before forEachAdListener.
   */
  private val internalAdEventListener = object : AdEventListener {
    override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
      logger.trace { "Ad Break finished" }
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdBreakEnd(adBreakInfo)
        forEachAdListener { it.onAdBreakEnd(adBreakInfo) }
      }
    }

    override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
      logger.trace { "Ad Break started" }
      if (adBreakInfo != null) logger.trace { "$adBreakInfo" }
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdBreakStart(adBreakInfo)
        forEachAdListener { it.onAdBreakStart(adBreakInfo) }
      }
    }

    // An empty array is dropped here, so this path only ever passes non-empty cue point arrays to
    // listeners.
    override fun onAdCuePointsAvailable(cuePoints: LongArray) {
      // Ignoring the cue point call back if the cuePoints are empty.
      if (cuePoints.isNotEmpty()) {
        coroutineScope.launch(Main.immediate) {
          adEventListener?.onAdCuePointsAvailable(cuePoints)
          forEachAdListener { it.onAdCuePointsAvailable(cuePoints) }
        }
      }
    }

    override fun onAdEnd(adInfo: AdInfo) {
      logger.trace { "Ad finished" }
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdEnd(adInfo)
        forEachAdListener { it.onAdEnd(adInfo) }
      }
    }

    // Both the deprecated listener and the registered listeners receive only the wrapper, never
    // the original error. The original stays reachable as internalError, and its message is what
    // gets logged.
    override fun onAdError(error: Error) {
      // Wraps the underlying error in a generic ad playback failure error; the application can
      // inspect internalError to handle specific failure reasons.
      val topErrorWrapper =
        Error.create(errorCode = 266241,
          errorMessage = "Ad Playback failed. Please check top level error's internal error code for underlying failure reason.",
          internalError = error)

      logger.trace { "Ad Error: ${topErrorWrapper.internalError?.errorMessage}" }
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdError(topErrorWrapper)
        forEachAdListener { it.onAdError(topErrorWrapper) }
      }
    }

    override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
      logger.trace { "Ad progress" }
      logger.trace { "Ad progress info: $adProgresInfo" }
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdPlaybackProgress(adProgresInfo)
        forEachAdListener { it.onAdPlaybackProgress(adProgresInfo) }
      }
    }

    override fun onAdStart(adInfo: AdInfo) {
      logger.trace { "Ad started" }
      logger.trace { "Ad info: $adInfo" }
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdStart(adInfo)
        forEachAdListener { it.onAdStart(adInfo) }
      }
    }

    // The Open Measurement observer, when set, is told synchronously on the calling thread before
    // the main-thread relay is launched, so it sees the event no later than the listeners do.
    override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
      logger.trace { "Ads Tracking Event: $adTrackingEvent" }
      omEventObserver?.onAdTrackingEvent(adTrackingEvent)
      coroutineScope.launch(Main.immediate) {
        adEventListener?.onAdTrackingEvent(adTrackingEvent)
        forEachAdListener { it.onAdTrackingEvent(adTrackingEvent) }
      }
    }
  }

  /**
   * Still notified for every ad callback, always ahead of the registered ad listeners.
   */
  @Deprecated("Use registerAdListener/unregisterAdListener functions instead")
  override var adEventListener: AdEventListener? = null

  override var adSessionId: String? = null
    get() = null

  override var drmDelegate: DRMDelegate? = null
  /**
   * Registered on the content player in init, and only the LOADED state matters. Reading cuePoints
   * there pulls the list from the content player if none is cached yet. A non-empty list is
   * announced again here, so listeners can receive the same cue points twice: once from the
   * adapter callback and once from this listener.
   */
  private val internalPlayerListener = object : Player.Listener {
    override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
      if (PlaybackState.LOADED == playbackState) {
        val cuePoints = cuePoints

        // Ignoring the cue point call back if the cuePoints are empty.
        if (cuePoints.isNotEmpty()) {
          coroutineScope.launch(Main.immediate) {
            adEventListener?.onAdCuePointsAvailable(cuePoints.toLongArray())
            // toLongArray builds a fresh array on each call, so the deprecated listener and each
            // registered listener get separate arrays.
            forEachAdListener { it.onAdCuePointsAvailable(cuePoints.toLongArray()) }
          }
        }
      }
    }
  }
  /**
   * Read on each ad tracking event; when it is null, tracking events go only to the ad listeners.
   */
  override var omEventObserver: OpenMeasurementEventObserver? = null

  @Deprecated("Use adSessionId instead")
  override var streamId: String? = null

  /**
   * Order matters here. The player listener is attached first, and the ad tag URL must be written
   * into adRequest before setAdsContext passes the request to the adapter.
   */
  init {
    contentPlayer.addListener(internalPlayerListener)
    // If the adTagUrl is provided, use it, else build from properties
    if (null == adRequest.adTagUrl && adRequest is SSAIAdsRequest) {
      // Each optional field is copied only when non-null, so the builder keeps its own defaults
      // for the rest. For example, a VodSSAIAdsRequest with format HLS, a videoId and a
      // contentSourceId yields a URI carrying those two IDs and C.CONTENT_TYPE_HLS.
      val builder = ImaServerSideAdInsertionUriBuilder()
      adRequest.adsId?.let { builder.setAdsId(it) }
      adRequest.apiKey?.let { builder.setApiKey(it) }
      adRequest.contentUrl?.let { builder.setContentUrl(it) }
      adRequest.streamActivityMonitorId?.let { builder.setStreamActivityMonitorId(it) }
      adRequest.manifestSuffix?.let { builder.setManifestSuffix(it) }
      val adTagParameters = adRequest.adTagParameters
      if (!adTagParameters.isNullOrEmpty()) {
        builder.setAdTagParameters(adTagParameters)
      }
      // The timeout is narrowed with toInt, so it must fit in an Int; a value of 8000 passes
      // through as 8000.
      adRequest.loadMediaTimeoutMs?.let { builder.setLoadVideoTimeoutMs(it.toInt()) }
      // Only DASH and HLS are accepted. Any other format fails Assertions.checkState, which throws
      // IllegalStateException and aborts construction.
      when (adRequest.format) {
        MediaType.DASH -> builder.setFormat(C.CONTENT_TYPE_DASH)
        MediaType.HLS -> builder.setFormat(C.CONTENT_TYPE_HLS)
        else -> Assertions.checkState(false)
      }
      // VOD streams are identified by a video ID plus a content source ID, and live streams by an
      // asset key with an optional auth token. An SSAI request of neither subtype gets only the
      // common fields.
      if (adRequest is VodSSAIAdsRequest) {
        builder.setVideoId(adRequest.videoId)
        builder.setContentSourceId(adRequest.contentSourceId)
      } else if (adRequest is LiveSSAIAdsRequest) {
        builder.setAssetKey(adRequest.assetKey)
        adRequest.authToken?.let { builder.setAuthToken(it) }
      }
      // Writes back into the caller's request object, so the same AdRequest later reports this
      // built URI as its adTagUrl.
      adRequest.adTagUrl = builder.build().toString()
    }

    // Gives the adapter the request, the internal ad listener above and the optional UI visibility
    // preference. From here on, ad events reach this object through internalAdEventListener.
    contentPlayer.playerAdapter.setAdsContext(
      adRequest, internalAdEventListener, adUIVisibilityPreference
    )
  }

  /**
   * Holds weak references, so registering a listener here does not keep it alive.
   */
  override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

  /**
   * Members from here down forward to contentPlayer unchanged, except those with their own
   * comment.
   */
  override fun abort(error: Error) {
    contentPlayer.abort(error)
  }

  override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
    return contentPlayer.activeTrackVariant(type)
  }

  override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
    contentPlayer.addAuxiliaryListener(listener)
  }

  /**
   * Listeners are attached directly to the content player, so they see its state changes exactly
   * as it reports them.
   */
  override fun addListener(listener: Player.Listener) {
    contentPlayer.addListener(listener)
  }

  override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
    contentPlayer.addMediaPlaylistItem(mediaPlaylistItem)
  }

  override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
    contentPlayer.addMediaPlaylistItemAt(index, mediaPlaylistItem)
  }

  override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
    contentPlayer.addMediaPlaylistItems(mediaPlaylistItems)
  }

  override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
    contentPlayer.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
  }

  /**
   * Does nothing when the adapter is not an ExoPlayerAdapter; no error is raised.
   */
  override fun attachAdProviderView(adViewProvider: AdViewProvider) {
    (contentPlayer.playerAdapter as? ExoPlayerAdapter)?.attachAdViewProvider(adViewProvider)
  }

  override fun availableMimeType(type: TrackVariantInfo.Type) = contentPlayer.availableMimeType(type)

  override fun availableTrackVariants(type: TrackVariantInfo.Type) = contentPlayer.availableTrackVariants(type)

  override fun clearMediaPlaylist() {
    contentPlayer.clearMediaPlaylist()
  }

  override val activeAudioLanguage: AudioLanguageInfo?
    get() = contentPlayer.activeAudioLanguage

  /**
   * Only a CSAIAdsRequest reports CSAI; every other request type, live and VOD SSAI included,
   * reports SSAI.
   */
  override val adInsertionType: AdInsertionType
    get() = if (adRequest is CSAIAdsRequest) AdInsertionType.CSAI else AdInsertionType.SSAI

  /**
   * Unchecked cast, like cuePoints: a content player that is not an AdComposedPlayer throws
   * ClassCastException here.
   */
  override val adPlayerViews: List<FrameLayout>?
    get() = (contentPlayer as AdComposedPlayer).adPlayerViews

  override val allMediaPlaylistItems: List<MediaPlaylistItem>?
    get() = contentPlayer.allMediaPlaylistItems

  override var audioVolume: Float
    get() = contentPlayer.audioVolume
    set(value) {
      contentPlayer.audioVolume = value
    }

  override var audioVolumeMuted: Boolean
    get() = contentPlayer.audioVolumeMuted
    set(value) {
      contentPlayer.audioVolumeMuted = value
    }

  override val availableAudioLanguages: List<AudioLanguageInfo>
    get() = contentPlayer.availableAudioLanguages

  override val availableSubtitleLanguages: List<String>
    get() = contentPlayer.availableSubtitleLanguages

  override val bufferingState: BufferingState
    get() = contentPlayer.bufferingState

  override val captionSettingsSelector: CaptionSettingsSelector
    get() = contentPlayer.captionSettingsSelector

  override val contentURL: String
    get() = contentPlayer.contentURL

  override val currentEpochTimeMs: Long
    get() = contentPlayer.currentEpochTimeMs
  override val currentMediaPlaylistItem: MediaPlaylistItem?
    get() {
      return contentPlayer.currentMediaPlaylistItem
    }

  override val currentMediaPlaylistItemIndex: Int
    @Throws(InterruptedException::class)
    get() = contentPlayer.currentMediaPlaylistItemIndex
  override val currentOffsetFromLiveEdgeMs: Long
    get() = contentPlayer.currentOffsetFromLiveEdgeMs

  override val currentTimeInWindowMs: Long
    get() {
      return contentPlayer.currentTimeInWindowMs
    }

  override val currentWindowDurationMs: Long
    get() = contentPlayer.currentWindowDurationMs

  override val deviceAudioMaxVolume: Int
    @Throws(InterruptedException::class)
    get() = contentPlayer.deviceAudioMaxVolume

  override var deviceAudioVolume: Int
    @Throws(InterruptedException::class)
    get() = contentPlayer.deviceAudioVolume
    set(value) {
      contentPlayer.deviceAudioVolume = value
    }

  @Throws(MediaCodecUtil.DecoderQueryException::class)
  override fun getMaxSupportedSecuredDecoderInstances(mimeType: String, tunnelingMode: Boolean) = contentPlayer.getMaxSupportedSecuredDecoderInstances(mimeType, tunnelingMode)

  override fun getMediaPlaylistItemAt(index: Int) = contentPlayer.getMediaPlaylistItemAt(index)

  override val mediaPlaylistItemCount: Int
    get() = contentPlayer.mediaPlaylistItemCount

  override val nextMediaPlaylistItemIndex: Int
    @Throws(InterruptedException::class)
    get() = contentPlayer.nextMediaPlaylistItemIndex

  override val playbackProperties: PlaybackProperties
    get() = contentPlayer.playbackProperties

  override var playbackRateFactor: Float
    get() = contentPlayer.playbackRateFactor
    set(value) {
      contentPlayer.playbackRateFactor = value
    }

  override val playbackState: PlaybackState
    get() = contentPlayer.playbackState

  override val playerAdapter: PlayerAdapter
    get() = contentPlayer.playerAdapter

  /**
   * Derived rather than stored: AD exactly while the content player reports isPlayingAd, MAIN
   * otherwise.
   */
  override val playerContext: PlayerContext
    get() = if (isPlayingAd) PlayerContext.AD else PlayerContext.MAIN

  override val playerView: FrameLayout?
    get() = contentPlayer.playerView

  override var preferredAudioMimeTypes: Array<String>?
    get() = contentPlayer.preferredAudioMimeTypes
    set(value) {
      contentPlayer.preferredAudioMimeTypes = value
    }

  override var preferredVideoMimeTypes: Array<String>?
    get() = contentPlayer.preferredVideoMimeTypes
    set(value) {
      contentPlayer.preferredVideoMimeTypes = value
    }

  override val previousMediaPlaylistItemIndex: Int
    @Throws(InterruptedException::class)
    get() = contentPlayer.previousMediaPlaylistItemIndex

  override val rawPlayer: Any?
    get() = contentPlayer.rawPlayer

  override var resizeMode: ResizeMode
    get() = contentPlayer.resizeMode
    set(value) {
      contentPlayer.resizeMode = value
    }

  override val seekingState: SeekingState
    get() = contentPlayer.seekingState

  override val streamInformation: StreamInformation?
    get() {
      return contentPlayer.streamInformation
    }

  override var subtitleBottomMarginPosition: Int
    get() {
      return contentPlayer.subtitleBottomMarginPosition
    }
    set(value) {
      contentPlayer.subtitleBottomMarginPosition = value
    }

  override val subtitleView: FrameLayout?
    get() {
      return contentPlayer.subtitleView
    }

  /**
   * Suspend form of the thumbnail lookup; the callback form at the end of the class forwards the
   * same way.
   */
  override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap?) -> Unit) {
    contentPlayer.getThumbnail(positionMs, thumbnailHandler)
  }
  override fun getThumbnailUrl(positionMs: Long): String? = contentPlayer.getThumbnailUrl(positionMs)
  @Throws(InterruptedException::class)
  override fun hasNextMediaPlaylistItem() = contentPlayer.hasNextMediaPlaylistItem()
  @Throws(InterruptedException::class)
  override fun hasPreviousMediaPlaylistItem() = contentPlayer.hasPreviousMediaPlaylistItem()
  override val isLive: Boolean
    get() = contentPlayer.isLive

  override val isPlayingAd: Boolean
    get() = contentPlayer.isPlayingAd
  override fun load() {
    contentPlayer.load()
  }

  override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
    contentPlayer.moveMediaPlaylistItem(currentIndex, newIndex)
  }

  override fun pause() {
    contentPlayer.pause()
  }

  override fun play() {
    contentPlayer.play()
  }

  override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
    contentPlayer.removeAuxiliaryListener(listener)
  }

  override fun removeListener(listener: Player.Listener) {
    contentPlayer.removeListener(listener)
  }

  override fun removeMediaPlaylistItem(index: Int) {
    contentPlayer.removeMediaPlaylistItem(index)
  }

  override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
    contentPlayer.removeMediaPlaylistItems(fromIndex, toIndex)
  }

  /**
   * Goes to the player adapter that holds the ads context set in init, not to the content player
   * itself.
   */
  override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
    contentPlayer.playerAdapter.replaceAdTagParameters(adTagParameters)
  }
  override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
    contentPlayer.replaceMediaPlaylistItem(index, mediaPlaylistItem)
  }

  override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
    contentPlayer.seek(seekPoint, seekPreference)
  }

  override fun seekBack() {
    contentPlayer.seekBack()
  }

  override fun seekForward() {
    contentPlayer.seekForward()
  }

  override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
    contentPlayer.seekTo(mediaItemIndex, positionMs)
  }

  override fun seekToLiveEdge() {
    contentPlayer.seekToLiveEdge()
  }

  override fun seekToNextMediaPlaylistItem() {
    contentPlayer.seekToNextMediaPlaylistItem()
  }

  override fun seekToPreviousMediaPlaylistItem() {
    contentPlayer.seekToPreviousMediaPlaylistItem()
  }

  override fun send(
    streamTimelineEvent: StreamTimelineEvent,
    suggestedAction: Action,
    streamTimelineMetadata: StreamTimelineMetadata?) {
    contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
  }

  override fun setCurrentPlayingIndex(index: Int) {
    contentPlayer.setCurrentPlayingIndex(index)
  }

  override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
    contentPlayer.setMediaPlaylistItem(mediaPlaylistItem)
  }

  override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
    contentPlayer.setPreferredAudioLanguage(audioLanguageInfo)
  }

  override fun setPreferredBitrateThresholds(
    maxBitrate: Int,
    minBitrate: Int) {
    contentPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)
  }

  override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
    contentPlayer.setPreferredMimeTypes(type, preferredMimeTypes)
  }

  @Deprecated("Replaced with setPreferredBitrateThresholds")
  override fun setPreferredPeakBitrateThreshold(
    type: TrackVariantInfo.Type,
    peakBitrate: Int
  ) {
    contentPlayer.setPreferredPeakBitrateThreshold(type, peakBitrate)
  }

  override fun setPreferredSubtitleLanguage(languageCode: String) {
    contentPlayer.setPreferredSubtitleLanguage(languageCode)
  }

  override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
    contentPlayer.setPreferredTrackVariant(type, variantInfo)
  }

  override fun setRepeatMode(enableRepeatMode: kotlin.Boolean, repeatTimeline: kotlin.Boolean) {
    contentPlayer.setRepeatMode(enableRepeatMode, repeatTimeline)
  }

  override fun setShuffleMode(enableShuffleMode: kotlin.Boolean, shuffledIndices: kotlin.IntArray?, randomSeed: kotlin.Long?) {
    contentPlayer.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
  }

  override fun stop() = contentPlayer.stop()

  override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
    contentPlayer.updateMediaMetadata(mediaMetadata)
  }

  /**
   * Callback variant of the thumbnail lookup, forwarded like the suspend variant above.
   */
  override fun getThumbnail(positionMs: Long, callback: Player.ThumbnailCallback) {
    contentPlayer.getThumbnail(positionMs, callback)
  }

}
