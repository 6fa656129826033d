/*
 * Delegated Double property that, after every assignment, copies the new duration into the
 * handler, then runs timeline adjustment and then the playback policy update.
 */
package com.ixletor.vstb7.player.ad.cuepoint

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ContentDurationObservable(
    initialValue: Double,
    private val handler: DefaultAdCuePointHandler,
) : ObservableProperty<Double>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Double,
        newValue: Double,
    ) {
        handler.apply {
            contentDurationMs = newValue
            handleTimelineAdjustment()
            updateAdCuePointPlaybackPolicy()
        }
    }
}
