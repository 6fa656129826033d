package com.ixletor.vstb7.player.audio.browser.internal

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that observes changes to a boolean property
 * in [AudioContentMediaControllerAdapter] and invokes [AudioContentMediaControllerAdapter.loadMediaItems] when set to true
 *
 * @param initialValue The initial value of the property
 * @param adapter Instance of [AudioContentMediaControllerAdapter] that this observable is tied to
 */
internal class LoadOnEnableObservable(initialValue: Boolean, private val adapter: AudioContentMediaControllerAdapter)
    : ObservableProperty<Boolean>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        // Loads only when the value turns from false to true. Setting true again, or setting
        // false, triggers nothing.
        if(oldValue != newValue && newValue) {
            adapter.loadMediaItems()
        }
    }
}
