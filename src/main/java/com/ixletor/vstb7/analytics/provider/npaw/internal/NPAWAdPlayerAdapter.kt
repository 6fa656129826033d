/*
 * Bridges an ad-capable player's ad callbacks into NPAW ad analytics. On construction the adapter
 * registers a listener with the player. Its callbacks store the current break, current ad, break
 * list and cue points in mutable fields, then fire the matching adapter events. The overridden
 * getters read those fields to answer the analytics library, falling back to -1, false, "UNKNOWN"
 * or an empty map when nothing is set. On start callbacks the state is set before firing, and on
 * end callbacks the event fires before the state is cleared.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import androidx.media3.exoplayer.ExoPlaybackException
import com.npaw.analytics.video.ads.AdAdapter
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import java.util.concurrent.TimeUnit

/**
 * deferredPlayerEvents is shared with the caller: keys are event names and values are optional
 * parameters, and this class empties it once it has flushed it.
 */
internal class NPAWAdPlayerAdapter(
    private val qpAdPlayer: AdComposedPlayer,
    private val deferredPlayerEvents: MutableMap<String, Map<String, String>?>
) : AdAdapter<AdComposedPlayer>(qpAdPlayer) {

    private var activeAdBreak: AdBreakInfo? = null
    private var activeAd: AdInfo? = null
    private var adBreaks: List<AdBreakInfo>? = null

    /**
     * Cue point offsets in milliseconds, as received from onAdCuePointsAvailable; they feed both
     * the break times and the break counts.
     */
    private var scheduledBreakOffsetsMs: LongArray? = null

    /**
     * Each offset is truncated to whole seconds, so 90500 ms becomes 90; the result is null until
     * cue points arrive.
     */
    override fun getBreaksTime(): List<*>? =
        scheduledBreakOffsetsMs
            ?.map { TimeUnit.MILLISECONDS.toSeconds(it) }
            ?.toMutableList()

    /**
     * Truncates to whole seconds, so a durationMs of 15999 gives 15.0.
     */
    override fun getDuration(): Double =
        activeAd?.run { TimeUnit.MILLISECONDS.toSeconds(durationMs.toLong()).toDouble() } ?: -1.0

    override fun getExpectedAds(): Int = activeAdBreak?.totalAds ?: -1

    /**
     * Counts cue points rather than break infos, so it stays -1 until onAdCuePointsAvailable runs.
     */
    override fun getExpectedBreaks(): Int = scheduledBreakOffsetsMs?.size ?: -1

    /**
     * Groups the totalAds of each break under its position key, keeping break order; breaks
     * PRE(1), MID(3), MID(2) give {"PRE": [1], "MID": [3, 2]}. Breaks with any other position are
     * skipped, and the map is empty until break infos arrive.
     */
    override fun getExpectedPattern(): Map<String, List<Int>> =
        mutableMapOf<String, MutableList<Int>>().apply {
            adBreaks?.forEach { adBreak ->
                val position = when (adBreak.contentTimePosition) {
                    AdContentTimePosition.PREROLL -> "PRE"
                    AdContentTimePosition.MIDROLL -> "MID"
                    AdContentTimePosition.POSTROLL -> "POST"
                    else -> null
                }

                position?.let {
                    getOrPut(it) { mutableListOf() }.add(adBreak.totalAds)
                }
            }
        }

    override fun getGivenAds(): Int = activeAdBreak?.totalAds ?: -1

    override fun getGivenBreaks(): Int = scheduledBreakOffsetsMs?.size ?: -1

    override fun getIsAdSkippable(): Boolean = activeAd?.isSkippable ?: false

    override fun getPlayerName(): String = "Quickplay Player"

    override fun getPlayerVersion(): String = "7.1.84"

    // Reported in seconds, like the duration
    override fun getPlayhead(): Double {
        // Elapsed time is duration minus remaining time, kept fractional: 30000 ms with 12500 ms
        // left gives 17.5.
        return activeAd?.run { (durationMs - remainingTimeMs) / 1000.0 } ?: -1.0
    }

    /**
     * Returns UNKNOWN both when no break is active and for any position other than the three
     * mapped ones.
     */
    override fun getPosition(): AdPosition =
        activeAdBreak
            ?.run {
                when (contentTimePosition) {
                    AdContentTimePosition.PREROLL -> AdPosition.PRE
                    AdContentTimePosition.MIDROLL -> AdPosition.MID
                    AdContentTimePosition.POSTROLL -> AdPosition.POST
                    else -> AdPosition.UNKNOWN
                }
            } ?: AdPosition.UNKNOWN

    override fun getResource(): String = qpAdPlayer.contentURL

    /**
     * Prefers the VAST title, then the ad's own title.
     */
    override fun getTitle(): String =
        activeAd?.adVastProperties?.adTitle ?: activeAd?.adTitle ?: "UNKNOWN"

    override fun getAdCampaign(): String = activeAd?.adVastProperties?.description ?: "UNKNOWN"

    override fun getAdCreativeId(): String = activeAd?.adVastProperties?.creativeId ?: "UNKNOWN"

    /**
     * A null insertion type yields "UNKNOWN"; otherwise the when covers both enum values with no
     * else branch.
     */
    override fun getAdInsertionType(): String =
        qpAdPlayer.adInsertionType?.run {
            when (this) {
                AdInsertionType.CSAI -> InsertionType.CLIENT_SIDE.value
                AdInsertionType.SSAI -> InsertionType.SERVER_SIDE.value
            }
        }
        ?: "UNKNOWN"

    override fun getAdProvider(): String =
        activeAd?.adVastProperties?.advertiser ?: "UNKNOWN"

    /**
     * Fires every stored event in the map's iteration order, then clears the map so a later flush
     * does not resend them. If videoAdapter is null, nothing is sent but the map is still cleared.
     */
    private fun maybeFireDeferredEvents() {
        if (deferredPlayerEvents.isNotEmpty()) {
            deferredPlayerEvents.forEach { (name, params) ->
                videoAdapter?.fireEvent(name, params?.toMutableMap())
                defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing deferred event: $name" }
            }
            deferredPlayerEvents.clear()
        }
    }

    /**
     * Declared above the init block so that it is already initialized when init registers it.
     */
    private val internalAdEventListener = object : AdEventListener {
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            // Cleared after the stop fires, so getters read during it still see the ending break.
            fireAdBreakStop()
            activeAdBreak = null
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad break stop" }
        }

        // Replaces the whole list; getExpectedPattern reads it on each call.
        override fun onAdBreakInfosAvailable(adBreakInfos: List<AdBreakInfo>) {
            adBreaks = adBreakInfos
        }

        // Set before firing so getters queried during the start report the new break.
        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            activeAdBreak = adBreakInfo
            fireAdBreakStart()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad break start" }
        }

        override fun onAdCuePointsAvailable(cuePoints: LongArray) {
            scheduledBreakOffsetsMs = cuePoints
        }

        // Fires before clearing, for the same reason as onAdBreakEnd.
        override fun onAdEnd(adInfo: AdInfo) {
            fireStop()
            activeAd = null
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad stop" }
        }

        // An ExceptionalError that wraps an ExoPlaybackException reports nothing. Other
        // ExceptionalErrors are reported as fatal with their exception attached, and any other
        // error is non-fatal. The trace line is logged in every case.
        override fun onAdError(error: com.ixletor.vstb7.error.Error) {
            if (error is ExceptionalError) {
                if (error.internalException !is ExoPlaybackException) {
                    fireFatalError(
                        ErrorUtils.hexErrorCode(error),
                        error.errorMessage,
                        error.contextDescription,
                        error.internalException
                    )
                }
            } else {
                fireError(
                    ErrorUtils.hexErrorCode(error),
                    error.errorMessage,
                    error.contextDescription
                )
            }
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad error" }
        }

        override fun onAdStart(adInfo: AdInfo) {
            activeAd = adInfo
            fireStart()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad start" }

            // Join is fired immediately after start, so the join time equals the start time.
            fireJoin()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad join" }
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad tracking event: $adTrackingEvent" }

            when (adTrackingEvent) {
                // Ad init is fired first, and only then are the deferred player events flushed.
                AdTrackingEvent.ALL_ADS_LOADED_EVENT -> {
                    fireAdInit()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad init" }

                    maybeFireDeferredEvents()
                }

                AdTrackingEvent.AD_CLICKED_EVENT -> {
                    // Uses the "clickedAdRedirectUrl" entry when it is present. A missing entry or
                    // missing data both fall back to a click without a URL.
                    adTrackingEvent.data
                        ?.let { data ->
                            data["clickedAdRedirectUrl"]
                                ?.let { adClickedUrl ->
                                    fireClick(adClickedUrl)
                                } ?: run {
                                fireClick()

                                defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Ad redirect URL is null" }
                            }
                        }
                        ?: run {
                            fireClick()

                            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Ad data is null" }
                        }

                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad click" }
                }

                // Quartiles 1 to 3 are reported here; ad completion is reported only through
                // onAdEnd's stop, and unlisted events are ignored.
                AdTrackingEvent.AD_FIRST_QUARTILE_EVENT -> {
                    fireQuartile(1)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad first quartile" }
                }

                AdTrackingEvent.AD_MIDPOINT_EVENT -> {
                    fireQuartile(2)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad midpoint" }
                }

                AdTrackingEvent.AD_PAUSED_EVENT -> {
                    firePause()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad pause" }
                }

                AdTrackingEvent.AD_RESUMED_EVENT -> {
                    fireResume()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad resume" }
                }

                AdTrackingEvent.AD_SKIPPED_EVENT -> {
                    fireSkip()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad skip" }
                }

                AdTrackingEvent.AD_THIRD_QUARTILE_EVENT -> {
                    fireQuartile(3)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad third quartile" }
                }

                else -> {
                    // Do nothing
                }
            }
        }
    }

    init {
        qpAdPlayer.registerAdListener(internalAdEventListener)
    }
}
