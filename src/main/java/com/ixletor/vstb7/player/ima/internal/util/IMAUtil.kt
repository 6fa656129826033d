/*
 * Converts Google IMA SDK ad data into the player's own ad models, and converts overlay and
 * media-type values into Media3 and IMA types. toAdInfo calls toAdBreakInfo and toVASTProperties,
 * so a change to either alters every AdInfo built here. Overlay values pass through two steps: an
 * AdOverlayUIScope's uiScope becomes a Media3 AdOverlayInfo purpose, and
 * toFriendlyObstructionPurpose turns that purpose into the IMA obstruction purpose. Times from IMA
 * arrive in seconds and are multiplied by 1000 through secondsToMilliseconds, keeping fractions as
 * Double.
 */
package com.ixletor.vstb7.player.ima.internal.util

import androidx.media3.common.AdOverlayInfo

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import com.ixletor.vstb7.player.model.MediaType

import java.util.concurrent.TimeUnit

// region - IMA AdInfo mapping

fun Double.secondsToMilliseconds(): Double = (this * TimeUnit.SECONDS.toMillis(1))

/**
 * Builds break info from the ad's pod data, so every ad in the same pod yields matching pod
 * fields. For example, a timeOffset of 30.0 seconds becomes 30000.0 ms, and a maxDuration of 60.0
 * becomes 60000.0.
 */
fun Ad.toAdBreakInfo(): AdBreakInfo {
    // The id is always the literal "UNDEFINED", and the fifth argument is a fixed -1.0 rather than
    // a value taken from the ad.
    return AdBreakInfo("UNDEFINED",
        contentTimeToAdContentTimePosition(this.adPodInfo.timeOffset),
        this.adPodInfo.adPosition,
        this.adPodInfo.timeOffset.secondsToMilliseconds(),
        -1.0,
        this.adPodInfo.maxDuration.secondsToMilliseconds(),
        this.adPodInfo.totalAds,
        this.adPodInfo.podIndex)
}

/**
 * Duration and skip offset are scaled from seconds, so a 15.0 second ad with a 5.0 second skip
 * offset gives 15000.0 and 5000.0 ms; two fields are fixed at -1.0 and one at false.
 */
fun Ad.toAdInfo(): AdInfo {
    return AdInfo(this.adId,
        adPodInfo.adPosition,
        -1.0,
        this.duration.secondsToMilliseconds(),
        -1.0,
        this.isSkippable,
        this.skipTimeOffset.secondsToMilliseconds(),
        false,
        this.toAdBreakInfo(),
        this.toVASTProperties())
}

// endregion - IMA AdInfo mapping

// region - IMA AdEventType mapping

