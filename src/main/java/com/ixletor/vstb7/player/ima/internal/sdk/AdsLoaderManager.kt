/*
 * Drives one IMA DAI stream session and bridges it to the SDK ad listeners and an IMADaiAdsPlayer.
 * Construction launches a coroutine that obtains the shared stream player proxy, display container
 * and AdsLoader from AdsLoaderSingleton; load waits for it, builds a VOD or live StreamRequest and
 * requests the stream. IMA then calls onAdsManagerLoaded, loadUrl (whose URL getStreamURL takes
 * from a conflated channel with a timeout) and onAdEvent/onAdError, which track the active break
 * and ad and notify AdEventListenerProxy. setPlayer hands cached state to the player, whose
 * PlayerEventListener relays playback back to IMA until releaseListeners tears the session down.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.AdViewProvider
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.UiElement
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdBreakInfoGroups
import com.ixletor.vstb7.player.ima.AdsLoaderManagerFactory
import com.ixletor.vstb7.player.ima.internal.util.toAdBreakInfo
import com.ixletor.vstb7.player.ima.internal.util.toAdInfo
import com.ixletor.vstb7.player.ima.internal.util.toAdTrackingEvent
import com.ixletor.vstb7.player.ima.internal.util.toExoAdOverlayInfo
import com.ixletor.vstb7.player.ima.internal.util.toFriendlyObstructionPurpose
import com.ixletor.vstb7.player.ima.internal.util.toStreamFormat
import com.ixletor.vstb7.player.ima.model.IMAAdCuePoint
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.util.formatTimeInHHMMSS
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Max userSetVolume for ad
 */
private const val MAX_AUDIO_VOLUME = 100

/**
 * Timeout when loading the stream.
 */
private const val STREAM_LOAD_TIMEOUT_MS: Long = 10 * 1000

/**
 * Acts as the IMA listener and also as the VideoStreamPlayer delegate behind the shared proxy.
 * load must run before IMA delivers events, and before setPlayer starts cue point collection,
 * because adEventListenerProxy and adsRequest are lateinit and are first assigned there.
 */
