/*
 * Sets the player's audio volume, which is separate from the device volume.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer

internal fun applyAudioVolume(player: ExoPlayer, volume: Float) {
    player.volume = volume
}
