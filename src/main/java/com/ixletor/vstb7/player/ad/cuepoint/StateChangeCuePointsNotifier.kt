package com.ixletor.vstb7.player.ad.cuepoint

/**
 * Passes the ad cue point start markers to the ad event listener on a player state change.
 */
internal class StateChangeCuePointsNotifier(
    private val handler: DefaultAdCuePointHandler,
    private val cuePointStartMarkers: List<Long>,
) {
    fun run() {
        // Markers are copied to a LongArray and dropped when no proxy is set.
        handler.adEventListenerProxy?.onAdCuePointsAvailable(cuePointStartMarkers.toLongArray())
    }
}