@UnstableApi
internal class AdsLoaderManager constructor(
    private val context: Context,
    internal val adUIElementVisibilityPreference: IMAAdUIVisibilityPreference?,
    private val logger: Logger
) : AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener,
    VideoStreamPlayer {

    private val sdkFactory = AdsLoaderManagerFactory.sdkFactory
    private var adsLoader: AdsLoader? = null
    /**
     * Assigned only in onAdsManagerLoaded. releaseListeners and setPlayer check isInitialized,
     * while the ad event handlers and onReplaceAdTagParameters assume it is already set.
     */
    private lateinit var streamManager: StreamManager
    /**
     * Set from the CustomAdViewProvider in createAdsLoader, so it is available as soon as the
     * constructor returns; releaseListeners clears it.
     */
    var adsRenderingView: ViewGroup? = null
        private set
    private var adViewProvider: CustomAdViewProvider? = null
    /**
     * Remaining whole seconds of the active ad. updateActiveAdProgressInfo sets it, and each
     * onPlaybackProgress call during a break decrements it.
     */
    private var activeAdProgress = 0L
    private lateinit var adsRequest: SSAIAdsRequest
    internal lateinit var adEventListenerProxy: AdEventListenerProxy
    /**
     * Keyed by the Double keys produced by toAdBreakInfoGroups and filled by
     * processCuePointChangedEvent through putAll, so entries accumulate and equal keys are
     * replaced.
     */
    private var adBreaks = mutableMapOf<Double, AdBreakInfo>()
    /**
     * Content-time start positions of the cue points, handed to the player in setPlayer.
     */
    private var vodSessionCuePointStartMarkers = emptyList<Long>()
    private var adsPlayer: IMADaiAdsPlayer? = null
    /**
     * Becomes true on the first setPlayer call and is never reset.
     */
    private var isAttachedToPlayer: Boolean = false
    private var activeAdBreakInfo: AdBreakInfo? = null
    private var activeAdInfo: AdInfo? = null
    private var activeAdProgressInfo: AdProgressInfo? = null
    /**
     * IMA registers these callbacks through addCallback, and PlayerEventListener forwards player
     * events to them.
     */
    private val videoStreamPlayerCallbacks: MutableList<VideoStreamPlayerCallback> = mutableListOf()
    /**
     * Limits cue point extraction to the first CUEPOINTS_CHANGED event after each load, which
     * resets it.
     */
    private var isCuePointsChangedEventAlreadyProcessed = false
    private var isPlayingFallbackURL = false
    /**
     * True from startAdBreak until endAdBreak's coroutine runs. It stops AD_BREAK_STARTED,
     * CONTENT_PAUSE_REQUESTED and startAd from each starting the same break, and it gates the
     * progress countdown.
     */
    private var isAdBreakStarted = false
    /**
     * Runs on the main dispatcher and is cancelled at the end of releaseListeners. After that, any
     * launch on it completes cancelled without running its block.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Serializes endAdBreak coroutines, so the check and clear of isAdBreakStarted happen
     * together.
     */
    private val mutex = Mutex()
    /**
     * Conflated, so it holds only the newest URL: trySend never suspends, and a second loadUrl
     * before receive replaces the first URL.
     */
    private val streamURLTransferQueue: Channel<String> = Channel(capacity = Channel.CONFLATED)

    //Telemetry
    private var streamLoadStartTimeMs: Long = SystemClock.elapsedRealtime()
    /**
     * Set by loadUrl (completion) or getStreamURL on timeout (failure), and read by
     * getStreamUrlFetchTimeMs; 0 means not yet recorded.
     */
    private var streamLoadCompletionTimeMs = 0L
    private var streamLoadFailedTimeMs = 0L
    /**
     * Pre-roll telemetry timestamps from elapsedRealtime, where 0 means the moment has not
     * happened. getPreRollAdLoadTimeMs subtracts them.
     */
    private var preRollAdLoadedTimeMs = 0L
    private var preRollAdStartedTimeMs = 0L
    private var preRollAdFailedTimeMs = 0L

    /**
     * Starts at construction; load joins it before touching adsLoader.
     */
    private var initializationJob = createAdsLoader()

    /**
     * Reports true once a player has been attached through setPlayer.
     */
    internal val isAdsLoaderManagerReused: Boolean
        get() {
            return isAttachedToPlayer
        }

    /**
     * Everything runs in a main-scope coroutine after initialization. The listeners are added
     * before requestStream, so onAdsManagerLoaded and onAdError from this request reach this
     * manager.
     */
    internal fun load(adsRequest: SSAIAdsRequest, adEventListenerProxy: AdEventListenerProxy) {
        coroutineScope.launch {
            // If releaseListeners cancelled the initialization, join still returns; adsLoader may
            // then be null, and the safe calls below skip registration and the request.
            initializationJob.join()
            logger.trace { "load()" }
            this@AdsLoaderManager.adsRequest = adsRequest
            this@AdsLoaderManager.adEventListenerProxy = adEventListenerProxy
            // Reset so that the new stream's first CUEPOINTS_CHANGED event is processed.
            isCuePointsChangedEventAlreadyProcessed = false
            adsLoader?.addAdErrorListener(this@AdsLoaderManager)
            adsLoader?.addAdsLoadedListener(this@AdsLoaderManager)
            buildStreamRequest()
            adsLoader?.requestStream(streamRequest)
        }
    }

    /**
     * Picks the VOD factory (content source id plus video id) or the live factory (asset key) by
     * the runtime type of adsRequest, then applies the settings both kinds share.
     */
    private fun buildStreamRequest() {
        when (adsRequest) {
            is VodSSAIAdsRequest -> {
                (adsRequest as VodSSAIAdsRequest).run {
                    streamRequest = sdkFactory.createVodStreamRequest(
                        contentSourceId,
                        videoId,
                        apiKey,
                        networkCode
                    )
                }
            }

            is LiveSSAIAdsRequest -> {
                (adsRequest as LiveSSAIAdsRequest).run {
                    streamRequest = sdkFactory.createLiveStreamRequest(assetKey, apiKey, networkCode)
                }
            }
        }
        // The format is always set; the ad tag parameters are set only when the request carries
        // some, otherwise the factory defaults stay.
        streamRequest.format = adsRequest.format.toStreamFormat()
        adsRequest.adTagParameters?.let {
            streamRequest.adTagParameters = it
        }
    }

    /**
     * Assigned by buildStreamRequest inside load, just before requestStream uses it.
     */
    private lateinit var streamRequest: com.google.ads.interactivemedia.v3.api.StreamRequest

    /**
     * Creates the view provider synchronously so that adsRenderingView exists right away. The
     * returned job then asynchronously wires the shared proxy, container and loader; its
     * completion is what load waits on.
     */
    private fun createAdsLoader(): Job {
        logger.trace { "Create AdsLoader" }
        val customAdViewProvider = CustomAdViewProvider(null)
        adViewProvider = customAdViewProvider
        val adViewGroup = customAdViewProvider.adViewGroup
        adsRenderingView = adViewGroup
        return coroutineScope.launch {
            val videoStreamPlayerProxy = getVideoStreamPlayer()
            // Sets the delegate on whichever proxy comes back, not only on one built by the lambda
            // in getVideoStreamPlayer, so IMA's player calls reach this manager.
            videoStreamPlayerProxy.delegate = this@AdsLoaderManager

            // The lambda builds a container around this manager's ad view group and the proxy;
            // friendly obstructions are then registered on whatever container is returned.
            val displayContainer = AdsLoaderSingleton.getOrCreateDisplayContainer {
                ImaSdkFactory.createStreamDisplayContainer(
                    adViewGroup,
                    videoStreamPlayerProxy
                )
            }
            // The provider was built with null overlay scopes, so getAdOverlayInfos returns an
            // empty list and the loop registers nothing.
            registerFriendlyObstructions(sdkFactory, displayContainer, customAdViewProvider)
            adsLoader = AdsLoaderSingleton.getOrCreateAdsLoader(
                context,
                displayContainer
            )
            logger.trace {
                "adsLoader: $adsLoader " +
                        "videoStreamPlayer: $videoStreamPlayerProxy " +
                        "adViewProvider: ${adViewProvider} " +
                        "displayContainer: $displayContainer " +
                        "adsRenderingView: ${adsRenderingView} " +
                        "adsPlayer: $adsPlayer"
            }
        }
    }

    /**
     * Registers each overlay view as a friendly obstruction with its mapped purpose; a null
     * reasonDetail becomes "Unknown reason".
     */
    private fun registerFriendlyObstructions(
        sdkFactory: ImaSdkFactory,
        displayContainer: StreamDisplayContainer,
        adViewProvider: AdViewProvider
    ) {
        for (i in 0 until adViewProvider.adOverlayInfos.size) {
            val overlayInfo = adViewProvider.adOverlayInfos[i]
            displayContainer.registerFriendlyObstruction(
                sdkFactory.createFriendlyObstruction(
                    overlayInfo.view,
                    toFriendlyObstructionPurpose(overlayInfo.purpose),
                    overlayInfo.reasonDetail ?: "Unknown reason"
                )
            )
        }
    }

    private suspend fun getVideoStreamPlayer(): VideoStreamPlayerProxy {
        return AdsLoaderSingleton.getOrCreateVideoStreamPlayer {
            VideoStreamPlayerProxy().also { proxy ->
                proxy.delegate = this@AdsLoaderManager
            }
        }
    }

    /**
     * Teardown order: stop initialization, close the URL channel, detach and destroy the stream
     * manager, and detach the loader listeners. The remaining proxy work and the scope
     * cancellation run in a final coroutine.
     */
    private fun releaseListeners() {
        logger.trace { "adsLoader: $adsLoader adsPlayer:$adsPlayer" }
        if (initializationJob.isActive) {
            initializationJob.cancel()
        }
        // After close, a pending or later receive in getStreamURL throws
        // ClosedReceiveChannelException instead of returning null, and trySend in loadUrl fails
        // without suspending.
        streamURLTransferQueue.close()
        if (this::streamManager.isInitialized) {
            logger.trace { "streamManager: $streamManager" }
            streamManager.removeAdEventListener(this)
            streamManager.removeAdErrorListener(this)
            streamManager.destroy()
        }
        adsLoader?.removeAdErrorListener(this)
        adsLoader?.removeAdsLoadedListener(this)
        // The shared proxy is detached only while it still points here, so a newer manager that
        // has taken it over keeps it. Cancelling the scope also ends any pending endAdBreak and
        // the cue point collector.
        coroutineScope.launch {
            val videoStreamPlayerProxy = getVideoStreamPlayer()
            if (videoStreamPlayerProxy.delegate == this@AdsLoaderManager) {
                getVideoStreamPlayer().delegate = null
            }
            coroutineScope.cancel()
        }
        adsRenderingView = null
        adViewProvider = null
    }

    /**
     * Stores the StreamManager, passes its stream id to an already attached player (setPlayer
     * copies it otherwise), subscribes to its events and errors, and initialises it with rendering
     * settings.
     */
    override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        logger.trace { "onAdsManagerLoaded: $adsManagerLoadedEvent" }
        streamManager = adsManagerLoadedEvent.streamManager

        // The same stream id is used for both streamId and adSessionId.
        adsPlayer?.streamId = streamManager.streamId
        adsPlayer?.adSessionId = streamManager.streamId

        streamManager.addAdErrorListener(this)
        streamManager.addAdEventListener(this)
        val settings = sdkFactory.createAdsRenderingSettings()
        // Maps the preference to IMA UI elements: NONE shows none, AD_ATTRIBUTION shows
        // attribution only, and the third option adds the countdown. A null preference leaves the
        // default settings untouched.
        adUIElementVisibilityPreference?.let {
            when (it) {
                IMAAdUIVisibilityPreference.NONE -> {
                    settings.uiElements = setOf()
                }

                IMAAdUIVisibilityPreference.AD_ATTRIBUTION -> {
                    settings.uiElements = setOf(UiElement.AD_ATTRIBUTION)
                }

                IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN -> {
                    settings.uiElements = setOf(UiElement.AD_ATTRIBUTION, UiElement.COUNTDOWN)
                }
            }
        }
        streamManager.init(settings)
    }

    /**
     * Converts an IMA error into the SDK Error and forwards it to the ad listeners.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        // Any error before a pre-roll has started stamps the failure time, even for a non-pre-roll
        // ad, and later errors overwrite it until a pre-roll starts.
        if (preRollAdStartedTimeMs == 0L) {
            preRollAdFailedTimeMs = SystemClock.elapsedRealtime()
        }

        // A LOAD error carrying UNKNOWN_ERROR is flagged on the proxy as the stream-inactive case.
        if (adErrorEvent.error.errorType == AdError.AdErrorType.LOAD && adErrorEvent.error.errorCodeNumber == AdError.AdErrorCode.UNKNOWN_ERROR.errorNumber) {
            adEventListenerProxy.isStreamInactiveError = true
        }

        // Falls back to the stack trace text when IMA gives no localized message.
        val message = adErrorEvent.error.localizedMessage
            ?: adErrorEvent.error.stackTraceToString()

        val errorCode = adErrorEvent.error.errorCodeNumber

        // Wraps the IMA numeric code, the message and the error type name.
        val error = Error.create(
            errorCode,
            message,
            adErrorEvent.error.errorType.name
        )
        return adEventListenerProxy.onAdError(error)
    }

    /**
     * Every event except AD_PROGRESS is logged and mapped to a tracking event first. Known
     * mappings reach the listeners and the OM observer before the type-specific handling below, so
     * for STARTED the tracking event precedes onAdStart.
     */
    override fun onAdEvent(adEvent: AdEvent) {
        if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
            logger.info { "event: ${adEvent.type.name}" }
            val adTrackingEvent = toAdTrackingEvent(adEvent)
            if (adTrackingEvent != AdTrackingEvent.AD_UNKNOWN_EVENT) {
                adEventListenerProxy.onAdTrackingEvent(adTrackingEvent)
                adsPlayer?.omEventObserver?.onAdTrackingEvent(adTrackingEvent)
            }

        }
        when (adEvent.type) {
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                //All the ads are played back
                logger.trace { "Done playing all ads, if any, in ads response." }
            }

            AdEvent.AdEventType.LOADED -> {
                logger.trace { "VAST response has been received." }
                // The ad may be null, in which case breakInfo is null and no pre-roll time is
                // recorded.
                val breakInfo = adEvent.ad?.toAdBreakInfo()
                val contentTimePosition = breakInfo?.contentTimePosition
                if (contentTimePosition == AdContentTimePosition.PREROLL) {
                    preRollAdLoadedTimeMs = SystemClock.elapsedRealtime()
                }

            }

            AdEvent.AdEventType.STARTED -> {
                logger.trace { "Ad Started" }
                startAd(adEvent)
            }

            AdEvent.AdEventType.COMPLETED -> {
                logger.trace { "Ad Ended" }
                endAd()
            }

            AdEvent.AdEventType.CUEPOINTS_CHANGED -> {
                processCuePointChangedEvent()
            }

            AdEvent.AdEventType.AD_PERIOD_STARTED -> {
                logger.trace { "Ad Period Started" }
            }

            AdEvent.AdEventType.AD_PERIOD_ENDED -> {
                logger.trace { "Ad Period Ended" }
            }

            // Both AD_BREAK_STARTED and CONTENT_PAUSE_REQUESTED start a break only when none is
            // active, so whichever arrives first wins. The start offset is converted from stream
            // time to content time; a break at stream time 65000 ms after 30000 ms of earlier
            // stitched ads maps to content time 35000 ms.
            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                if (isAdBreakStarted.not()) {
                    // If the offset conversion throws, the unconverted break info from
                    // toAdBreakInfo stays and the break still starts. If toAdBreakInfo throws,
                    // whatever activeAdBreakInfo already held decides.
                    try {
                        activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                        activeAdBreakInfo?.let {
                            activeAdBreakInfo = it.copy(
                                adBreakStartTimeOffsetMs = streamManager.getContentTimeMsForStreamTimeMs(
                                    it.adBreakStartTimeOffsetMs.toLong()
                                ).toDouble()
                            )
                        }
                    } catch (e: Exception) {
                        //DO NOTHING
                    }
                    if (activeAdBreakInfo != null) {
                        logger.trace { "AdBreak Started" }
                        startAdBreak()
                    }
                }
            }

            // endAdBreak ignores calls when no break is active, so a break that gets both
            // AD_BREAK_ENDED and CONTENT_RESUME_REQUESTED ends only once.
            AdEvent.AdEventType.AD_BREAK_ENDED -> {
                logger.trace { "AdBreak Ended" }
                endAdBreak()
            }

            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                if (isAdBreakStarted.not()) {
                    try {
                        activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                        activeAdBreakInfo?.let {
                            activeAdBreakInfo = it.copy(
                                adBreakStartTimeOffsetMs = streamManager.getContentTimeMsForStreamTimeMs(
                                    it.adBreakStartTimeOffsetMs.toLong()
                                ).toDouble()
                            )
                        }
                    } catch (e: Exception) {
                        //DO NOTHING
                    }
                    if (activeAdBreakInfo != null) {
                        startAdBreak()
                    }
                }
            }

            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                endAdBreak()
            }

            AdEvent.AdEventType.SKIPPED -> {
                logger.trace { "Ad Skipped" }
            }

            else -> {}
        }
    }

    /**
     * Builds the AdInfo, restarts the progress countdown and publishes the ad to the player. If no
     * break is active, it starts one from the ad's own break info, so that listeners get
     * onAdBreakStart before onAdStart.
     */
    private fun startAd(adEvent: AdEvent) {
        activeAdInfo = adEvent.ad.toAdInfo()
        activeAdInfo?.let {
            updateActiveAdProgressInfo(it)
        }
        adsPlayer?.activeAd = activeAdInfo
        // startAdBreak runs here even when the ad carries no break info, in which case listeners
        // receive onAdBreakStart(null).
        if (isAdBreakStarted.not()) {
            //No Ad break has triggered Ad Break Start call so do it from here
            activeAdBreakInfo = activeAdInfo?.adBreakInfo
            activeAdBreakInfo?.let {
                activeAdBreakInfo = it.copy(
                    adBreakStartTimeOffsetMs = streamManager.getContentTimeMsForStreamTimeMs(
                        it.adBreakStartTimeOffsetMs.toLong()
                    ).toDouble()
                )
                // Puts the content-time break back into the ad info, so onAdStart carries the
                // converted offset.
                activeAdInfo = activeAdInfo?.copy(adBreakInfo = activeAdBreakInfo)
            }
            logger.trace { "AdBreak Started" }
            startAdBreak()
        }
        processAdTrackingEvent(AdTrackingEvent.AD_STARTED_EVENT)
        adEventListenerProxy.onAdStart(activeAdInfo!!)
        // For a pre-roll, the start time is stamped and the derived load time is recorded in the
        // startup data, but only when the player's adapter is an ExoPlayerAdapter.
        if (adEvent.ad?.toAdBreakInfo()?.contentTimePosition == AdContentTimePosition.PREROLL) {
            preRollAdStartedTimeMs = SystemClock.elapsedRealtime()
            val exoPlayerAdapter = adsPlayer?.playerAdapter
            if (exoPlayerAdapter is ExoPlayerAdapter) {
                exoPlayerAdapter.updateStreamStartUpTimeData(
                    exoPlayerAdapter.getStreamStartUpTimeData()
                        .recordPreRollAdLoadTimeMs(getPreRollAdLoadTimeMs())
                )
            }
        }
    }

    /**
     * Prefers loaded-to-started time, otherwise loaded-to-failed time, and otherwise 0. For
     * example, loaded at 1000 and started at 1800 gives 800; with no start but a failure at 1500
     * it gives 500; with no loaded time it gives 0.
     */
    private fun getPreRollAdLoadTimeMs(): Long {
        return if (preRollAdStartedTimeMs != 0L && preRollAdLoadedTimeMs != 0L) {
            preRollAdStartedTimeMs - preRollAdLoadedTimeMs
        } else if (preRollAdFailedTimeMs != 0L && preRollAdLoadedTimeMs != 0L) {
            preRollAdFailedTimeMs - preRollAdLoadedTimeMs
        } else {
            0L
        }
    }

    /**
     * Acts only while an ad is active, so a repeated COMPLETED event notifies listeners once.
     */
    private fun endAd() {
        activeAdInfo?.let {
            processAdTrackingEvent(AdTrackingEvent.AD_ENDED_EVENT)
            adEventListenerProxy.onAdEnd(it)
            activeAdInfo = null
            adsPlayer?.activeAd = null
        }
    }

    /**
     * Marks the break active, publishes it to the player and its policy handler, notifies
     * listeners, and only then switches the player context to AD.
     */
    private fun startAdBreak() {
        adsPlayer?.let {
            logger.trace { "Ad Break start for content position: ${formatTimeInHHMMSS(it.currentTimeInWindowMs)}" }
        }
        isAdBreakStarted = true
        adsPlayer?.activeAdBreak = activeAdBreakInfo
        processAdTrackingEvent(AdTrackingEvent.AD_BREAK_STARTED_EVENT)
        adEventListenerProxy.onAdBreakStart(activeAdBreakInfo)
        adsPlayer?.internalPlayerContext = PlayerContext.AD
    }


    /**
     * Runs later on the main scope under the mutex. Because Dispatchers.Main posts rather than
     * running immediately, isAdBreakStarted stays true for events handled in the current
     * main-thread turn. The flag check makes repeated calls from break end, content resume or seek
     * end the break once.
     */
    private fun endAdBreak() {
        coroutineScope.launch {
            mutex.withLock {
                if (isAdBreakStarted) {
                    isAdBreakStarted = false
                    processAdTrackingEvent(AdTrackingEvent.AD_BREAK_ENDED_EVENT)
                    adEventListenerProxy.onAdBreakEnd(activeAdBreakInfo)
                    adsPlayer?.internalPlayerContext = PlayerContext.MAIN
                    activeAdBreakInfo = null
                    adsPlayer?.activeAdBreak = activeAdBreakInfo
                }
            }
        }
    }

    /**
     * Runs once per load. The first pass turns cue point start times into content-time markers and
     * forwards them only when there are any. The second pass builds break groups from the same cue
     * points, each with duration = stream end - stream start; for example, 60000 to 90000 gives
     * 30000.
     */
    private fun processCuePointChangedEvent() {
        if (isCuePointsChangedEventAlreadyProcessed.not()) {
            isCuePointsChangedEventAlreadyProcessed = true

            //Extract cue point markers
            val cuePoints = streamManager.cuePoints
            val cuePointMarkers = mutableListOf<Long>()

            cuePoints.forEach { cuePoint ->
                val adPositionInContentMs =
                    streamManager.getContentTimeMsForStreamTimeMs(cuePoint.startTimeMs)
                logger.trace { "Cue Point Content Position: ${formatTimeInHHMMSS(adPositionInContentMs)}" }
                logger.trace { "Cue Point Stream Position: ${formatTimeInHHMMSS(cuePoint.startTimeMs)}" }
                cuePointMarkers.add(adPositionInContentMs)
            }
            if (cuePointMarkers.isNotEmpty()) {
                // The list is replaced rather than mutated, and setPlayer hands over whichever
                // list is current when it runs.
                vodSessionCuePointStartMarkers = cuePointMarkers
                adEventListenerProxy.onAdCuePointsAvailable(cuePointMarkers.toLongArray())
            }

            //Extract Cue Point groups for VOD
            val cuePointsInfo: MutableList<IMAAdCuePoint> = mutableListOf()
            val cuePointRawData = streamManager.cuePoints

            cuePointRawData.forEach { cp ->
                val dur = cp.endTimeMs - cp.startTimeMs

                val adPositionInContentMs =
                    streamManager.getContentTimeMsForStreamTimeMs(cp.startTimeMs)

                cuePointsInfo.add(IMAAdCuePoint(durationMs = dur.toDouble(), startTimeOffsetMs = adPositionInContentMs.toDouble()))
            }
            // Merges into the existing map, so groups from earlier loads remain unless their keys
            // repeat.
            adBreaks.putAll(cuePointsInfo.toAdBreakInfoGroups())
        }
    }


    /**
     * IMA delivers the stitched stream URL here; subtitles are not used. The completion time feeds
     * getStreamUrlFetchTimeMs, and the URL waits in the channel for getStreamURL.
     */
    override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
        logger.trace { "Stream URL: $url" }
        streamLoadCompletionTimeMs = SystemClock.elapsedRealtime()
        streamURLTransferQueue.trySend(url)
    }

    /**
     * Waits up to streamURLFetchingTimeMs, or 10000 ms when null, for the URL from loadUrl. On
     * timeout it returns null, marks fallback playback, stamps the failure time and stores the
     * stream initialization error on the proxy; a URL arriving at 1200 ms within a 3000 ms limit
     * is returned and clears the fallback flag.
     */
    suspend fun getStreamURL(streamURLFetchingTimeMs: Long?): String? {
        val retrievalStartTime = SystemClock.elapsedRealtime()

        //If response did not receive in configured time, null is sent back which triggers fall back logic which plays original content
        val streamURLResponse = withTimeoutOrNull(
            streamURLFetchingTimeMs ?: 10000L
        ) {
            streamURLTransferQueue.receive()
        }
        logger.trace {
            "Time taken to fetch stream url $streamURLResponse " +
                    "is ${SystemClock.elapsedRealtime() - retrievalStartTime}"
        }
        // setPlayer passes isPlayingFallbackURL to the player, so the value set here is the one
        // the player receives.
        if (streamURLResponse == null) {
            isPlayingFallbackURL = true
            streamLoadFailedTimeMs = SystemClock.elapsedRealtime()
            val streamInitError = createStreamManagerInitError()
            adEventListenerProxy.streamLoadingError = streamInitError
        } else {
            isPlayingFallbackURL = false
        }
        return streamURLResponse
    }

    /**
     * Measures from construction (streamLoadStartTimeMs) to URL arrival or to timeout. For
     * example, a start at 5000 and loadUrl at 7300 gives 2300; a start at 5000 and a timeout stamp
     * at 15000 gives 10000; with neither stamp it gives 0.
     */
    private fun getStreamUrlFetchTimeMs(): Long {
        if (streamLoadStartTimeMs == 0L) {
            return 0
        }
        return if (streamLoadCompletionTimeMs != 0L) {
            streamLoadCompletionTimeMs - streamLoadStartTimeMs
        } else if (streamLoadFailedTimeMs != 0L) {
            streamLoadFailedTimeMs - streamLoadStartTimeMs
        } else {
            0
        }
    }

    /**
     * Nests an UNKNOWN_ERROR error that lists the possible causes inside a top-level ad playback
     * failure error, whose message points to that inner code.
     */
    private fun createStreamManagerInitError(): Error {
        return Error.create(
            266241,
            "Ad Playback failed. Please check top level error's internal error code for underlying failure reason.",
            null,
            Error.create(
                AdError.AdErrorCode.UNKNOWN_ERROR.errorNumber,
                "Stream initialization failed because one of the following might have happened: \n 1. Content Source Id was incorrectly configured for VOD stream ad request. \n" +
                        "2. Asset Key was incorrectly configured for LIVE stream ad request. \n" +
                        "3. The stream is inactive."
            )
        )
    }

    /**
     * IMA's pause and resume requests go to the attached player and do nothing when none is
     * attached.
     */
    override fun pause() {
        logger.trace { "Playback Paused" }
        adsPlayer?.pause()
    }

    override fun resume() {
        logger.trace { "Playback Resumed" }
        adsPlayer?.play()
    }

    /**
     * Performs an exact seek on the content player to the given stream position. When the active
     * ad is the last one in its break (sequence equals totalAds, e.g. 3 of 3), the break is ended
     * here as well.
     */
    override fun seek(seekPositionMs: Long) {
        logger.trace { "Playback Seek to stream position: $seekPositionMs" }
        adsPlayer?.contentPlayer?.seek(seekPositionMs, SeekPreference.EXACT)
        if (activeAdBreakInfo != null && activeAdInfo != null && activeAdInfo?.sequence == activeAdBreakInfo!!.totalAds) {
            endAdBreak()
        }
    }

    /**
     * IMA's callbacks are kept in a plain list; PlayerEventListener iterates over it to forward
     * pause, resume, volume, completion and user text.
     */
    override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayerCallback) {
        logger.trace { "IMA SDK added Video Stream Player Callback" }
        videoStreamPlayerCallbacks.add(videoStreamPlayerCallback)
    }

    override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayerCallback) {
        logger.trace { "IMA SDK removed Video Stream Player Callback" }
        videoStreamPlayerCallbacks.remove(videoStreamPlayerCallback)
    }

    /**
     * IMA polls this; it reports the player position and duration once the player is past LOADING
     * and IDLE, and VIDEO_TIME_NOT_READY otherwise or when no player is attached.
     */
    override fun getContentProgress(): VideoProgressUpdate {
        val progressUpdate = adsPlayer?.let {
            logger.trace { "getContentProgress: ${it.currentPositionMs}" }
            if (it.playbackState != PlaybackState.LOADING && it.playbackState != PlaybackState.IDLE) {
                VideoProgressUpdate(
                    it.currentPositionMs,
                    it.duration
                )
            } else {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }
        } ?: VideoProgressUpdate.VIDEO_TIME_NOT_READY
        return progressUpdate
    }

    /**
     * Scales the player's audioVolume by 100 and floors it, so 0.555 gives 55; with no player the
     * result is 100.
     */
    override fun getVolume(): Int {
        return adsPlayer?.let {
            Math.floor(it.audioVolume.times(100).toDouble()).toInt()
        } ?: 100
    }

    //Player Callbacks
    inner class PlayerEventListener : StreamEventListener {
        /**
         * While true, onPlaybackProgress stops counting down the ad time.
         */
        private var playbackPaused = false
        override fun onPause() {
            playbackPaused = true
            videoStreamPlayerCallbacks.forEach { it.onPause() }
        }

        override fun onResume() {
            playbackPaused = false
            videoStreamPlayerCallbacks.forEach { it.onResume() }
        }

        override fun onVolumeChanged(percentage: Int) {
            videoStreamPlayerCallbacks.forEach { it.onVolumeChanged(percentage) }
        }

        /**
         * The end of playback tears down this whole manager through releaseListeners.
         */
        override fun onPlaybackFinished() {
            releaseListeners()
        }

        override fun onContentComplete() {
            videoStreamPlayerCallbacks.forEach { it.onContentComplete() }
        }

        /**
         * Requires the stream manager to be loaded, since streamManager is lateinit.
         */
        override fun onReplaceAdTagParameters(adTagParameters: Map<String, String>) {
            streamManager.replaceAdTagParameters(adTagParameters)
        }

        override fun onUserTextReceived(userText: String) {
            videoStreamPlayerCallbacks.forEach {
                logger.trace { "USER TEXT: $userText" }
                it.onUserTextReceived(userText)
            }
        }

        /**
         * Each call during an active, unpaused break takes one second off the countdown and
         * reports the remainder in ms. A 15000 ms ad starts at 15, the first call reports 14000,
         * and reports stop once the count drops below 0.
         */
        override fun onPlaybackProgress() {
            if (playbackPaused.not() && isAdBreakStarted) {
                activeAdProgress--
                if (activeAdProgress >= 0L) {
                    coroutineScope.launch {
                        // Report the remaining time of the active ad
                        activeAdProgressInfo?.let {
                            activeAdProgressInfo = AdProgressInfo(
                                adBreakDurationMs = it.adBreakDurationMs,
                                numberOfAds = it.numberOfAds,
                                currentAdPosition = it.currentAdPosition,
                                currentAdDurationMs = it.currentAdDurationMs,
                                currentAdProgressMs = TimeUnit.SECONDS.toMillis(activeAdProgress)
                            )
                            logger.trace { "Ad Progress Info: $activeAdProgressInfo" }
                            adEventListenerProxy.onAdPlaybackProgress(activeAdProgressInfo!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * The countdown is the ad duration truncated to whole seconds, so 15999 ms gives 15. When the
     * ad has no break info, the break duration is -1 and the ad count is Int.MIN_VALUE; progress
     * starts at the full ad duration.
     */
    private fun updateActiveAdProgressInfo(
        adInfo: AdInfo
    ) {
        activeAdProgress = TimeUnit.MILLISECONDS.toSeconds(adInfo.durationMs.toLong())
        adInfo.adBreakInfo?.let {
            activeAdProgressInfo = AdProgressInfo(
                adBreakDurationMs = it.durationMs.toLong(),
                numberOfAds = it.totalAds,
                currentAdPosition = adInfo.sequence,
                currentAdDurationMs = adInfo.durationMs.toLong(),
                currentAdProgressMs = adInfo.durationMs.toLong()
            )
        } ?: run {
            activeAdProgressInfo = AdProgressInfo(
                adBreakDurationMs = -1L,
                numberOfAds = Int.MIN_VALUE,
                currentAdPosition = adInfo.sequence,
                currentAdDurationMs = adInfo.durationMs.toLong(),
                currentAdProgressMs = adInfo.durationMs.toLong()
            )
        }

    }

    /**
     * Writes the event to the policy handler only when it differs from the current one, and does
     * nothing without a player or handler.
     */
    private fun processAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        logger.trace { adTrackingEvent.name }
        if (adsPlayer?.adPlaybackPolicyHandler?.adTrackingEvent != adTrackingEvent) {
            adsPlayer?.adPlaybackPolicyHandler?.adTrackingEvent = adTrackingEvent
        }
    }

    /**
     * Supplies the shared ad container from AdsLoaderSingleton, and overlay views built from the
     * given scopes.
     */
    inner class CustomAdViewProvider(
        private val adOverlayUIScopes: List<AdOverlayUIScope>? = null
    ) : AdViewProvider {
        override fun getAdViewGroup(): ViewGroup {
            val adViewGroup = AdsLoaderSingleton.getOrCreateAdContainer(context)
            logger.trace { "Ad ViewGroup: $adViewGroup" }
            // Throws IllegalStateException when no container is available.
            return Assertions.checkStateNotNull(adViewGroup, "ad overlay must be present for ad playback")
        }

        /**
         * Returns an empty list when the scopes are null or empty.
         */
        override fun getAdOverlayInfos(): List<AdOverlayInfo> {
            val exoAdOverlays = mutableListOf<AdOverlayInfo>()
            if (adOverlayUIScopes.isNullOrEmpty().not()) {
                adOverlayUIScopes?.forEach {
                    exoAdOverlays.add(it.toExoAdOverlayInfo())
                }
            }
            return exoAdOverlays
        }
    }


    /**
     * Adds the player-to-manager hooks for ad tag replacement, progress ticks and playback end to
     * IMA's player callback.
     */
    interface StreamEventListener : VideoStreamPlayerCallback {
        fun onReplaceAdTagParameters(adTagParameters: Map<String, String>)
        fun onPlaybackProgress()
        fun onPlaybackFinished()
    }

    /**
     * Hands the player the state cached so far: fallback flag, cue points, break map, a new
     * PlayerEventListener and, once the stream manager exists, the stream id. It then marks the
     * manager attached and records the SSAI URL fetch time.
     */
    internal fun setPlayer(adsPlayer: IMADaiAdsPlayer) {
        this.adsPlayer = adsPlayer
        this.adsPlayer?.setIsPlayingFallbackURL(isPlayingFallbackURL)
        this.adsPlayer?.cuePoints = vodSessionCuePointStartMarkers
        this.adsPlayer?.setAdBreakInfo(adBreaks)
        this.adsPlayer?.setStreamEventListener(PlayerEventListener())
        if (this::streamManager.isInitialized) {
            this.adsPlayer?.streamId = streamManager.streamId
            this.adsPlayer?.adSessionId = streamManager.streamId
        }
        isAttachedToPlayer = true
        // Each call launches a fresh re-attach and a fresh cue point collector; releaseListeners
        // ends both by cancelling the scope.
        coroutineScope.launch {
            // Re-attach the shared stream player proxy to this manager
            getVideoStreamPlayer().delegate = this@AdsLoaderManager
        }
        // The policy's unwatched cue points reach the ad listeners for as long as this manager lives.
        coroutineScope.launch { collectUnwatchedCuePoints(adsPlayer, this@AdsLoaderManager) }
        // The fetch time is read now, so if neither the URL nor a timeout has arrived yet, 0 is
        // recorded.
        val exoPlayerAdapter = adsPlayer.playerAdapter
        if (exoPlayerAdapter is ExoPlayerAdapter) {
            exoPlayerAdapter.updateStreamStartUpTimeData(
                exoPlayerAdapter.getStreamStartUpTimeData()
                    .recordSSAIStreamUrlFetchTimeMs(getStreamUrlFetchTimeMs())
            )
        }
    }
}
