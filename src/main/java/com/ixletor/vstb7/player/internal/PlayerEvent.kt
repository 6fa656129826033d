/*
 * Defines a closed set of player events: user requests, raw player signals and playback
 * notifications. Because each group is sealed, a `when` over any group can cover every case.
 * Events without data are singleton objects; events carrying a position, progress or error are
 * data classes compared by value.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Represents different events related to the player.
 */
internal sealed class PlayerEvent {

    /**
     * Represents events related to user interactions.
     */
    sealed class UserEvent : PlayerEvent() {
        object Load : UserEvent()
        object Play : UserEvent()
        object Pause : UserEvent()
        object Stop : UserEvent()
        /**
         * seekPreference defaults to null, so a seek can be built from a position alone.
         */
        data class Seek(
            val seekPosMillis: Long,
            val seekPreference: SeekPreference? = null
        ) : UserEvent()

        object SeekForward : UserEvent()
        object SeekBack : UserEvent()
        object SeekToLiveEdge: UserEvent()
        data class Abort(val error: Error) : UserEvent()
    }

    /**
     * Represents events related to system-initiated changes.
     */
    sealed class SystemEvent : PlayerEvent()

    /**
     * Represents raw events coming directly from the player.
     */
    sealed class RawPlayerEvent : PlayerEvent() {
        /**
         * These are separate objects from the same-named UserEvent ones, so RawPlayerEvent.Play
         * never equals UserEvent.Play.
         */
        object Play : RawPlayerEvent()
        object Pause : RawPlayerEvent()
        object Stop : RawPlayerEvent()
    }

    /**
     * Represents events related to playback.
     */
    sealed class PlaybackEvent : PlayerEvent() {

        /**
         * Both values are in milliseconds and sent together.
         */
        data class PlaybackProgress(
            val currentTimeMillis: Long,
            val durationMillis: Long
        ) : PlaybackEvent()

        object PlaybackIdle : PlaybackEvent()
        object PlaybackEnded : PlaybackEvent()
        data class PlaybackError(val error: Error) : PlaybackEvent()
        object PlaybackSeekStart : PlaybackEvent()
        object PlaybackSeekEnd : PlaybackEvent()
        object PlaybackBufferingStart : PlaybackEvent()
        object PlaybackBufferingEnd : PlaybackEvent()
        object PlaybackReady : PlaybackEvent()
        object PlaybackRenderStart : PlaybackEvent()
        object PlayerDisposed : PlaybackEvent()
    }
}
