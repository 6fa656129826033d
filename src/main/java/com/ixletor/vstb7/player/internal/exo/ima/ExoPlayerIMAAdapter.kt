/*
 * Connects the IMA ads SDK to a Media3 ExoPlayer adapter. From a stored ad request it builds
 * either a client-side ads loader with an AdsMediaSource, or a server-side insertion loader and
 * media source, and it inflates the overlay views that ads render into. setAdsContext or
 * setPlaylistAdsContext must run first: they store the request, set the SSAI flag from the tag
 * URL's scheme and build the client loader that composeAdsMediaSource and the inner providers read
 * later. IMA events and errors arrive through the listener overrides and move flags for the ad
 * break and the active ad, so start and end callbacks reach the adapter listener and the
 * AdEventListener in pairs. Timestamps for the preroll's load, start and failure feed a
 * startup-time metric, and disposeAdsContext releases the loaders and detaches the overlay.
 */
package com.ixletor.vstb7.player.internal.exo.ima

import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.ima.sdk.IMAStreamManagerBridge
import com.ixletor.vstb7.player.internal.exo.ima.util.toAdBreakInfo
import com.ixletor.vstb7.player.internal.exo.ima.util.toAdInfo
import com.ixletor.vstb7.player.internal.exo.ima.util.toAdTrackingEvent
import com.ixletor.vstb7.player.internal.exo.util.toExoAdOverlayInfo
import com.ixletor.vstb7.player.model.MediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Registers itself as the IMA event and error listener on every loader it builds, so all ad
 * callbacks come back to onAdEvent and onAdError. Its stream-time methods delegate to the current
 * stream manager.
 */
