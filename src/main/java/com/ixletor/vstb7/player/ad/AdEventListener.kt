package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.error.Error

/**
 * Contains callbacks for ad-related events.
 *
 */
interface AdEventListener {
    /**
     * To indicate an unspecified error that prevents processing any
     * ad signals presented on the stream.
     *
     * @param error
     */
    fun onAdError(error: Error) { /* no-op */ }

    /**
     * When an ad is starting.
     *
     * @param adInfo
     */
    fun onAdStart(adInfo: AdInfo) { /* no-op */ }

    /**
     * Reports the playback progress of an ad.
     *
     * @param adProgresInfo
     */
    fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) { /* no-op */ }

    /**
     * When an ad is ending.
     *
     * @param adInfo
     */
    fun onAdEnd(adInfo: AdInfo) { /* no-op */ }

    /**
     * To indicate tracking events that happened on the client.
     *
     * @param adTrackingEvent
     */
    fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) { /* no-op */ }

    /**
     * Delivers a raw ad event.
     *
     * @param adRawEvent
     */
    fun onAdRawEvent(adRawEvent: Any) { /* no-op */ }

    /**
     * Reports Ad cue points.
     *
     */
    fun onAdCuePointsAvailable(cuePoints: LongArray) { /* no-op */ }

    /**
     * Reports Ad break details available.
     *
     */
    fun onAdBreakInfosAvailable(adBreakInfos: List<AdBreakInfo>) { /* no-op */ }

    /**
     * Called when the ad break with the specified [adBreakInfo] starts.
     *
     * @param adBreakInfo
     */
    fun onAdBreakStart(adBreakInfo: AdBreakInfo?) { /* no-op */ }

    /**
     * Called when the ad break with the specified [adBreakInfo] ends.
     *
     * @param adBreakInfo
     */
    fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) { /* no-op */ }
}
