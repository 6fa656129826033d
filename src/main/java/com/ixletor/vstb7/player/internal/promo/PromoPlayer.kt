/*
 * Wraps a content player so that promos stitched into the stream behave like ad breaks. At
 * construction, back-to-back promos are grouped into breaks and turned into AdInfo records. The
 * internal listener on the content player then drives everything from progress updates: it starts
 * and ends breaks and promos, switches playerContext between MAIN and PROMO, sends tracking events
 * to the policy handler and omEventObserver, and notifies ad listeners on the main thread. A
 * handler on a HandlerThread reports the active promo's progress during a break. Listeners added
 * through addListener are wrapped in proxies that remove promo time from the reported position and
 * duration, and most other members forward to the content player.
 */
package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorTo
import com.ixletor.vstb7.player.ad.util.findAllAdBreaksDuration
import com.ixletor.vstb7.player.ad.util.policyLogger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.promo.Promo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.ReplaceWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

const val SEEK_ADJUST_VALUE = 1000

/**
 * Logger tagged for this player, with call-site prefixes; used when no logger is passed to the
 * constructor.
 */
internal val defaultPlayerLogger: Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("FL_PROMO_PLAYER")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }

class PromoPlayer constructor(
    val contentPlayer: Player,
    promos: List<Promo>,
    val adPlaybackPolicy: AdPlaybackPolicy? = null,
    val playbackPolicyHandler: PlaybackPolicyHandler? = null,
    val playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener? = null,
    private val logger: Logger = defaultPlayerLogger,
) : AdComposedPlayer {
    /**
     * The break being tracked: seeded with the first break on LOADED, replaced by
     * setNextActivePromoBreak, and cleared after the break ends.
     */
    private var activePromoBreakInfo: AdBreakInfo? = null
    private var activePromoInfo: AdInfo? = null
    /**
     * Together with isPromoStarted, makes sure start callbacks fire once per break or promo; each
     * flag is reset when its end is reached or the session is released.
     */
    private var isPromoBreakStarted: Boolean = false
    private var isPromoStarted: Boolean = false
    /**
     * Exists only between the start and end of a break, and only when someone listens for ad
     * events.
     */
    private var promoPlaybackProgressHandler: PromoPlaybackProgressHandler? = null
    private var promoPlaybackProgressHandlerThread: HandlerThread? = null

    /**
     * Reads always return null, whatever is assigned.
     */
    override var adSessionId: String? = null
        get() = null
    override var drmDelegate: DRMDelegate? = null
    override var omEventObserver: OpenMeasurementEventObserver? = null

    private val promoInfoList: MutableList<AdInfo> = mutableListOf()
    private val promoBreakInfoList: MutableList<AdBreakInfo> = mutableListOf()

    /**
     * Main-thread scope for listener notifications; the SupervisorJob keeps one failing
     * notification from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * MAIN outside breaks and PROMO from startPromoBreak to endPromoBreak; isPlayingAd and both
     * next-break and next-promo lookups depend on it.
     */
    private var internalPlayerContext: PlayerContext = PlayerContext.MAIN

    private val playerListenerProxies: MutableList<PlayerListenerProxy> = mutableListOf()

    private var isInitialPlayback: Boolean = true
    /**
     * End offset of the last started break; -1.0 means no break has started since the last
     * release, which keeps setNextActivePromoBreak idle until the seeded first break begins.
     */
    private var previousActivePromoBreakTimeOffset: Double = -1.0
    /**
     * Total promo time, computed once in init and subtracted from reported window durations.
     */
    private var vodSessionPromosDuration: Long = 0
    private var promoPlaybackPolicyHandler: PlaybackPolicyHandler? = null

    /**
     * Registered once in init and unregistered by releaseSession; while a break is active,
     * returning to the foreground is reported to the policy handler as an interruption.
     */
    private val appLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppForeground() {
            policyLogger.trace { "onAppForeground" }
            if (isPlayingAd) {
                promoPlaybackPolicyHandler?.playbackInterrupted()
            }
        }
    }

    private val internalPlayerListener = object : Player.Listener {
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            // STOPPING tears the promo session down; LOADED sets it up again with the first break
            // and promo.
            if (playbackState == PlaybackState.STOPPING) {
                releaseSession()
            }
            if (playbackState == PlaybackState.LOADED) {
                prepareSession()
            }
        }

        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            // Negative times, and times while the content player itself is playing an ad, are
            // ignored.
            if (currentTimeInWindowMs < 0 || contentPlayer.isPlayingAd) {
                return
            }

            // The break block runs only once the playhead reaches the break start; until then
            // return@let skips ahead to the lookups below.
            activePromoBreakInfo?.let { activePromoBreakInfo ->
                if (!isPromoBreakStarted && currentTimeInWindowMs < activePromoBreakInfo.adBreakStartTimeOffsetMs) return@let
                if (!isPromoBreakStarted) {
                    startPromoBreak(activePromoBreakInfo)
                    isPromoBreakStarted = true
                }

                activePromoInfo?.let { activePromoInfo ->
                    if (!isPromoStarted) {
                        startPromo(activePromoInfo)
                        isPromoStarted = true
                    }

                    updatePromoPlaybackProgress(currentTimeInWindowMs)

                    // A promo ends on the first update at or past its end: a promo at 10000
                    // lasting 5000 ends on the first update at 15000 or later.
                    if (currentTimeInWindowMs >= activePromoInfo.adStartTimeOffsetMs + activePromoInfo.durationMs) {
                        endPromo(activePromoInfo)
                        isPromoStarted = false
                    }
                }

                // Checked after the promo, so the last promo and its break can both end in the
                // same update.
                if (currentTimeInWindowMs >= activePromoBreakInfo.adBreakStartTimeOffsetMs + activePromoBreakInfo.durationMs) {
                    endPromoBreak(activePromoBreakInfo)
                    isPromoBreakStarted = false
                }
            }

            // Lookups run only while nothing is started, so a running break or promo is never
            // replaced part-way through.
            if (!isPromoBreakStarted) {
                setNextActivePromoBreak(currentTimeInWindowMs)
            }

            if (!isPromoStarted) {
                setNextActivePromo(currentTimeInWindowMs)
            }
        }

        override fun onError(error: Error) {
            logger.trace { "Player error: $error" }
            // Any player error resets the session just as STOPPING does.
            releaseSession()
        }

        // Announces cue points to both the deprecated adEventListener and the registered listeners
        // before seeding.
        private fun prepareSession() {
            val vodSessionCuePoints = getVODSessionCuePoints()
            if (vodSessionCuePoints.isNotEmpty()) {
                adEventListener?.onAdCuePointsAvailable(vodSessionCuePoints.toLongArray())
                forEachAdListener { it.onAdCuePointsAvailable(vodSessionCuePoints.toLongArray()) }
            }
            // With an empty list nothing is seeded. This seeds the first break and promo so
            // progress updates can start them.
            activePromoBreakInfo = promoBreakInfoList.firstOrNull()
            activePromoInfo = promoInfoList.firstOrNull()
        }

        // Runs only in MAIN context, after some break has started and once the playhead is past
        // that break's end. It selects the first break whose half-open range contains the
        // playhead, so a later break is picked up only when playback is inside it.
        private fun setNextActivePromoBreak(currentTimeInWindowMs: Long) {
            if (internalPlayerContext == PlayerContext.MAIN && previousActivePromoBreakTimeOffset != -1.0) {
                if (currentTimeInWindowMs > previousActivePromoBreakTimeOffset) {
                    for (promoBreak in promoBreakInfoList) {
                        if (!isInPromoBreak(currentTimeInWindowMs, promoBreak)) {
                            continue
                        }
                        activePromoBreakInfo = promoBreak
                        break
                    }
                }
            }
        }

        // Runs only inside a break after the previous promo has been cleared, and selects the
        // first promo whose range contains the playhead.
        private fun setNextActivePromo(currentTimeInWindowMs: Long) {
            if (internalPlayerContext == PlayerContext.PROMO && activePromoInfo == null) {
                for (promo in promoInfoList) {
                    if (!isInPromo(currentTimeInWindowMs, promo)) {
                        continue
                    }
                    activePromoInfo = promo
                    break
                }
            }
        }

        private fun setAdPlaybackPolicyAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            logger.trace { adTrackingEvent.name }

            // The policy handler is updated only when the event changes, while omEventObserver
            // receives every event.
            if (promoPlaybackPolicyHandler?.adTrackingEvent != adTrackingEvent) {
                promoPlaybackPolicyHandler?.adTrackingEvent = adTrackingEvent
            }
            omEventObserver?.onAdTrackingEvent(adTrackingEvent)
        }

        private fun startPromoBreak(promoBreakInfo: AdBreakInfo) {
            logger.trace { promoBreakInfo.toString() }

            // Recording the break end here is what enables setNextActivePromoBreak to look for
            // later breaks.
            previousActivePromoBreakTimeOffset = promoBreakInfo.adBreakStartTimeOffsetMs + promoBreakInfo.durationMs
            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_BREAK_STARTED_EVENT)
            internalPlayerContext = PlayerContext.PROMO
            // Reporting is set up before listeners are notified; it does nothing when nobody
            // listens.
            startPromoPlaybackProgressReporting()

            // Main.immediate runs the notification at once when already on the main thread and
            // posts it otherwise.
            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdBreakStart(promoBreakInfo)
                forEachAdListener { it.onAdBreakStart(promoBreakInfo) }
            }
        }

        private fun startPromo(promoInfo: AdInfo) {
            logger.trace { promoInfo.toString() }

            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_STARTED_EVENT)

            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdStart(promoInfo)
                forEachAdListener { it.onAdStart(promoInfo) }
            }
        }

        private fun updatePromoPlaybackProgress(currentTimeInWindowMs: Long) {
            activePromoInfo?.let {
                // Remaining time is end offset minus playhead: a promo at 60000 lasting 15000
                // gives 13000 ms at 62000.
                val timeRemaining = it.durationMs - currentTimeInWindowMs + it.adStartTimeOffsetMs
                promoPlaybackProgressHandler?.updateProgress(it, timeRemaining.toLong())
            }
        }

        private fun cancelPromoPlaybackProgress() {
            promoPlaybackProgressHandler?.cancelProgress()
        }

        private fun endPromo(promoInfo: AdInfo) {
            logger.trace { promoInfo.toString() }

            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_ENDED_EVENT)
            cancelPromoPlaybackProgress()

            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdEnd(promoInfo)
                forEachAdListener { it.onAdEnd(promoInfo) }
                // Cleared inside the coroutine, after listeners have seen the end;
                // setNextActivePromo picks the next promo only once this has run.
                activePromoInfo = null
            }
        }

        private fun endPromoBreak(promoBreak: AdBreakInfo) {
            logger.trace { promoBreak.toString() }

            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_BREAK_ENDED_EVENT)
            stopPromoPlaybackProgressReporting()
            // Returning to MAIN stops setNextActivePromo from picking further promos.
            internalPlayerContext = PlayerContext.MAIN

            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdBreakEnd(promoBreak)
                forEachAdListener { it.onAdBreakEnd(promoBreak) }
                // Cleared after notification; until then the break block may still see the ended
                // break.
                activePromoBreakInfo = null
            }
        }
    }

    override var preferredAudioMimeTypes: Array<String>? = null
    override var preferredVideoMimeTypes: Array<String>? = null

    /**
     * Kept alongside adListeners; each notification goes to both.
     */
    @Deprecated("Use registerAdListener/unregisterAdListener functions instead")
    override var adEventListener: AdEventListener? = null
    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    override val adInsertionType: AdInsertionType?
        get() = null
    /**
     * Unless noted, the members below forward directly to contentPlayer.
     */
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
    override val playerView: FrameLayout?
        get() = contentPlayer.playerView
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
        get() = contentPlayer.streamInformation
    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(value) {
            contentPlayer.subtitleBottomMarginPosition = value
        }
    override val subtitleView: FrameLayout?
        get() = contentPlayer.subtitleView

    /**
     * Breaks are built before promos because creatingPromoInfo looks up each promo's break, and
     * the total promo duration is computed from those breaks.
     */
    init {
        createPromoBreakInfoList(promos)
        creatingPromoInfo(promos)
        vodSessionPromosDuration = findAllAdBreaksDuration(promoBreakInfoList)
        contentPlayer.addListener(internalPlayerListener)
        // Construction requires either playbackPolicyHandler or adPlaybackPolicy; when both are
        // null, checkNotNull throws IllegalStateException.
        promoPlaybackPolicyHandler = playbackPolicyHandler ?: DefaultAdCuePointPlaybackPolicyHandler(contentPlayer, checkNotNull(adPlaybackPolicy))
        playbackPolicyHandlerListener?.let { promoPlaybackPolicyHandler?.listener = it }
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
        preferredAudioMimeTypes = contentPlayer.preferredAudioMimeTypes
        preferredVideoMimeTypes = contentPlayer.preferredVideoMimeTypes
    }

    @Deprecated("Replaced with setPreferredBitrateThresholds", ReplaceWith("player.setPreferredPeakBitrateThreshold(type, peakBitrate)"))
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        contentPlayer.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.removeAuxiliaryListener(listener)
    }

    override fun addListener(listener: Player.Listener) {
        registerProxyListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        unregisterProxyListener(listener)
    }

    /**
     * Seeks the content player to the active break's end plus 1000 ms, for example 76000 for a
     * break at 60000 lasting 15000; with no active break it does nothing.
     */
    override fun discardAdBreak() {
        activePromoBreakInfo?.let {
            val timeRemaining = it.adBreakStartTimeOffsetMs + it.durationMs
            contentPlayer.seek((timeRemaining + 1000).toLong())
        }
    }

    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo = contentPlayer.activeTrackVariant(type)

    override val activeAudioLanguage: AudioLanguageInfo?
        get() = contentPlayer.activeAudioLanguage

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> = contentPlayer.availableMimeType(type)

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> = contentPlayer.availableTrackVariants(type)

    /**
     * Requires contentPlayer to be an AdComposedPlayer; otherwise the cast throws
     * ClassCastException.
     */
    override val adPlayerViews: List<FrameLayout>?
        get() = (contentPlayer as AdComposedPlayer).adPlayerViews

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

    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = playerAdapter.captionSettingSelector

    override val contentURL: String
        get() = contentPlayer.contentURL

    /**
     * Cue points are break start offsets truncated to Long; assignments are ignored.
     */
    override var cuePoints: List<Long>
        get() {
            val cuePoints = mutableListOf<Long>()
            for (breakInfo in promoBreakInfoList) {
                cuePoints.add(breakInfo.adBreakStartTimeOffsetMs.toLong())
            }
            return cuePoints
        }
        set(_) {}

    override val currentEpochTimeMs: Long
        get() = contentPlayer.currentEpochTimeMs

    override val currentOffsetFromLiveEdgeMs: Long
        get() = contentPlayer.currentOffsetFromLiveEdgeMs

    /**
     * Subtracts whatever findAdBreakDurationsPriorTo returns for the content playhead and clamps
     * the result at 0, so promo time is hidden from callers.
     */
    override val currentTimeInWindowMs: Long
        get() {
            val isStartTimeOffsetBeforeAdBreaks = contentPlayer.currentTimeInWindowMs
            val totalAdsDuration = findAdBreakDurationsPriorTo(isStartTimeOffsetBeforeAdBreaks, promoBreakInfoList)
            val getTotalTimeMinusAdsDuration = contentPlayer.currentTimeInWindowMs - totalAdsDuration
            return if (getTotalTimeMinusAdsDuration < 0) {
                0L
            } else getTotalTimeMinusAdsDuration
        }

    /**
     * Uses the total promo duration fixed at construction.
     */
    override val currentWindowDurationMs: Long
        get() = (contentPlayer.currentWindowDurationMs - vodSessionPromosDuration)

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume

    override var deviceAudioVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioVolume
        set(value) {
            contentPlayer.deviceAudioVolume = value
        }

    override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap?) -> Unit) {
        contentPlayer.getThumbnail(positionMs, thumbnailHandler)
    }

    override val isLive: Boolean get() = contentPlayer.isLive

    /**
     * True only during a promo break, not when the content player plays its own ads.
     */
    override val isPlayingAd: Boolean get() = playerContext == PlayerContext.PROMO

    override val playerContext: PlayerContext
        get() = internalPlayerContext

    /**
     * Only the first load or play resolves the initial start time through the policy handler; the
     * flag is then cleared, so later calls just forward.
     */
    override fun load() {
        if (isInitialPlayback) {
            val initialStartTime = contentPlayer.playbackProperties.initialStartTimeMs
            promoPlaybackPolicyHandler?.resolveSeekIntent(initialStartTime)
            isInitialPlayback = !isInitialPlayback
        }
        contentPlayer.load()
    }

    override fun pause() {
        contentPlayer.pause()
    }

    override fun play() {
        if (isInitialPlayback) {
            val initialStartTime = contentPlayer.playbackProperties.initialStartTimeMs
            promoPlaybackPolicyHandler?.resolveSeekIntent(initialStartTime)
            isInitialPlayback = !isInitialPlayback
        }
        contentPlayer.play()
    }

    /**
     * Seeks always go through the policy handler, which decides where the content player actually
     * lands.
     */
    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        promoPlaybackPolicyHandler?.resolveSeekIntent(seekPoint, seekPreference)
    }

    /**
     * Uses the unadjusted content playhead: at 20000 with a 10000 increment it asks for 10000;
     * results below 0, or a missing increment, do nothing.
     */
    override fun seekBack() {
        playbackProperties.preferredSeekBackIncrementMs?.let {
            val backWard = contentPlayer.currentTimeInWindowMs - it.toLong()
            if (backWard >= 0) {
                promoPlaybackPolicyHandler?.resolveSeekIntent(backWard, SeekPreference.EXACT)
            }
        }
    }

    /**
     * Skipped when the target would pass the content window duration, which still includes promo
     * time.
     */
    override fun seekForward() {
        playbackProperties.preferredSeekForwardIncrementMs?.let {
            val forward = contentPlayer.currentTimeInWindowMs + it.toLong()
            if (forward <= contentPlayer.currentWindowDurationMs) {
                promoPlaybackPolicyHandler?.resolveSeekIntent(forward, SeekPreference.EXACT)
            }
        }
    }

    override fun seekToLiveEdge() {
        contentPlayer.seekToLiveEdge()
    }

    override fun send(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
        contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        contentPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        contentPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    /**
     * Seeks to the active promo's end offset; without an active promo nothing happens.
     */
    override fun skipAd() {
        val timeRemaining = activePromoInfo?.let { (it.adStartTimeOffsetMs + it.durationMs).toLong() } ?: 0L
        if (timeRemaining > 0) {
            contentPlayer.seek(timeRemaining)
        }
    }

    override fun stop() {
        contentPlayer.stop()
    }

    // Groups back-to-back promos into a single promo break
    private fun createPromoBreakInfoList(promos: List<Promo>) {
        // Promos at 0 (10000 ms), 10000 (5000 ms) and 60000 (15000 ms) give two breaks. The first
        // starts at 0, lasts 15000 and holds 2 ads; the second starts at 60000, lasts 15000 and
        // holds 1 ad.
        val promosToAdContentTimePosition = promos.promoTimeToPromoContentTimePosition()
        var startIndex: Int = 0
        var continuedPosition = 0
        var totalAds = 0
        var promoBreakId: String? = null
        var promoBreakStartTimeOffset: Double = 0.0
        var promoBreakDuration: Double = 0.0
        promos.forEachIndexed { index, p ->
            if (startIndex == index) {
                for (internalIndex in startIndex until promos.size) {
                    val promo = promos[internalIndex]
                    if (promoBreakId == null) {
                        promoBreakId = promo.id
                        promoBreakStartTimeOffset = promo.startTimeOffsetMs
                        promoBreakDuration = promo.durationMs
                        totalAds++
                        continuedPosition = 1
                    } else {
                        // Contiguity needs the start to exactly equal the running break end,
                        // compared as doubles.
                        if (promo.startTimeOffsetMs != promoBreakStartTimeOffset + promoBreakDuration) {
                            // p is the promo at startIndex, so the break takes the id and position
                            // of its first promo.
                            val breakInfo = p.toAdBreakInfo(
                                    promosToAdContentTimePosition[index],
                                    promoBreakStartTimeOffset,
                                    promoBreakDuration,
                                    totalAds,
                                    continuedPosition)
                            promoBreakInfoList.add(breakInfo)

                            continuedPosition = 0 //reset continuedPosition to initial state while loop again
                            totalAds = 0
                            promoBreakStartTimeOffset = 0.0
                            promoBreakDuration = 0.0 // reset promoBreakDuration to initial state while loop again
                            startIndex = internalIndex //next break starts at the promo that ended this one
                            promoBreakId = null
                            return@forEachIndexed
                        }
                        promoBreakDuration += promo.durationMs
                        totalAds++
                        continuedPosition++
                    }
                }
            }
        }
        // The last open break is added after the loop, with the same values toAdBreakInfo would
        // pass.
        promoBreakId?.let {
            promoBreakInfoList.add(AdBreakInfo(
                    it,
                    promosToAdContentTimePosition[startIndex],
                    continuedPosition,
                    promoBreakStartTimeOffset,
                    -1.0,
                    promoBreakDuration,
                    totalAds,
                    Int.MIN_VALUE,
            ))
        }
    }

    /**
     * Attaches each promo to the first break that it starts or lies inside. The sequence resets at
     * a break start and counts up within the break, so the example promos get sequences 1, 2 and
     * 1. A promo matching no break gets a null break.
     */
    private fun creatingPromoInfo(promos: List<Promo>) {
        var sequence = 0
        promos.forEach { p ->
            promoBreakInfoList.find { lastBreak ->
                when {
                    p.startTimeOffsetMs == lastBreak.adBreakStartTimeOffsetMs -> {
                        sequence = 0
                        true
                    }

                    p.startTimeOffsetMs > lastBreak.adBreakStartTimeOffsetMs &&
                            p.startTimeOffsetMs < (lastBreak.adBreakStartTimeOffsetMs + lastBreak.durationMs) -> {
                        sequence++
                        true
                    }

                    else -> {
                        false
                    }
                }
            }.apply {
                val promoInfo = p.toAdInfo(sequence + 1, this) // sequence index from 1
                promoInfoList.add(promoInfo)
            }
        }
    }

    /**
     * Both checks use half-open ranges: a playhead exactly at the end is outside.
     */
    private fun isInPromo(playhead: Long, promoInfo: AdInfo): Boolean = playhead >= promoInfo.adStartTimeOffsetMs && playhead < promoInfo.adStartTimeOffsetMs + promoInfo.durationMs

    private fun isInPromoBreak(playhead: Long, promoBreakInfo: AdBreakInfo): Boolean = playhead >= promoBreakInfo.adBreakStartTimeOffsetMs && playhead < promoBreakInfo.adBreakStartTimeOffsetMs + promoBreakInfo.durationMs

    /**
     * Same start offsets as the cuePoints getter, used when announcing cue points on LOADED.
     */
    private fun getVODSessionCuePoints(): MutableList<Long> {
        val cuePoints = mutableListOf<Long>()
        for (breakInfo in promoBreakInfoList) {
            cuePoints.add(breakInfo.adBreakStartTimeOffsetMs.toLong())
        }
        return cuePoints
    }

    /**
     * Returns to a state in which only a new LOADED can seed breaks again, and stops the lifecycle
     * callback.
     */
    private fun releaseSession() {
        activePromoInfo = null
        activePromoBreakInfo = null
        previousActivePromoBreakTimeOffset = -1.0
        isPromoBreakStarted = false
        isPromoStarted = false
        internalPlayerContext = PlayerContext.MAIN
        stopPromoPlaybackProgressReporting()
        AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
    }

    /**
     * Starts a background-priority HandlerThread and binds the handler to its looper; when nobody
     * listens, both stay null and progress updates do nothing.
     */
    private fun startPromoPlaybackProgressReporting() {

        if (adEventListener == null && adListeners.isEmpty()) {
            return
        }

        promoPlaybackProgressHandlerThread = HandlerThread(
            PromoPlaybackProgressHandler::class.java.simpleName,
            THREAD_PRIORITY_BACKGROUND,
        ).also { it.start() }

        promoPlaybackProgressHandler = promoPlaybackProgressHandlerThread?.looper?.let {
            PromoPlaybackProgressHandler(it)
        }
    }

    /**
     * Quitting the thread drops any pending progress messages; clearing the references makes later
     * updates do nothing.
     */
    private fun stopPromoPlaybackProgressReporting() {
        val handlerThread = promoPlaybackProgressHandlerThread
        if (handlerThread?.isAlive == true) {
            handlerThread.quit()
        }
        promoPlaybackProgressHandlerThread = null
        promoPlaybackProgressHandler = null
    }

    /**
     * Contiguity is judged only against the previous list entry, so the result follows list order
     * rather than sorted start times.
     */
    private fun List<Promo>.promoTimeToPromoContentTimePosition(): List<AdContentTimePosition> {
        val promoType = mutableListOf<AdContentTimePosition>()
        var isMidroll = false

        forEachIndexed { index, promo ->
            when {
                // A promo at 0 is PREROLL even after a gap has set isMidroll.
                promo.startTimeOffsetMs == 0.0 -> {
                    promoType.add(index, AdContentTimePosition.PREROLL)
                }

                // Promos chained end-to-start after the one at 0 stay PREROLL. The first gap sets
                // isMidroll for good, so every later promo is MIDROLL even if contiguous. Example:
                // 0 (10000), 10000 (5000), 60000, 75000 give PREROLL, PREROLL, MIDROLL, MIDROLL.
                // A first promo after 0 has no predecessor: it is a MIDROLL.
                isMidroll.not() && index > 0 && get(index - 1).let { it.startTimeOffsetMs + it.durationMs } == promo.startTimeOffsetMs -> {
                    promoType.add(index, AdContentTimePosition.PREROLL)
                }

                else -> {
                    isMidroll = true
                    promoType.add(index, AdContentTimePosition.MIDROLL)
                }
            }
        }
        return promoType
    }

    /**
     * Remaining time is computed once, from the content playhead at the moment the record is
     * created.
     */
    private fun Promo.toAdInfo(sequence: Int, adBreakInfo: AdBreakInfo?) = AdInfo(
            id,
            sequence,
            startTimeOffsetMs,
            durationMs,
            getRemainingTime(contentPlayer.currentTimeInWindowMs, startTimeOffsetMs, durationMs),
            isSkippable!!,
            skipOffsetMs,
            adBreakInfo = adBreakInfo
    )

    /**
     * Builds a break record with the receiver's id; -1.0 and Int.MIN_VALUE fill the same slots as
     * in the final break built in createPromoBreakInfoList.
     */
    private fun Promo.toAdBreakInfo(
            timePosition: AdContentTimePosition,
            startTimeOffsetMs: Double,
            durationMs: Double,
            totalAds: Int,
            adSequencePosition: Int,
    ) = AdBreakInfo(
            id,
            timePosition,
            adSequencePosition,
            startTimeOffsetMs,
            -1.0,
            durationMs,
            totalAds,
            Int.MIN_VALUE,
    )

    /**
     * Clamps end minus playhead to the range 0..duration: a promo at 60000 lasting 15000 gives
     * 15000 at playhead 0, 5000 at 70000 and 0 at 80000.
     */
    private fun getRemainingTime(playhead: Long, startTimeOffsetMs: Double, durationMs: Double): Double {
        val endTime = startTimeOffsetMs + durationMs
        return (endTime - playhead).coerceAtMost(durationMs).coerceAtLeast(0.0)
    }

    /**
     * The caller's listener is held only weakly, so once it is garbage collected the proxy
     * forwards nothing.
     */
    private fun registerProxyListener(playerListener: Player.Listener) {
        val playerListenerProxy = PlayerListenerProxy(
                playerListener = WeakReference(playerListener),
                promoDuration = vodSessionPromosDuration,
                promoBreakInfoList = promoBreakInfoList
        )
        playerListenerProxies.add(playerListenerProxy)
        contentPlayer.addListener(playerListenerProxy)
    }

    private fun unregisterProxyListener(playerListener: Player.Listener) {
        // Picks the most recently registered matching proxy.
        val listener = playerListenerProxies.lastOrNull { it.playerListener.get() == playerListener }
        listener?.let {
            playerListenerProxies.remove(listener)
            contentPlayer.removeListener(listener)
        }
    }

    /**
     * Forwards every event to the wrapped listener while it is still reachable, rewriting only
     * progress values.
     */
    class PlayerListenerProxy(val playerListener: WeakReference<Player.Listener>, val promoDuration: Long, val promoBreakInfoList: List<AdBreakInfo>) : Player.Listener {
        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            playerListener.get()?.onActiveTrackVariantChanged(variantInfo)
        }

        /**
         * If findAdBreakDurationsPriorTo returns 15000 for a playhead of 20000, the listener sees
         * 5000; the duration always loses the full promo total.
         */
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            val isStartTimeOffsetBeforeAdBreaks = currentTimeInWindowMs
            val totalAdsDuration = findAdBreakDurationsPriorTo(isStartTimeOffsetBeforeAdBreaks, promoBreakInfoList)
            val getTotalTimeMinusAdsDuration = currentTimeInWindowMs - totalAdsDuration
            val adjustedCurrentTime = if (getTotalTimeMinusAdsDuration < 0) {
                0L
            } else getTotalTimeMinusAdsDuration
            val adjustedCurrentDuration = currentWindowDurationMs - promoDuration
            playerListener.get()?.onProgressUpdate(adjustedCurrentTime, adjustedCurrentDuration)
        }

        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            playerListener.get()?.onStateChange(playbackState, bufferingState, seekingState)
        }

        override fun onError(error: Error) {
            playerListener.get()?.onError(error)
        }

        override fun onStreamEnded() {
            playerListener.get()?.onStreamEnded()
        }

        override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
            playerListener.get()?.onEventReceived(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            playerListener.get()?.onPlayerViewAvailable(playerView)
        }
    }

    /**
     * Runs on the progress HandlerThread; every message turns the latest stored remaining time
     * into one progress notification on the main thread.
     */
    inner class PromoPlaybackProgressHandler(looper: Looper) : Handler(looper) {
        private var progress: Long = 0
        private var progressInfo: AdProgressInfo? = null

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // While the content player is paused, the message re-posts itself every second, so
            // reporting resumes after the pause.
            if (contentPlayer.playbackState == PlaybackState.PAUSED) {
                sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1))
                return
            }
            if (progress >= 0) {
                // Converts whole seconds back to ms, so 13999 ms remaining is reported as 13000.
                coroutineScope.launch {
                    progressInfo?.let { info ->
                        val progressInfo = info.copy(currentAdProgressMs = TimeUnit.SECONDS.toMillis(progress))
                        logger.trace { progressInfo.toString() }
                        adEventListener?.onAdPlaybackProgress(progressInfo)
                        forEachAdListener { it.onAdPlaybackProgress(progressInfo) }
                    }
                }
            }
        }

        fun updateProgress(adInfo: AdInfo, progressMade: Long) {
            // Truncates to whole seconds; without break info it fills -1 and Int.MIN_VALUE instead
            // of the break duration and ad count.
            progress = TimeUnit.MILLISECONDS.toSeconds(progressMade)
            val adBreakInfo = adInfo.adBreakInfo
            progressInfo = if (adBreakInfo != null) {
                AdProgressInfo(adBreakInfo.durationMs.toLong(), adBreakInfo.totalAds, adInfo.sequence, adInfo.durationMs.toLong(), adInfo.durationMs.toLong())
            } else {
                AdProgressInfo(-1, Int.MIN_VALUE, adInfo.sequence, adInfo.durationMs.toLong(), adInfo.durationMs.toLong())
            }
            // Posts the message from a main-thread coroutine; handleMessage itself runs on the
            // handler thread.
            coroutineScope.launch {
                sendEmptyMessage(0)
            }
        }

        fun cancelProgress() {
            // Removing pending what=0 messages also stops the paused re-posting loop.
            this.removeMessages(0)
        }
    }
}
