/*
 * Stores the player's current device volume in a shared reference, then counts down the latch.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun readDeviceAudioVolume(audioVolume: Ref.IntRef, player: ExoPlayer, countDownLatch: CountDownLatch) {
    audioVolume.element = player.deviceVolume
    countDownLatch.countDown()
}
