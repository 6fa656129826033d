/*
 * Stores the maximum device volume from the player's device info, then counts down the latch.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun readDeviceAudioMaxVolume(player: ExoPlayer, maxAudioVolume: Ref.IntRef, countDownLatch: CountDownLatch) {
    maxAudioVolume.element = player.deviceInfo.maxVolume
    countDownLatch.countDown()
}
