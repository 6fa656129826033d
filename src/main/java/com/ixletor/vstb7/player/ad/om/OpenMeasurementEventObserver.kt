package com.ixletor.vstb7.player.ad.om

import com.ixletor.vstb7.player.ad.AdTrackingEvent

/**
 * Open Measurement events observer.
 */
interface OpenMeasurementEventObserver {

    /**
     * Fires when an ad verification starts.
     *
     * @param adVerifications One or more [AdVerification].
     * @param vastProperties [VASTProperties] of this ad verification session.
     * @param adVideoProperties [AdVideoProperties] of this ad verification session.
     */
    fun onAdVerificationStart(adVerifications: List<AdVerification>, vastProperties: VASTProperties, adVideoProperties: AdVideoProperties)

    /**
     * Fires when an ad verification ends.
     */
    fun onAdVerificationEnd()

    /**
     * Fires when an ad is playing and any ad tracking event occurred.
     */
    fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent)
}
