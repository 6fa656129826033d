/*
 * Receives ExoPlayer analytics, media-source, player, SurfaceHolder and TextureView callbacks,
 * logs them, and turns some of them into numbered auxiliary events for PlayerAdapter.Listener. It
 * also keeps the adapter's streamInformation snapshot up to date. The adapter is held only weakly,
 * so each handler reads it through a getter and skips adapter work once it has been collected.
 * Stream information is updated copy-then-assign: a copy of the current snapshot is changed and
 * written back, and a fresh StreamInformation is used when no snapshot is available. The listener
 * keeps its own state too: the last NetworkInformation, which becomes the base of the next load
 * report, and two DRM timestamps whose difference is the license load time, so the
 * session-acquired callback must come before keys-loaded.
 */
package com.ixletor.vstb7.player.internal.exo

import android.graphics.SurfaceTexture
import android.os.Build
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.DecoderInfo
import com.ixletor.vstb7.player.info.playback.MetaTag
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoBinary
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoEmsg
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoTextInformation
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.getBufferedRange
import com.ixletor.vstb7.player.internal.exo.util.getCodecType
import com.ixletor.vstb7.player.internal.exo.util.getCodecTypeV29
import com.ixletor.vstb7.player.internal.exo.util.maybeGenerateDRMSessionContextErrorMessage
import com.ixletor.vstb7.player.internal.exo.util.toVSTB7TrackType
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * This class implements the interfaces used for Exoplayer events and forwards those events to the
 * [ExoPlayerAdapter] and the [PlayerAdapter.Listener].
 */
