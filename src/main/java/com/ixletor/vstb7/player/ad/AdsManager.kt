package com.ixletor.vstb7.player.ad

/**
 * Every member has a default, so implementations override only what they support; other calls do
 * nothing and no cue points are reported.
 */
interface AdsManager {

    /**
     * This method is used to get list of cue points to be scheduled for ad playback.
     * Returns an empty list by default.
     */
    var cuePoints: List<Long> get() {
        return emptyList()
    }

    /**
     * This method is used to set list of cue points to be scheduled for ad playback.
     * Does nothing by default.
     */
    set(cuePoints) { }

    /**
     * This API is used to force current ad break playback to end.
     * Does nothing by default.
     */
    fun discardAdBreak() { }

    /**
     * This API is used to skip the current ad.
     * Does nothing by default.
     */
    fun skipAd() { }
}
