package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.player.model.PlaybackState

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * [ReadWriteProperty] for tracking if [PlaybackState] is different or not. Will be true if values are not
 * referentially equal, otherwise it is false
 */
private class PlaybackStateChangeTracker(
    initialValue: PlaybackState?,
    private val manager: HeartbeatManagerImpl,
) : ObservableProperty<PlaybackState?>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: PlaybackState?,
        newValue: PlaybackState?,
    ) {
        // Compares identity, so an equal but distinct instance still counts as a change; each
        // assignment overwrites the previous result.
        manager.isPlaybackStateChanged = oldValue !== newValue
    }
}