fun toAdTrackingEvent(adEvent: AdEvent): AdTrackingEvent {
    // Each IMA type listed maps to exactly one tracking value, and any type not listed falls
    // through to AD_UNKNOWN_EVENT.
    return when (adEvent.type) {
        AdEvent.AdEventType.LOADED -> AdTrackingEvent.ALL_ADS_LOADED_EVENT
        AdEvent.AdEventType.CUEPOINTS_CHANGED -> AdTrackingEvent.AD_CUEPOINTS_CHANGED_EVENT
        AdEvent.AdEventType.AD_PERIOD_STARTED -> AdTrackingEvent.AD_PERIOD_STARTED_EVENT
        AdEvent.AdEventType.AD_PERIOD_ENDED -> AdTrackingEvent.AD_PERIOD_ENDED_EVENT
        AdEvent.AdEventType.AD_BREAK_FETCH_ERROR -> AdTrackingEvent.AD_BREAK_FETCH_ERROR_EVENT
        AdEvent.AdEventType.AD_BREAK_READY -> AdTrackingEvent.AD_BREAK_READY_EVENT
        AdEvent.AdEventType.AD_BREAK_STARTED -> AdTrackingEvent.AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.AD_BREAK_ENDED -> AdTrackingEvent.AD_BREAK_ENDED_EVENT
        // The content pause and resume requests reuse the break started and ended values, so a
        // consumer cannot tell them apart from AD_BREAK_STARTED and AD_BREAK_ENDED.
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> AdTrackingEvent.AD_BREAK_STARTED_EVENT
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> AdTrackingEvent.AD_BREAK_ENDED_EVENT
        AdEvent.AdEventType.AD_BUFFERING -> AdTrackingEvent.AD_BUFFERING_EVENT
        AdEvent.AdEventType.STARTED -> AdTrackingEvent.AD_STARTED_EVENT
        AdEvent.AdEventType.COMPLETED -> AdTrackingEvent.AD_ENDED_EVENT
        AdEvent.AdEventType.FIRST_QUARTILE -> AdTrackingEvent.AD_FIRST_QUARTILE_EVENT
        AdEvent.AdEventType.MIDPOINT -> AdTrackingEvent.AD_MIDPOINT_EVENT
        AdEvent.AdEventType.THIRD_QUARTILE -> AdTrackingEvent.AD_THIRD_QUARTILE_EVENT
        AdEvent.AdEventType.PAUSED -> AdTrackingEvent.AD_PAUSED_EVENT
        AdEvent.AdEventType.RESUMED -> AdTrackingEvent.AD_RESUMED_EVENT
        AdEvent.AdEventType.SKIPPED -> AdTrackingEvent.AD_SKIPPED_EVENT
        AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> AdTrackingEvent.AD_SKIPPABLE_STATE_CHANGED_EVENT
        AdEvent.AdEventType.CLICKED -> AdTrackingEvent.AD_CLICKED_EVENT
        AdEvent.AdEventType.TAPPED -> AdTrackingEvent.AD_TAPPED_EVENT
        AdEvent.AdEventType.ICON_TAPPED -> AdTrackingEvent.AD_ICON_TAPPED_EVENT
        AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> AdTrackingEvent.AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT
        AdEvent.AdEventType.ALL_ADS_COMPLETED -> AdTrackingEvent.ALL_ADS_COMPLETED_EVENT
        // Only LOG carries a payload: the event's adData is written into the returned
        // auxiliary-data value before it is handed back.
        AdEvent.AdEventType.LOG -> AdTrackingEvent.AD_AUXILIARY_DATA_EVENT.apply {
            this.data = adEvent.adData
        }
        else -> AdTrackingEvent.AD_UNKNOWN_EVENT
    }
}

// endregion - IMA AdEventType mapping

// region - AdOverlayUIScope mapping

fun AdOverlayUIScope.toExoAdOverlayInfo(): AdOverlayInfo {
    // The integer scopes 0 to 3 select controls, close-ad, other and not-visible purposes in that
    // order; any other integer also yields PURPOSE_OTHER, the same result as 2.
    return when (this.uiScope) {
        0 -> AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_CONTROLS)
            .build()
        1 -> AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_CLOSE_AD)
            .build()
        2 -> AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_OTHER)
            .build()
        3 -> AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_NOT_VISIBLE)
            .build()
        else -> AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_OTHER)
            .build()
    }
}

// endregion - AdOverlayUIScope mapping

// region  - IMA FriendlyObstructionPurpose mapping

fun toFriendlyObstructionPurpose(purpose: Int): FriendlyObstructionPurpose {
    // Takes a Media3 AdOverlayInfo purpose constant and returns the matching IMA purpose, so an
    // unrecognised integer becomes OTHER rather than failing.
    return when (purpose) {
        AdOverlayInfo.PURPOSE_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
        AdOverlayInfo.PURPOSE_OTHER -> FriendlyObstructionPurpose.OTHER
        AdOverlayInfo.PURPOSE_CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
        AdOverlayInfo.PURPOSE_NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
        else -> FriendlyObstructionPurpose.OTHER
    }
}

// endregion - IMA FriendlyObstructionPurpose mapping

// region - StreamFormat util

fun MediaType.toStreamFormat(): StreamRequest.StreamFormat = when (this) {
    // Only DASH and HLS have their own branch; every other MediaType is requested as DASH.
    MediaType.DASH -> StreamRequest.StreamFormat.DASH
    MediaType.HLS -> StreamRequest.StreamFormat.HLS
    else -> StreamRequest.StreamFormat.DASH
}

// endregion - StreamFormat util

// region - AdVASTProperties mapping

fun Ad.toVASTProperties(): AdVASTProperties = AdVASTProperties(
        adSystem = this.adSystem,
        adTitle = this.title,
        adId = this.creativeAdId,
        creativeId = this.creativeId,
        description = this.description,
        advertiser = this.advertiserName,
        survey = this.surveyUrl)

// endregion - AdVASTProperties mapping
