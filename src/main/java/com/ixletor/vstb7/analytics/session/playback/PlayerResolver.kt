/*
 * Declares the single hook that hands a session its Player.
 */
package com.ixletor.vstb7.analytics.session.playback

import com.ixletor.vstb7.player.Player

interface PlayerResolver {
    fun attachPlayer(player: Player)
}
