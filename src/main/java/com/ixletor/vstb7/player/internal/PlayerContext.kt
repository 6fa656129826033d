/*
 * Groups one player adapter, weakly referenced listeners, a logger and two mutable flags, for
 * pending pause and stream end, both false by default.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter

import java.lang.ref.WeakReference

/**
 * Listeners are held weakly, so get() returns null once one is garbage collected, and each entry
 * needs a null check before use.
 */
internal class PlayerContext(
    val playerAdapter: PlayerAdapter,
    val listeners: Collection<WeakReference<Player.Listener>>,
    val logger: Logger,
    var isPlaybackPauseRequired: Boolean = false,
    var isStreamEnded: Boolean = false
)
