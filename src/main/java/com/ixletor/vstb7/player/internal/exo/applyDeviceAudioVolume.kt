/*
 * Sets the device volume through the player with no volume flags.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer

internal fun applyDeviceAudioVolume(player: ExoPlayer, volume: Int) {
    player.setDeviceVolume(volume, 0)
}
