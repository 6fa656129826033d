/*
 * Replaces the player's playback parameters, so both speed and pitch come from the argument.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

internal fun applyPlaybackRate(player: ExoPlayer, playbackParameters: PlaybackParameters) {
    player.playbackParameters = playbackParameters
}