@UnstableApi
@Suppress("TooManyFunctions", "LargeClass")
internal class ExoPlayerIMAAdapter(private val exoPlayerAdapter: ExoPlayerAdapter) : AdEvent.AdEventListener,
    AdErrorEvent.AdErrorListener, IMAStreamManagerBridge {

    /**
     * Built by setAdsContext or setPlaylistAdsContext and released by disposeAdsContext.
     * CustomAdsLoaderProvider reads it each time it is asked, so replacing this field changes what
     * the media source factory receives.
     */
    internal var clientSideAdsLoader: AdsLoader? = null;

    /**
     * Ad callbacks only go here when it is set. The adapter listener receives its events either
     * way.
     */
    private var adEventListener: AdEventListener? = null
    private var adRequest: AdRequest? = null
    private var adUIVisibilityPreference: IMAAdUIVisibilityPreference? = null
    /**
     * Whole seconds still left in the active ad. Set from the ad duration and lowered by one on
     * each progress tick.
     */
    private var activeAdProgress: Long = 0L
    private var activeAdProgressInfo: AdProgressInfo? = null
    /**
     * Together with isAdBreakEnded this flag lets onAdBreakStart and onAdBreakEnd each fire once
     * per break, even though IMA sends two events for each edge.
     */
    private var isAdBreakStarted: Boolean = false
    private var isAdBreakEnded: Boolean = false
    private var activeAdInfo: AdInfo? = null
    private var activeAdBreakInfo: AdBreakInfo? = null
    /**
     * True only when the tag URL's scheme is exactly "ssai". It chooses between the server-side
     * and client-side paths in composeAdsMediaSource and prepareAdsLoadingAndRendering.
     */
    private var isSSAIStream: Boolean = false

    /**
     * Transparent overlay found inside the inflated ad frame. It is reported to the player as not
     * affecting viewability.
     */
    private var exoOverlayView: FrameLayout? = null
    /**
     * Container that the IMA SDK renders ads into. It is returned by
     * CustomAdViewProvider.getAdViewGroup.
     */
    private var exoAdOverlayView: FrameLayout? = null
    private var exoAdRenderingFrame: FrameLayout? = null
    private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null
    private var streamManager: StreamManager? = null

    /**
     * Values from SystemClock.elapsedRealtime. Zero means the moment has not been recorded yet,
     * and getPreRollAdLoadTimeMs depends on that.
     */
    private var adLoaderInitTimeMs: Long = 0L
    private var preRollAdLoadedTimeMs: Long = 0L
    private var preRollAdStartedTimeMs: Long = 0L
    private var preRollAdFailedTimeMs: Long = 0L

    /**
     * The media load timeout prefers the rendering configuration's value over the request's own
     * value. For example, a null config and a request timeout of 8000 give 8000. A null, zero or
     * negative result leaves the builder's default in place.
     */
    private fun applyAdRenderingConfiguration(adsLoaderBuilder: ImaAdsLoader.Builder) {
        val config = this.adRequest?.adRenderingConfiguration
        val mediaLoadTimeoutMs = config?.loadVideoTimeoutMs ?: adRequest?.loadMediaTimeoutMs
        if ((mediaLoadTimeoutMs ?: 0) > 0) {
            adsLoaderBuilder.setMediaLoadTimeoutMs(mediaLoadTimeoutMs!!)
        }

        config?.focusSkipButtonWhenAvailable?.let { focusSkipButton ->
            adsLoaderBuilder.setFocusSkipButtonWhenAvailable(focusSkipButton)
        }

        // A positive delay before ads turns off playing ads that are scheduled before the start
        // position.
        val playAdsAfterTimeSeconds = config?.playAdsAfterTimeSeconds ?: 0.0
        if (playAdsAfterTimeSeconds > 0.0) {
            adsLoaderBuilder.setPlayAdBeforeStartPosition(false)
        }
    }

    /**
     * createImaSdkSettings may rewrite adRequest.adTagUrl, so this must run before
     * composeCSAIAdsMediaSource reads the URL.
     */
    private fun buildCSAIAdsLoader(): ImaAdsLoader {
        val imaSdkSettings = createImaSdkSettings()
        val adsLoaderBuilder = ImaAdsLoader.Builder(exoPlayerAdapter.appContext)
            .setAdEventListener(this)
            .setAdErrorListener(this)
            .setImaSdkSettings(imaSdkSettings)
        applyAdRenderingConfiguration(adsLoaderBuilder)
        // The init time becomes the last fallback base when a preroll fails before it ever loaded.
        adLoaderInitTimeMs = SystemClock.elapsedRealtime();
        return adsLoaderBuilder.build()
    }

    /**
     * Unlike the client-side loader, no rendering configuration is applied here. The view provider
     * supplies the overlay container and the overlay infos.
     */
    private fun buildSSAIAdsLoader(playerView: CustomAdViewProvider): ImaServerSideAdInsertionMediaSource.AdsLoader {
        val imaSdkSettings = createImaSdkSettings()
        val adsLoaderBuilder = ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(exoPlayerAdapter.appContext, playerView)
            .setAdEventListener(this)
            .setAdErrorListener(this)
            .setImaSdkSettings(imaSdkSettings)
        adLoaderInitTimeMs = SystemClock.elapsedRealtime();
        return adsLoaderBuilder.build()
    }

    /**
     * The media item's URI is the ad tag URL itself, and the shared factory builds it. This
     * depends on the server-side insertion factory registered in prepareAdsLoadingAndRendering.
     */
    private fun buildSSAIAdsMediaSource(): MediaSource {
        val adMediaItemUri = adRequest?.adTagUrl?.let { Uri.parse(it) }
        val mediaItem = MediaItem.Builder().setUri(adMediaItemUri).build()
        val mediaSourceFactory = exoPlayerAdapter.exoMediaSourceFactory

        val drmSessionManager = exoPlayerAdapter.buildDRMSessionManager(exoPlayerAdapter.adapterLogger)
        // The DRM provider is set on the shared factory, so it also stays in place for later
        // sources that the factory creates.
        if (drmSessionManager != null) {
            mediaSourceFactory.setDrmSessionManagerProvider {
                drmSessionManager
            }
        }
        return mediaSourceFactory.createMediaSource(mediaItem)
    }

    /**
     * The ad tag URL must be non-null here. The ads id pairs the content URL with the tag URL, so
     * the same pairing gives the same ad playback identity.
     */
    private fun composeCSAIAdsMediaSource(
        adsLoader: AdsLoader,
        mediaSource: MediaSource,
        adViewProvider: AdViewProvider,
    ): MediaSource {
        val adTagUrl: String? = adRequest?.adTagUrl;
        val adDataSpec = DataSpec.Builder().setUri(adTagUrl!!).build()
        return AdsMediaSource(
            mediaSource,
            adDataSpec,
            Pair(exoPlayerAdapter.contentURL, adTagUrl),
            exoPlayerAdapter.exoMediaSourceFactory,
            adsLoader,
            adViewProvider
        )
    }

    /**
     * Ad breaks are set to autoplay. The PAL flags rewrite the request's tag URL in place, so
     * every call re-applies them to the already rewritten URL. Each optional string is copied only
     * when it is non-empty.
     */
    private fun createImaSdkSettings(): ImaSdkSettings {
        val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
        imaSdkSettings.setAutoPlayAdBreaks(true)
        adRequest?.let { adRequest ->
            adRequest.palConfiguration?.let { palConfiguration ->
                val newAdTagUrl = updateAdTagUrl(
                    adRequest.adTagUrl,
                    palConfiguration.willAdPlayMuted,
                    palConfiguration.willAdAutoPlay,
                    palConfiguration.continuousPlayback
                )
                adRequest.adTagUrl = newAdTagUrl
            }
        }

        // "und" is skipped, so the SDK keeps its own language.
        adRequest?.languageTag?.let { language ->
            if (language.isNotEmpty() && language != "und") {
                imaSdkSettings.language = language
            }
        }

        adRequest?.palConfiguration?.ppid?.let { ppid ->
            if (ppid.isNotEmpty()) {
                imaSdkSettings.ppid = ppid
            }
        }

        adRequest?.palConfiguration?.playerVersion?.let { playerVersion ->
            if (playerVersion.isNotEmpty()) {
                imaSdkSettings.playerVersion = playerVersion
            }
        }

        adRequest?.palConfiguration?.sessionId?.let { sessionId ->
            if (sessionId.isNotEmpty()) {
                imaSdkSettings.sessionId = sessionId
            }
        }

        adRequest?.palConfiguration?.playerType?.let { playerType ->
            if (playerType.isNotEmpty()) {
                imaSdkSettings.playerType = playerType
            }
        }

        return imaSdkSettings
    }

    /**
     * View changes are posted to the UI handler, so the fields are cleared some time after
     * disposeAdsContext returns. The overlay is removed from the frame before the frame reference
     * is dropped.
     */
    private fun disposeAdRenderingView() {
        exoPlayerAdapter.exoUIHandler.post {
            exoAdOverlayView?.let { adOverlayView ->
                exoAdRenderingFrame?.removeView(adOverlayView)
                exoAdOverlayView = null
            }
            exoAdRenderingFrame = null
        }
    }

    /**
     * Does nothing when no ad is active, so a repeated COMPLETED is ignored. Resetting the
     * progress state stops later ticks from reporting for a finished ad.
     */
    private fun endAd() {
        this.activeAdInfo?.let { adInfo ->
            // ad stopped
            exoPlayerAdapter.listener.onAdEvent(404, adInfo)
            adEventListener?.onAdEnd(adInfo)
            this.activeAdInfo = null
            activeAdProgress = 0
            activeAdProgressInfo = null
        }
    }

    /**
     * Both CONTENT_RESUME_REQUESTED and AD_BREAK_ENDED call this. The guard makes the second call
     * a no-op and fires the end only after a start.
     */
    private fun endAdBreak() {
        if (!isAdBreakEnded && isAdBreakStarted) {
            isAdBreakEnded = true
            isAdBreakStarted = false
            // ad break ended
            exoPlayerAdapter.listener.onAdEvent(402, activeAdBreakInfo)
            adEventListener?.onAdBreakEnd(activeAdBreakInfo)
            activeAdBreakInfo = null
        }
    }

    /**
     * Order of preference: loaded to started, then loaded to failed, then loader init to failed,
     * and otherwise 0. For example, loaded at 10,000 and started at 12,500 gives 2,500 ms.
     */
    private fun getPreRollAdLoadTimeMs(): Long {
        if (preRollAdStartedTimeMs != 0L && preRollAdLoadedTimeMs != 0L) {
            return preRollAdStartedTimeMs - preRollAdLoadedTimeMs
        }
        if (preRollAdFailedTimeMs != 0L && preRollAdLoadedTimeMs != 0L) {
            return preRollAdFailedTimeMs - preRollAdLoadedTimeMs
        }
        if (preRollAdFailedTimeMs != 0L && adLoaderInitTimeMs != 0L) {
            return preRollAdFailedTimeMs - adLoaderInitTimeMs
        }
        return 0L;
    }

    /**
     * True only for the first ad of a preroll break. An event with no ad yields a null position,
     * which never equals PREROLL, so it gives false.
     */
    private fun isPreRollAd(adEvent: AdEvent): Boolean {
        if (adEvent.ad?.toAdBreakInfo()?.contentTimePosition == AdContentTimePosition.PREROLL) {
            return (adEvent.ad?.toAdBreakInfo()?.adSequencePosition ?: 0) == 1
        }
        return false
    }

    /**
     * Inflation must run on the main thread. The parent is passed only for layout params, with
     * attachToRoot false, so the frame is not added to the hierarchy here.
     */
    private suspend fun prepareAdRenderingView() = withContext(Dispatchers.Main) {
        // inflate ad container
        exoAdRenderingFrame = LayoutInflater.from(exoPlayerAdapter.appContext).inflate(
            R.layout.ad_rendering_view, exoPlayerAdapter.exoRenderingFrameParent, false
        ) as FrameLayout

        // find ad overlay
        exoOverlayView = exoAdRenderingFrame?.findViewById(R.id.exo_overlay)
        exoAdOverlayView = exoAdRenderingFrame?.findViewById(R.id.exo_ad_overlay)

        // set custom overlay views
        val customOverlayViews = mutableListOf<FrameLayout>()
        exoAdOverlayView?.let { customOverlayViews.add(it) }
        exoOverlayView?.let { customOverlayViews.add(it) }
        // The list holds the ad overlay first, then the transparent overlay, and only the ones
        // that were found.
        exoPlayerAdapter.adPlayerViews = customOverlayViews
    }

    /**
     * Inflates the views, then registers the local insertion components so the factory uses
     * clientSideAdsLoader and this view provider. In SSAI mode it also builds the server-side
     * loader and registers it. Returns the view provider for composing the media source.
     */
    private suspend fun prepareAdsLoadingAndRendering(adsLoader: AdsLoader): AdViewProvider {
        this.prepareAdRenderingView()

        val customAdOverlays = adRequest?.adOverlayUIScopes
        val customAdViewProvider = CustomAdViewProvider(customAdOverlays)

        // configure media source factory for ad insertion
        val adsLoaderProvider = CustomAdsLoaderProvider()
        exoPlayerAdapter.exoMediaSourceFactory.setLocalAdInsertionComponents(
            adsLoaderProvider,
            customAdViewProvider
        )

        // prepare ssai ima ads loader and media source factory
        if (isSSAIStream) {
            // The server loader is rebuilt on every call, and the factory is registered with it
            // and the shared factory.
            serverSideAdsLoader = buildSSAIAdsLoader(customAdViewProvider)
            val ssaiMediaSourceFactory = ImaServerSideAdInsertionMediaSource.Factory(
                serverSideAdsLoader!!, exoPlayerAdapter.exoMediaSourceFactory
            )
            exoPlayerAdapter.exoMediaSourceFactory.setServerSideAdInsertionMediaSourceFactory(
                ssaiMediaSourceFactory
            )

            // set player on ssai ads loader
            if (isSSAIStream) {
                exoPlayerAdapter.exoPlayer?.let{ exoPlayer ->
                    serverSideAdsLoader?.setPlayer(exoPlayer)
                }
            }
        }

        // A player is attached only if the adapter already has one.
        exoPlayerAdapter.exoPlayer?.let{ exoPlayer -> adsLoader.setPlayer(exoPlayer) }
        return customAdViewProvider
    }

    /**
     * Saves the failure time and at once pushes the recomputed preroll load time into the startup
     * data.
     */
    private fun setAdFailedTime() {
        preRollAdFailedTimeMs = SystemClock.elapsedRealtime();
        exoPlayerAdapter.updateStreamStartUpTimeData(
            exoPlayerAdapter.streamStartUpTimeData.recordPreRollAdLoadTimeMs(getPreRollAdLoadTimeMs())
        )
    }

    /**
     * Only records the time. The metric is published later, on start or on failure.
     */
    private fun setAdLoadedTime() {
        preRollAdLoadedTimeMs = SystemClock.elapsedRealtime();
    }

    private fun setAdStartedTime() {
        preRollAdStartedTimeMs = SystemClock.elapsedRealtime();
        exoPlayerAdapter.updateStreamStartUpTimeData(
            exoPlayerAdapter.streamStartUpTimeData.recordPreRollAdLoadTimeMs(getPreRollAdLoadTimeMs())
        )
    }

    /**
     * Only the scheme matters, and the comparison is case-sensitive, so "SSAI" does not count as
     * server-side.
     */
    private fun setSSAIStreamContext(adTagUrl: String) {
        val tagUri = Uri.parse(adTagUrl)
        isSSAIStream = tagUri.scheme == "ssai"
    }

    /**
     * When no break is open, the break info from the ad opens one first, so the break start always
     * comes before this ad's start.
     */
    private fun startAd(adEvent: AdEvent) {
        val adInfo = adEvent.ad.toAdInfo();
        this.activeAdInfo = adInfo
        adInfo?.let { updateActiveAdProgressInfo(adInfo) }

        if (!isAdBreakStarted) {
            this.activeAdBreakInfo = activeAdInfo?.adBreakInfo;
            startAdBreak();
        }

        // ad started
        exoPlayerAdapter.listener.onAdEvent(403, activeAdInfo)
        // The preroll start time is recorded after the adapter listener has been told the ad
        // started.
        if (isPreRollAd(adEvent)) {
            setAdStartedTime();
        }
        adEventListener?.onAdStart(activeAdInfo!!)
    }

    /**
     * Clearing isAdBreakEnded lets the next endAdBreak fire for this break.
     */
    private fun startAdBreak() {
        isAdBreakStarted = true
        isAdBreakEnded = false
        // ad break started
        exoPlayerAdapter.listener.onAdEvent(401, activeAdBreakInfo)
        adEventListener?.onAdBreakStart(activeAdBreakInfo)
    }

    /**
     * Decrements before reporting. A 15,000 ms ad starts at 15 and the first tick reports 14,000
     * ms, counting down to 0. After that the value is negative and nothing is sent.
     */
    private fun startAdProgress() {
        activeAdProgress--
        if (activeAdProgress >= 0) {
            val playbackTimeMs = TimeUnit.SECONDS.toMillis(activeAdProgress)
            val updatedAdProgressInfo = activeAdProgressInfo?.copy(currentAdProgressMs = playbackTimeMs)
            updatedAdProgressInfo?.let { adEventListener?.onAdPlaybackProgress(updatedAdProgressInfo) }
        }
    }

    /**
     * A cue point from 30,000 to 45,000 ms becomes a duration of 15,000 and an offset of 30,000.
     * The other fields keep their defaults.
     */
    private fun CuePoint.toAdCuePoint(): IMAAdCuePoint {
        return IMAAdCuePoint(
            durationMs = (endTimeMs - startTimeMs).toDouble(),
            startTimeOffsetMs = startTimeMs.toDouble()
        )
    }

    /**
     * The duration is truncated to whole seconds, so 15,500 ms gives 15. Without break info, the
     * break duration is -1 and the total ads is Integer.MIN_VALUE, while the sequence and both
     * durations still come from the ad.
     */
    private fun updateActiveAdProgressInfo(adInfo: AdInfo) {
        activeAdProgress = TimeUnit.MILLISECONDS.toSeconds(adInfo.durationMs.toLong())
        val adBreakInfo: AdBreakInfo? = adInfo.adBreakInfo
        activeAdProgressInfo = adBreakInfo?.let {
            AdProgressInfo(
                adBreakInfo.durationMs.toLong(),
                adBreakInfo.totalAds,
                adInfo.sequence,
                adInfo.durationMs.toLong(),
                adInfo.durationMs.toLong(),
            )
        } ?: AdProgressInfo(
            -1,
            Integer.MIN_VALUE,
            adInfo.sequence,
            adInfo.durationMs.toLong(),
            adInfo.durationMs.toLong(),
        )
    }

    /**
     * A null URL, or all three flags null, returns the input unchanged. A key that repeats keeps
     * only its last value. The mapped values are vpmute 1/0, vpa auto/click and vconp 2/1.
     */
    private fun updateAdTagUrl(
        adTagUrl: String?,
        willAdPlayMuted: Boolean?,
        willAdAutoPlay: Boolean?,
        continuousPlayback: Boolean?
    ): String? {
        if (adTagUrl == null) return adTagUrl
        val uri = Uri.parse(adTagUrl) ?: return adTagUrl

        if (willAdPlayMuted == null && willAdAutoPlay == null && continuousPlayback == null) return adTagUrl

        // Iterates the names in the URI's order, so the existing keys keep their order and new
        // keys are added at the end. For example, "vpa=click&x=1&x=2" with autoplay true becomes
        // "vpa=auto&x=2".
        val paramMap = uri.queryParameterNames
        val paramMapLinked = linkedMapOf<String, String>()
        paramMap.forEach { key ->
            val values = uri.getQueryParameters(key)
            if (values.isNotEmpty()) {
                paramMapLinked[key] = values.last()
            }
        }

        updateParam(paramMapLinked, "vpmute", willAdPlayMuted?.let { if (it) "1" else "0" })
        updateParam(paramMapLinked, "vpa", willAdAutoPlay?.let { if (it) "auto" else "click" })

        val updatedMap = if (continuousPlayback != null) updatePlaybackParam(paramMapLinked, continuousPlayback) else paramMapLinked

        // The query is cleared and every pair is appended again, so values are re-encoded by
        // appendQueryParameter.
        return uri.buildUpon().apply {
            clearQuery()
            updatedMap.forEach { (key, value) -> appendQueryParameter(key, value) }
        }.build().toString()
    }

    private fun updateParam(paramMapLinked: MutableMap<String, String>, key: String, value: String?) {
        if (value == null) return
        paramMapLinked[key] = value
    }

    /**
     * Works on a copy, so the caller's map is not changed. An existing vconp entry is overwritten
     * in place.
     */
    private fun updatePlaybackParam(
        paramMapLinked: LinkedHashMap<String, String>,
        continuousPlayback: Boolean?
    ): LinkedHashMap<String, String> {
        if (continuousPlayback == null) return paramMapLinked
        val updatedMap = paramMapLinked.toMutableMap()
        updatedMap["vconp"] = if (continuousPlayback) "2" else "1"
        return updatedMap as LinkedHashMap<String, String>
    }

    /**
     * A null view provider triggers the full view and loader setup here. In SSAI mode the given
     * content mediaSource is ignored and the source is built from the tag URL.
     */
    internal suspend fun composeAdsMediaSource(
        adsLoader: AdsLoader,
        mediaSource: MediaSource,
        adsViewProvider: AdViewProvider?
    ): MediaSource {
        exoPlayerAdapter.adapterLogger.trace { "ad provider is $adsViewProvider" }

        // connect ads loader to the player
        exoPlayerAdapter.exoPlayer?.let { exoPlayer -> adsLoader.setPlayer(exoPlayer) }

        val viewProvider = adsViewProvider ?: prepareAdsLoadingAndRendering(adsLoader);

        return if (isSSAIStream) {
            return buildSSAIAdsMediaSource()
        }
        else {
            composeCSAIAdsMediaSource(adsLoader, mediaSource, viewProvider);
        }
    }

    /**
     * The player is detached before release, and the SSAI flag is reset so the next context starts
     * on the client-side path.
     */
    internal fun disposeAdsContext() {
        clientSideAdsLoader?.setPlayer(null)
        clientSideAdsLoader?.release()
        clientSideAdsLoader = null

        serverSideAdsLoader?.release()
        serverSideAdsLoader = null

        isSSAIStream = false

        disposeAdRenderingView()
    }

    /**
     * Returns 0 when no stream manager is set.
     */
    override fun getContentTimeForStreamTimeMs(streamTimeMs: Long): Long {
        return streamManager?.getContentTimeMsForStreamTimeMs(streamTimeMs) ?: 0L
    }

    /**
     * An empty list when no stream manager is set. Each IMA cue is mapped through toAdCuePoint.
     */
    override fun getCuePoints(): List<AdCuePoint> {
        val cuePoints = streamManager?.getCuePoints() ?: emptyList()
        return cuePoints.map { cuePoint ->
            cuePoint.toAdCuePoint()
        }
    }

    /**
     * Null either when there is no stream manager or when the manager has no earlier cue.
     */
    override fun getPreviousCuePointForStreamTimeMs(streamTimeMs: Long): AdCuePoint? {
        return streamManager?.getPreviousCuePointForStreamTimeMs(streamTimeMs)?.toAdCuePoint()
    }

    override fun getStreamTimeForContentTimeMs(contentTimeMs: Long): Long {
        return streamManager?.getStreamTimeMsForContentTimeMs(contentTimeMs) ?: 0L
    }

    /**
     * Each optional field is passed to the builder only when it is present. Ad tag parameters need
     * at least one entry. The timeout is narrowed from Long to Int.
     */
    internal fun maybeBuildAdTagURL(adRequest: MediaPlaylistItem.AdsConfiguration.AdRequest): String {
        val uriBuilder = ImaServerSideAdInsertionUriBuilder()
        adRequest.adsId?.let { uriBuilder.setAdsId(it) }
        adRequest.apiKey?.let { uriBuilder.setApiKey(it) }
        adRequest.contentUrl?.let { uriBuilder.setContentUrl(it) }
        adRequest.streamActivityMonitorId?.let { uriBuilder.setStreamActivityMonitorId(it) }
        adRequest.manifestSuffix?.let { uriBuilder.setManifestSuffix(it) }
        adRequest.adTagParameters?.let { adTagParameters ->
            if (adTagParameters.isNotEmpty()) {
                uriBuilder.setAdTagParameters(adTagParameters)
            }
        }
        adRequest.loadMediaTimeoutMs?.let { uriBuilder.setLoadVideoTimeoutMs(it.toInt()) }
        // Any format other than DASH or HLS fails checkState and throws IllegalStateException.
        when (adRequest.format) {
            MediaType.DASH -> uriBuilder.setFormat(C.CONTENT_TYPE_DASH)
            MediaType.HLS -> uriBuilder.setFormat(C.CONTENT_TYPE_HLS)
            // only DASH and HLS streams are supported
            else -> Assertions.checkState(false)
        }
        adRequest.videoId?.let { uriBuilder.setVideoId(it) }
        adRequest.contentSourceId?.let { uriBuilder.setContentSourceId(it) }
        adRequest.assetKey?.let { uriBuilder.setAssetKey(it) }
        adRequest.authToken?.let { uriBuilder.setAuthToken(it) }
        return uriBuilder.build().toString()
    }

    /**
     * Each call moves the countdown one second; see startAdProgress.
     */
    internal fun notifyCurrentAdPlaybackProgress() {
        startAdProgress()
    }

    /**
     * Counts as a preroll failure whenever no preroll start has been recorded, whichever ad caused
     * the error. The message falls back to the stack trace when there is no localized message.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        if (preRollAdStartedTimeMs == 0L) {
            setAdFailedTime();
        }

        val exoPlayerAdapterError = adErrorEvent.error.let {  error ->
            Error.create(
                errorCode = error.errorCodeNumber,
                errorMessage = error.localizedMessage ?: error.stackTraceToString(),
                contextDescription = error.errorType.name
            )
        }
        // ad error
        exoPlayerAdapter.listener.onAdEvent(405, exoPlayerAdapterError)
        adEventListener?.onAdError(exoPlayerAdapterError)
    }

    /**
     * The tracking event goes out first, for every known type, and then the type moves the break
     * and ad state.
     */
    override fun onAdEvent(adEvent: AdEvent) {
        exoPlayerAdapter.adapterLogger.info { "event: ${adEvent.type.name}" }

        toAdTrackingEvent(adEvent).let { adTrackingEvent ->
            if (adTrackingEvent != AdTrackingEvent.AD_UNKNOWN_EVENT) {
                adEventListener?.onAdTrackingEvent(adTrackingEvent)
            }
        }

        when (adEvent.type) {
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                // All ads for the ad tag are done.
                exoPlayerAdapter.adapterLogger.trace { "Done playing all ads, if any, in ads response." };
            }
            // If the break info cannot be built, the previous value stays. A break starts only
            // when some info is available.
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                // This event indicates the ad has started.
                if (!isAdBreakStarted) {
                    try {
                        activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                    }
                    catch (e: Exception) {
                        // keep the previous ad break info
                    }

                    if (activeAdBreakInfo != null) {
                        startAdBreak()
                    }
                }
            }
            // Handled the same way as CONTENT_PAUSE_REQUESTED. The started flag stops the second
            // of the two events from opening the break again.
            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                if (!isAdBreakStarted) {
                    try {
                        activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                    }
                    catch (e: Exception) {
                        // keep the previous ad break info
                    }

                    if (activeAdBreakInfo != null) {
                        startAdBreak()
                    }
                }
            }
            // startAd also opens a break if neither break event has done so yet.
            AdEvent.AdEventType.STARTED -> {
                startAd(adEvent)
            }
            AdEvent.AdEventType.COMPLETED -> {
                endAd()
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                endAdBreak()
            }
            AdEvent.AdEventType.AD_BREAK_ENDED -> {
                endAdBreak()
            }
            // Only the first preroll ad sets the loaded time used by getPreRollAdLoadTimeMs.
            AdEvent.AdEventType.LOADED -> {
                exoPlayerAdapter.adapterLogger.trace { "VAST response has been received." }
                if (isPreRollAd(adEvent)) {
                    setAdLoadedTime();
                }
            }
            // A LOG event for the first preroll ad counts as a failure only if that ad has not
            // started yet.
            AdEvent.AdEventType.LOG -> {
                if (isPreRollAd(adEvent)) {
                    if (preRollAdStartedTimeMs == 0L) {
                        setAdFailedTime();
                    }
                }
            }
            else -> {
                // nop
            }
        }
    }

    /**
     * Does nothing when no stream manager is set.
     */
    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        this.streamManager?.replaceAdTagParameters(adTagParameters)
    }

    /**
     * Throws IllegalStateException when the tag URL is null. The request is stored before the
     * loader is built, because createImaSdkSettings reads it.
     */
    internal fun setAdsContext(
        adRequest: AdRequest,
        adEventListener: AdEventListener,
        adUIVisibilityPreference: IMAAdUIVisibilityPreference?
    ) {
        val adTagUrl = adRequest.adTagUrl
            ?: throw IllegalStateException("Ad request's tag URL cannot be null")
        setSSAIStreamContext(adTagUrl)

        this.adRequest = adRequest;
        this.adEventListener = adEventListener
        this.adUIVisibilityPreference = adUIVisibilityPreference

        this.clientSideAdsLoader = buildCSAIAdsLoader()
    }

    /**
     * The loop stops at the first SSAI request. When none is found, the flag reflects the last
     * item checked. The request that is stored afterwards is a separate choice and may be null.
     */
    internal suspend fun setPlaylistAdsContext(adRequests: List<MediaPlaylistItem.AdsConfiguration.AdRequest>) {
        for (item in adRequests) {
            val adTagUrl = item.adTagUrl ?: this.maybeBuildAdTagURL(item)
            setSSAIStreamContext(adTagUrl);
            if (isSSAIStream) { break; } // stop at the first SSAI request
        }

        // use the first request that has ad overlay UI scopes
        this.adRequest = adRequests.firstOrNull { request -> request.adOverlayUIScopes.isNotEmpty() } as AdRequest?

        // build ads loader for player
        clientSideAdsLoader = buildCSAIAdsLoader()
        // Unlike setAdsContext, this also inflates the views and registers the factory components
        // right away.
        prepareAdsLoadingAndRendering(clientSideAdsLoader!!)
    }

    // helpers
    data class IMAAdCuePoint(
        override val id: String? = null,
        override val durationMs: Double,
        override val startTimeOffsetMs: Double,
        override val isSkippable: Boolean = false,
        override val skipOffsetMs: Double? = -1.0,
        override val title: String? = null,
    ) : AdCuePoint

    /**
     * Returns the current client loader whatever configuration is asked for, or null after
     * disposal.
     */
    inner class CustomAdsLoaderProvider : AdsLoader.Provider {
        override fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
            return clientSideAdsLoader
        }
    }

    /**
     * getAdViewGroup throws IllegalStateException when the ad overlay has not been inflated or has
     * already been disposed.
     */
    inner class CustomAdViewProvider(private val adOverlayUIScopes: List<AdOverlayUIScope>? = null): AdViewProvider {
        override fun getAdViewGroup(): ViewGroup {
            return Assertions.checkStateNotNull(exoAdOverlayView, "exo_ad_overlay must be present for ad playback")
        }

        /**
         * The transparent player overlay comes first, marked as not visible. It is followed by one
         * entry per caller-supplied scope.
         */
        override fun getAdOverlayInfos(): MutableList<AdOverlayInfo> {
            val overlays = mutableListOf<AdOverlayInfo>()

            // manage transparent overlay for exoplayer
            exoOverlayView?.let { adOverlayView ->
                val exoOverlayInfo =
                    AdOverlayInfo.Builder(adOverlayView, AdOverlayInfo.PURPOSE_NOT_VISIBLE)
                        .setDetailedReason("Transparent overlay does not impact viewability")
                        .build()
                overlays.add(exoOverlayInfo)
            }

            if (!adOverlayUIScopes.isNullOrEmpty()) {
                adOverlayUIScopes.forEach { overlay ->
                    overlays.add(overlay.toExoAdOverlayInfo())
                }
            }

            return overlays
        }
    }
}

private const val UNDETERMINED_LANGUAGE = "und"