@UnstableApi
class ExoPlayerComponentListener(exoPlayerAdapter: ExoPlayerAdapter,
                                 private val exoLogger: Logger,
                                 private val listener: PlayerAdapter.Listener): MediaSourceEventListener,
                                Player.Listener,
                                SurfaceHolder.Callback,
                                TextureView.SurfaceTextureListener,
                                AnalyticsListener {
    /**
     * Weak so this listener, registered on player and views, does not keep the adapter alive on
     * its own.
     */
    private val exoPlayerAdapterWeak: WeakReference<ExoPlayerAdapter> = WeakReference(exoPlayerAdapter)

    /**
     * Each read calls WeakReference.get() again, so two reads in one method can give different
     * results; onLoadCompleted and surfaceDestroyed bind the adapter to a local first and return
     * early when it is gone.
     */
    private val exoPlayerAdapter: ExoPlayerAdapter?
        get() = exoPlayerAdapterWeak.get()

    /**
     * Last reported network snapshot; onLoadCompleted copies it, so any field not set there keeps
     * its previous value.
     */
    private var networkInformation: NetworkInformation = NetworkInformation()

    /**
     * Both hold eventTime.realtimeMs values, and 0 means "not recorded yet"; neither is reset in
     * this class.
     */
    private var drmSessionAcquireTimeMs: Long = 0L
    private var drmKeyLoadedTimeMs: Long = 0L

    /**
     * Derived only when both timestamps exist, e.g. session acquired at 10 000 ms and keys loaded
     * at 10 350 ms gives 350; if either is still 0 the result is 0. A later key load is measured
     * against the most recent acquire.
     */
    private val licenseLoadTime: Long
        get() = if (drmKeyLoadedTimeMs == 0L || drmSessionAcquireTimeMs == 0L) {
            0L
        } else {
            drmKeyLoadedTimeMs - drmSessionAcquireTimeMs
        }

    /**
     * Logging only; the error is not forwarded to the listener.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        exoLogger.trace { "Audio Codec Error: ${audioCodecError.localizedMessage}}" }
    }

    /**
     * Stores the decoder name and its codec type in a copy of the stream information, then reports
     * the copy as event 206 before the statistics pass runs.
     */
    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime,
                                           decoderName: String,
                                           initializedTimestampMs: Long,
                                           initializationDurationMs: Long) {
        exoLogger.trace { "Audio Decoder was Initialized" }
        exoPlayerAdapter?.also { exoAdapter ->
            val newInformation = exoPlayerAdapter?.streamInformation?.copy()?.also {
                it.audioDecoderInfo = DecoderInfo(decoderName, exoAdapter.getCodecType(decoderName))
            } ?: StreamInformation()
            // 206: stream information update
            listener.onAuxiliaryEvent(206, newInformation)
            // Must be stored first, because the statistics pass below reads the value back through
            // the adapter's getter; its result then replaces the stored copy, so the listener sees
            // the version from before that pass.
            exoAdapter.streamInformation = newInformation
            exoAdapter.streamInformation =
                PlaybackSessionStats().getUpdatedStreamInfo(exoPlayerAdapter?.streamInformation) ?: StreamInformation()
        }
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        exoLogger.trace { "Audio was Disabled" }
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        exoLogger.trace { "Audio was Enabled" }
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime,
                                           format: Format,
                                           decoderReuseEvaluation: DecoderReuseEvaluation?) {
        exoLogger.trace { "Audio Input Format was Changed: ${TrackVariantInfo.Type.AUDIO} format: ${Format.toLogString(format)}" }
    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime,
                                 bufferSize: Int,
                                 bufferSizeMs: Long,
                                 elapsedSinceLastFeedMs: Long) {
        exoLogger.trace { "Audio Underrun" }
    }

    /**
     * Cues reach the adapter only while it is still reachable; otherwise they are dropped.
     */
    override fun onCues(cueGroup: CueGroup) {
        exoPlayerAdapterWeak.get()?.onCues(cueGroup.cues)
    }

    /**
     * Only the integer volume is forwarded with 213; the muted flag is not passed on.
     */
    override fun onDeviceVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Int, muted: Boolean) {
        exoLogger.trace { "Device Audio Volume was Changed: $volume" }
        // 213: device volume change
        listener.onAuxiliaryEvent(213, volume)
    }

    /**
     * Runs only when the load data carries a format: it builds a TrackVariantInfo, tells the
     * adapter the active track changed and emits 204, for any track type.
     */
    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Downstream Format was Changed: type: ${mediaLoadData.trackType} format: ${Format.toLogString(mediaLoadData.trackFormat)}" }

        val trackFormat = mediaLoadData.trackFormat
        val type = mediaLoadData.trackType
        if (trackFormat != null) {
            val trackVariantInfo = buildTrackVariantInfo(toVSTB7TrackType(type), trackFormat)
            exoPlayerAdapter?.handleActiveTrackChanged(trackVariantInfo)
            // 204: active track changed
            listener.onAuxiliaryEvent(204, trackVariantInfo)
            // Video tracks also set the stored resolution from the variant's width and height;
            // other types leave streamInformation unchanged.
            if (trackVariantInfo.type == TrackVariantInfo.Type.VIDEO && exoPlayerAdapter != null) {
                exoPlayerAdapter?.streamInformation =
                    exoPlayerAdapter?.streamInformation?.copy()?.also {
                        it.videoResolution = VideoResolution(trackVariantInfo.width, trackVariantInfo.height)
                    } ?: StreamInformation()
            }
        }
    }

    /**
     * The key-loaded time is recorded before licenseLoadTime is read, so the difference uses this
     * event's time; if no session was acquired first, 0 is recorded.
     */
    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        super.onDrmKeysLoaded(eventTime)
        drmKeyLoadedTimeMs = eventTime.realtimeMs
        exoPlayerAdapter?.let {
            it.updateStreamStartUpTimeData(it.streamStartUpTimeData.recordLicenseLoadTimeMs(licenseLoadTime))
        }
    }

    /**
     * Start of the license timing that onDrmKeysLoaded completes.
     */
    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
        super.onDrmSessionAcquired(eventTime, state)
        drmSessionAcquireTimeMs = eventTime.realtimeMs
    }

    /**
     * The callback's count overwrites both dropped-frame fields rather than adding to them, so
     * they hold the latest report only; offset and keyframe values come from the adapter, with -1
     * when it is gone.
     */
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, count: Int, elapsedMs: Long) {
        exoLogger.trace { "Video Frames were Dropped" }
        if (exoPlayerAdapter != null) {
            exoPlayerAdapter?.streamInformation = exoPlayerAdapter?.streamInformation?.copy()?.also {
                it.droppedDisplayableFrameCount = count
                it.droppedDecodedFrameCount = count
                it.videoFrameProcessingOffsetAverage = exoPlayerAdapter?.videoFrameProcessingOffsetAverage?: -1L
                it.droppedToKeyframeCount = exoPlayerAdapter?.droppedToKeyframeCount?: -1
            } ?: StreamInformation()
        }
    }

    /**
     * Logging only.
     */
    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime,
                                loadEventInfo: LoadEventInfo,
                                mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Load was Canceled" }
    }

    /**
     * Returns early without a reachable adapter, so neither stream nor network information changes
     * then.
     */
    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime,
                                 loadEventInfo: LoadEventInfo,
                                 mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Load was Completed" }
        val exoAdapter = exoPlayerAdapter?: return
        exoPlayerAdapter?.also { adapter ->
            adapter.streamInformation = exoPlayerAdapter?.streamInformation?.copy()?.also {
                // Decoded and displayed frame rates both take the loaded format's frame rate
                // truncated to an int, or -1 without a format.
                it.bufferedRange = exoAdapter.getBufferedRange()
                it.decodedFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1
                it.displayedFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1
                it.videoFrameProcessingOffsetAverage = exoPlayerAdapter?.videoFrameProcessingOffsetAverage ?: -1L
                it.droppedToKeyframeCount = exoPlayerAdapter?.droppedToKeyframeCount?: -1
            } ?: StreamInformation()
        }

        // Observed bandwidth is bits over seconds, e.g. 250 000 bytes in 500 ms gives 2 000 000
        // bits / 0.5 s = 4 000 000 bits/sec; a zero duration gives 0 instead of an infinite rate,
        // and the result is truncated to Int.
        val totalLoadBits = loadEventInfo.bytesLoaded * 8
        val totalLoadDurationSec = loadEventInfo.loadDurationMs / 1000.00
        val calcAvgBitRate = (if (totalLoadDurationSec == 0.0) 0 else totalLoadBits/totalLoadDurationSec).toInt()
        exoLogger.trace { "Observed Bandwidth:${calcAvgBitRate} bits/sec" }
        // The meter's running estimate is reported next to the per-load figure, so the two can be
        // compared.
        val currAvgBitRate = exoAdapter.bandwidthMeter.bitrateEstimate
        // Fields missing from the format fall back to "UNKNOWN" for the id and -1 for the
        // bitrates.
        val newInformation = networkInformation.copy(
            dataSpec = loadEventInfo.dataSpec.uri.toString(),
            observedBandwidth = calcAvgBitRate,
            bandwidthEstimate = currAvgBitRate,
            formatId = mediaLoadData.trackFormat?.id ?: "UNKNOWN",
            formatBitrate = mediaLoadData.trackFormat?.bitrate ?: -1,
            mediaStartTimeMs = mediaLoadData.mediaStartTimeMs,
            elapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs,
            bytesLoaded = loadEventInfo.bytesLoaded,
            formatAverageBitrate = mediaLoadData.trackFormat?.averageBitrate ?: -1,
            formatPeakBitrate = mediaLoadData.trackFormat?.peakBitrate ?: -1,
        )
        // 205: network information update
        listener.onAuxiliaryEvent(205, newInformation)
        // Stored after the event is emitted, so it becomes the base of the next load's copy.
        networkInformation = newInformation
    }

    /**
     * Logging only; failed loads do not update network information.
     */
    override fun onLoadError(eventTime: AnalyticsListener.EventTime,
                             loadEventInfo: LoadEventInfo,
                             mediaLoadData: MediaLoadData,
                             error: IOException,
                             wasCanceled: Boolean) {
        exoLogger.trace { "Load Error: ${error.localizedMessage}" }
    }

    /**
     * Logging only.
     */
    @Deprecated("Deprecated in Java")
    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime,
                               loadEventInfo: LoadEventInfo,
                               mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Load was Started" }
    }

    /**
     * Each metadata entry is checked by type, and only binary frames, event messages and text
     * information frames are wrapped as MetaTag; all other entries are skipped.
     */
    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        exoLogger.trace { "Metadata: $metadata" }

        val metadataHolder = mutableListOf<MetaTag>()

        for (length in 0 until metadata.length()) {
            when (val metadataRaw = metadata.get(length)) {
                is BinaryFrame -> metadataHolder.add(MetaTagExoBinary(metadataRaw))
                is EventMessage -> metadataHolder.add(MetaTagExoEmsg(metadataRaw))
                is TextInformationFrame -> metadataHolder.add(MetaTagExoTextInformation(metadataRaw))
                else -> {
                    // Explicit declaration for non compliant/not supported Metadata
                }
            }
        }

        // Event 207 is sent only if at least one entry was recognised, so metadata of unsupported
        // types alone produces no event.
        if (metadataHolder.isNotEmpty()) {
            val metadataTags = MetadataInformation(metadataHolder)
            // 207: metadata changed
            listener.onAuxiliaryEvent(207, metadataTags)
        }
    }

    /**
     * Event 202 carries no payload.
     */
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        exoLogger.trace { "First Frame was Rendered" }
        // 202: first frame rendered
        listener.onAuxiliaryEvent(202)
    }

    /**
     * The texture is attached to the player as soon as it is available; the log reads the
     * adapter's rendering view only for its tag.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        exoLogger.trace { "Surface Texture with tag ${(exoPlayerAdapter?.exoRenderingView as View?)?.tag} is Available" }
        exoPlayerAdapter?.setVideoTextureView()
    }

    /**
     * Detaches the player from the texture; returning false tells TextureView not to release the
     * SurfaceTexture itself after this call.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        exoLogger.trace { "Surface Texture with tag ${(exoPlayerAdapter?.exoRenderingView as View?)?.tag} has been destroyed" }
        exoPlayerAdapter?.unsetVideoTextureView()
        return false
    }

    /**
     * Size changes are logged only; aspect handling happens in onVideoSizeChanged.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        exoLogger.trace { "Surface Texture with tag ${(exoPlayerAdapter?.exoRenderingView as View?)?.tag} Size has Changed" }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        exoLogger.trace { "Surface Texture with tag ${(exoPlayerAdapter?.exoRenderingView as View?)?.tag} has been updated" }
    }

    /**
     * Logging only.
     */
    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Upstream was Discarded" }
    }

    /**
     * After the codec error it also logs a DRM session context message when the helper returns
     * one.
     */
    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        exoLogger.trace { "Video Codec Error: ${videoCodecError.localizedMessage}}" }

        maybeGenerateDRMSessionContextErrorMessage()?.also {
            exoLogger.trace { it }
        }
    }

    /**
     * Codec type lookup depends on the platform level: Android Q (API 29) and later use
     * getCodecTypeV29, earlier ones getCodecType.
     */
    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime,
                                           decoderName: String,
                                           initializedTimestampMs: Long,
                                           initializationDurationMs: Long) {
        exoLogger.trace { "Video Decoder was Initialized" }
        exoPlayerAdapter?.also { exoAdapter ->
            val decoderInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                exoAdapter.getCodecTypeV29(decoderName)
            } else {
                exoAdapter.getCodecType(decoderName)
            }
            // Besides the decoder, the copy picks up the adapter's frame-processing offset and
            // keyframe counts (-1 if missing). Event 206 and the statistics pass then follow in
            // the same order as for audio.
            val newInformation = exoPlayerAdapter?.streamInformation?.copy()?.also {
                it.videoDecoderInfo = DecoderInfo(decoderName, decoderInfo)
                it.videoFrameProcessingOffsetAverage = exoPlayerAdapter?.videoFrameProcessingOffsetAverage ?: -1L
                it.droppedToKeyframeCount = exoPlayerAdapter?.droppedToKeyframeCount ?: -1
            } ?: StreamInformation()
            // 206: stream information update
            listener.onAuxiliaryEvent(206, newInformation)
            exoAdapter.streamInformation = newInformation
            exoAdapter.streamInformation =
                PlaybackSessionStats().getUpdatedStreamInfo(exoPlayerAdapter?.streamInformation) ?: StreamInformation()
        }
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        exoLogger.trace { "Video was Disabled" }
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        exoLogger.trace { "Video was Enabled" }
    }

    /**
     * The offset values are logged but not stored here; streamInformation takes its average from
     * the adapter.
     */
    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {
        exoLogger.trace { "Video FrameProcessing Offset: $totalProcessingOffsetUs - frameCount: $frameCount" }
    }

    /**
     * Updates the resolution from the new input format, then passes the format bitrate to the
     * adapter as a Long.
     */
    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime,
                                           format: Format,
                                           decoderReuseEvaluation: DecoderReuseEvaluation?) {
        exoLogger.trace { "Video Input Format was Changed: ${TrackVariantInfo.Type.VIDEO} format: ${Format.toLogString(format)}" }
        exoPlayerAdapter?.streamInformation = exoPlayerAdapter?.streamInformation?.copy()?.also {
            it.videoResolution = VideoResolution(format.width, format.height)
            it.videoFrameProcessingOffsetAverage = exoPlayerAdapter?.videoFrameProcessingOffsetAverage?: -1L
            it.droppedToKeyframeCount = exoPlayerAdapter?.droppedToKeyframeCount?: -1
        } ?: StreamInformation()
        exoPlayerAdapter?.handleVideoBitrateChanged(format.bitrate.toLong())
    }

    /**
     * The aspect ratio includes pixel shape, e.g. 1440x1080 with a pixel ratio of 1.333 gives
     * about 1.777, the same as 1920x1080 with square pixels.
     */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        exoLogger.trace { "Video Size was Changed" }
        if (videoSize.height != 0 || videoSize.width != 0) {
            val videoAspectRatio = (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height
            // Only a positive ratio updates the frame layout and emits 203; the event carries raw
            // width, height and pixel ratio, not the computed value.
            if (videoAspectRatio > 0) {
                exoLogger.trace { "videoAspectRatio = $videoAspectRatio" }
                exoPlayerAdapter?.aspectRatioFrameLayout?.setAspectRatio(videoAspectRatio)
                // 203: video size changed
                listener.onAuxiliaryEvent(203,
                    com.ixletor.vstb7.player.model.VideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio))
            }
        }
    }

    /**
     * Player volume is forwarded as a float with 208, separate from the device volume event 213.
     */
    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        exoLogger.trace { "Audio Volume was Changed: $volume" }
        // 208: audio volume change
        listener.onAuxiliaryEvent(208, volume)
    }

    /**
     * Logging only.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        exoLogger.trace { "SurfaceView with tag ${(exoPlayerAdapter?.exoRenderingView as View?)?.tag} has changed" }
    }

    /**
     * The surface view is attached only when the adapter is present and the holder's surface is
     * valid.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (exoPlayerAdapter != null && holder.surface.isValid) {
            exoPlayerAdapter?.setVideoSurfaceView()
            exoLogger.trace { "SurfaceView with tag ${(exoPlayerAdapter?.exoRenderingView as View).tag} has been created" }
        }
    }

    /**
     * Without a reachable adapter nothing is detached; otherwise the player is unbound from the
     * surface view before the destroy is logged.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        exoLogger.trace { "Surface was Destroyed" }
        val exoAdapter = exoPlayerAdapter ?: return
        exoAdapter.unsetVideoSurfaceView()
        exoLogger.trace { "SurfaceView with tag ${(exoPlayerAdapter?.exoRenderingView as View).tag} has been destroyed" }
    }
}
