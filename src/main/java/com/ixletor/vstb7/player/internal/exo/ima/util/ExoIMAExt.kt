/*
 * Converts IMA SDK ad objects and events into the player's own ad model. toAdInfo builds an AdInfo
 * that embeds the toAdBreakInfo and toVASTProperties results for the same Ad. toAdTrackingEvent
 * maps each IMA event type onto an AdTrackingEvent value. Durations that IMA gives in seconds
 * become milliseconds stored as doubles, and fields the Ad does not supply are filled with -1.0 or
 * TEXT_VALUE_UNKNOWN.
 */
package com.ixletor.vstb7.player.internal.exo.ima.util

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdTrackingEvent.*
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import java.util.concurrent.TimeUnit

/**
 * The value used when information cannot be determined.
 */
const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

/**
 * Convert the [Ad] object to [AdBreakInfo].
 *
 * @return [AdBreakInfo]
 */
fun Ad.toAdBreakInfo(): AdBreakInfo {
    // The arguments are positional, so their order must match the AdBreakInfo constructor. The
    // pod's timeOffset is passed twice: once converted by contentTimeToAdContentTimePosition and
    // once raw. toLong drops the fraction of maxDuration before conversion, so 30.7 s becomes
    // 30000.0 ms.
    return AdBreakInfo(
        TEXT_VALUE_UNKNOWN,
        contentTimeToAdContentTimePosition(adPodInfo.timeOffset),
        adPodInfo.adPosition,
        adPodInfo.timeOffset,
        -1.0,
        TimeUnit.SECONDS.toMillis(adPodInfo.maxDuration.toLong()).toDouble(),
        adPodInfo.totalAds,
        adPodInfo.podIndex
    )
}

/**
 * Convert the [Ad] object to [AdInfo].
 *
 * @return [AdInfo]
 */
fun Ad.toAdInfo(): AdInfo {
    // duration and skipTimeOffset also drop their fractional seconds, so 15.5 s becomes 15000.0
    // ms. The start offset and remaining time are set to -1.0, and isFiller is always false for
    // IMA ads.
    return AdInfo(
        adID = adId,
        sequence = adPodInfo.adPosition,
        adStartTimeOffsetMs = -1.0,
        durationMs = TimeUnit.SECONDS.toMillis(duration.toLong()).toDouble(),
        remainingTimeMs = -1.0,
        isSkippable = isSkippable,
        skipOffsetMs = TimeUnit.SECONDS.toMillis(skipTimeOffset.toLong()).toDouble(),
        isFiller = false,
        adBreakInfo = toAdBreakInfo(),
        adVastProperties = toVASTProperties()
    )
}

/**
 * Convert the [AdEvent] object to [AdTrackingEvent].
 *
 * @return [AdTrackingEvent]
 */
fun toAdTrackingEvent(adEvent: AdEvent): AdTrackingEvent {
    // Some targets are shared. CONTENT_PAUSE_REQUESTED yields the same value as AD_BREAK_STARTED,
    // and CONTENT_RESUME_REQUESTED the same as AD_BREAK_ENDED, so callers cannot tell these
    // sources apart.
    return when (adEvent.type) {
        AdEvent.AdEventType.LOADED -> ALL_ADS_LOADED_EVENT
        AdEvent.AdEventType.CUEPOINTS_CHANGED -> AD_CUEPOINTS_CHANGED_EVENT
        AdEvent.AdEventType.AD_PERIOD_STARTED -> AD_PERIOD_STARTED_EVENT
        AdEvent.AdEventType.AD_PERIOD_ENDED -> AD_PERIOD_ENDED_EVENT
        AdEvent.AdEventType.AD_BREAK_FETCH_ERROR -> AD_BREAK_FETCH_ERROR_EVENT
        AdEvent.AdEventType.AD_BREAK_READY -> AD_BREAK_READY_EVENT
        AdEvent.AdEventType.AD_BREAK_STARTED -> AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.AD_BREAK_ENDED -> AD_BREAK_ENDED_EVENT
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> AD_BREAK_ENDED_EVENT
        AdEvent.AdEventType.TAPPED -> AD_TAPPED_EVENT
        AdEvent.AdEventType.CLICKED -> AD_CLICKED_EVENT
        AdEvent.AdEventType.ICON_TAPPED -> AD_ICON_TAPPED_EVENT
        AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT
        AdEvent.AdEventType.AD_BUFFERING -> AD_BUFFERING_EVENT
        AdEvent.AdEventType.STARTED -> AD_STARTED_EVENT
        AdEvent.AdEventType.COMPLETED -> AD_ENDED_EVENT
        AdEvent.AdEventType.FIRST_QUARTILE -> AD_FIRST_QUARTILE_EVENT
        AdEvent.AdEventType.MIDPOINT -> AD_MIDPOINT_EVENT
        AdEvent.AdEventType.THIRD_QUARTILE -> AD_THIRD_QUARTILE_EVENT
        AdEvent.AdEventType.PAUSED -> AD_PAUSED_EVENT
        AdEvent.AdEventType.RESUMED -> AD_RESUMED_EVENT
        AdEvent.AdEventType.SKIPPED -> AD_SKIPPED_EVENT
        AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> AD_SKIPPABLE_STATE_CHANGED_EVENT
        // Only this branch attaches data. The event's adData is written onto the returned value
        // before it is handed back.
        AdEvent.AdEventType.LOG -> AD_AUXILIARY_DATA_EVENT.also { adTrackingEvent ->
            adTrackingEvent.data = adEvent.adData
        }

        // Any IMA type not listed, including ones added in later SDKs, falls through to
        // AD_UNKNOWN_EVENT.
        AdEvent.AdEventType.ALL_ADS_COMPLETED -> ALL_ADS_COMPLETED_EVENT
        else -> AD_UNKNOWN_EVENT
    }
}

/**
 * Convert the [Ad] object to [AdVASTProperties].
 *
 * @return [AdVASTProperties]
 */
fun Ad.toVASTProperties(): AdVASTProperties {
    // adId here takes creativeAdId, not the Ad's adId that toAdInfo stores as adID.
    return AdVASTProperties(
        adSystem = adSystem,
        adTitle = title,
        adId = creativeAdId,
        creativeId = creativeId,
        description = description,
        advertiser = advertiserName,
        survey = surveyUrl,
    )
}
