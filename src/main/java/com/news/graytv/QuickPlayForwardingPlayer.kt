/*
 * Wraps a Media3 player so that UI controls see the wrapped player's commands but seek through
 * qpPlayer and read content duration and position from it. Every call not overridden here passes
 * through ForwardingPlayer to rawExoplayer.
 */
package com.news.graytv

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

@UnstableApi
class QuickPlayForwardingPlayer(
    private val rawExoplayer: Player,
    private val qpPlayer: com.ixletor.vstb7.player.Player
) : ForwardingPlayer(rawExoplayer) {

    /**
     * remove runs after the adds, so the timeline command stays absent even when the wrapped
     * player offers it.
     */
    override fun getAvailableCommands(): Player.Commands {
        // Start from the wrapped player's commands, then append ours
        return Player.Commands.Builder()
            .addAll(rawExoplayer.availableCommands)
            .addAll(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
            .remove(Player.COMMAND_GET_TIMELINE)
            .build()
    }

    /**
     * COMMAND_GET_TIMELINE is always reported unavailable; every other command follows
     * getAvailableCommands.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        // Authoritative for the command only
        return availableCommands.contains(command)
    }

    override fun seekForward() {
        qpPlayer.seekForward()
    }

    override fun seekBack() {
        qpPlayer.seekBack()
    }

    /**
     * Only this overload goes to qpPlayer; seekTo with a media item index is not overridden and
     * still reaches rawExoplayer.
     */
    override fun seekTo(positionMs: Long) {
        qpPlayer.seek(positionMs)
    }

    /**
     * Comes from qpPlayer's current window, while getDuration and getCurrentPosition are not
     * overridden and still come from rawExoplayer.
     */
    override fun getContentDuration(): Long {
        return qpPlayer.currentWindowDurationMs
    }

    override fun getContentPosition(): Long {
        return qpPlayer.currentTimeInWindowMs
    }
}
