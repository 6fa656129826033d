package com.ixletor.vstb7.player

import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * Every member except availableMimeType has a default, so implementers override only what they
 * support.
 */
interface MediaTrackControllable : LanguageTrackSelector {

    /**
     * The default reports no active variant and no available variants, for players without track
     * selection.
     */
    fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return TrackVariantInfo.NONE
    }
    fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return emptyArray()
    }
    /**
     * No default body, so every implementer must supply this.
     */
    fun availableMimeType(type: TrackVariantInfo.Type): Array<String>

    /**
     * Sets the maximum peak bitrate and the minimum peak bitrate per second (bps) for ABR streaming.
     *
     * @param maxBitrate    the maximum peak bitrate to use for video in bits per second.
     * @param minBitrate    the minimum peak bitrate to use for video in bits per second.
     */
    fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        // No-op by default.
    }

    /**
     * Has no effect unless overridden, like the other setters here.
     */
    @Deprecated("Replaced with setPreferredBitrateThresholds")
    fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        // No-op by default.
    }

    /**
     * Sets the preferred track variant for the given track type.
     *
     * @param type          the track type of the preferred variant.
     * @param variantInfo   the preferred variant.
     */
    fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        // No-op by default.
    }

    /**
     * Sets an array of preferred sample mime types to be fulfilled by ABR streaming.
     *
     * @param type                  the type of the track variant
     * @param preferredMimeTypes    the array of preferred mime types.
     */
    fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
        // No-op by default.
    }
}
